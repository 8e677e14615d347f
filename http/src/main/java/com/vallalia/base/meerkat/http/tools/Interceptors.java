/*
 * Static switches that add or remove a request and a response interceptor together on a
 * DefaultHttpClient. Debug registers one shared instance on both sides. Gzip registers fresh
 * RequestAcceptEncoding and ResponseContentEncoding objects.
 */
package com.vallalia.base.meerkat.http.tools;

import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 预定义的 HttpClient 拦截器,便于简便使用。
 * 
 */
public class Interceptors
{

    /**
     * Only static helpers, so no instances.
     */
    private Interceptors() {}

    /**
     * 打印http请求和响应的头信息
     * 
     * @param debug true 开启, false 关闭
     */
    public static void debug(DefaultHttpClient client, boolean debug) {
        if (debug) {
            client.addRequestInterceptor(DebugInterceptor.instance);
            client.addResponseInterceptor(DebugInterceptor.instance);
        } else {
            // Removal goes by class, so every registered instance of that class goes, including
            // any added elsewhere.
            client.removeRequestInterceptorByClass(DebugInterceptor.class);
            client.removeResponseInterceptorByClass(DebugInterceptor.class);
        }
    }

    /**
     * 支持gzip压缩
     * 
     * @param gzip true 开启, false 关闭
     */
    public static void gzip(DefaultHttpClient client, boolean gzip) {
        if (gzip) {
            // The pair works together: the request side advertises gzip, the response side
            // inflates it. With only the request side the body would arrive still compressed.
            client.addRequestInterceptor(new RequestAcceptEncoding());
            client.addResponseInterceptor(new ResponseContentEncoding());
        } else {
            client.removeRequestInterceptorByClass(RequestAcceptEncoding.class);
            client.removeResponseInterceptorByClass(ResponseContentEncoding.class);
        }
    }

}
