/*
 * Extends Apache's DefaultHttpClient with helpers for configuring the client and running requests.
 * The static createDefaultClient builds a pooled client with timeouts, http and https schemes, a
 * wrapped hostname verifier, keep-alive and gzip support. Instance setters change the shared
 * client params, interceptors or connection manager, so every later request made by the same
 * instance sees the change. httpExecute runs a request, reads the body only on a 200 response, and
 * always releases the entity so the connection returns to the pool. httpGet and httpPost build the
 * request and return only the content; close shuts the pool down for good.
 */
package com.vallalia.base.meerkat.http;

import com.vallalia.base.meerkat.http.data.HttpBinaryResult;
import com.vallalia.base.meerkat.http.data.HttpResult;
import com.vallalia.base.meerkat.http.data.PostParameter;
import com.vallalia.base.meerkat.http.tools.Interceptors;
import com.vallalia.base.meerkat.http.tools.RequestCookiesInterceptor;
import com.vallalia.base.meerkat.http.tools.Strategies;
import com.vallalia.base.meerkat.http.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class QunarHttpClient extends DefaultHttpClient
{
    private final Log     log       = LogFactory.getLog(getClass());

    /**
     * Returned by getUserAgent, but it reaches requests only after setUserAgent writes it into the
     * client params; createDefaultClient puts the same string into its params directly.
     */
    private String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.204 Safari/534.16";

    /**
     * A null manager or null params leaves DefaultHttpClient to build its defaults; setMaxTotal
     * and setDefaultMaxPerRoute work only when the manager is a ThreadSafeClientConnManager, as
     * createDefaultClient installs.
     */
    public QunarHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
    }

    public QunarHttpClient(HttpParams params) {
        this(null, params);
    }

    public QunarHttpClient() {
        this(null);
    }

    /**
     * 只有开启了debug,才能打印出http请求的信息
     * 
     * @param debug true is open
     */
    public void setDebug(boolean debug) {
        Interceptors.debug(this, debug);
    }

    /**
     * 设置代理
     * 
     * @param host
     * @param port
     */
    public void setProxy(String host, int port) {
        final HttpHost proxy = new HttpHost(host, port);
        // Stored as a client-wide parameter, so it applies to every later request sent through
        // this instance until removeProxy is called.
        getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    /**
     * 取消代理
     */
    public void removeProxy() {
        getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
    }

    /**
     * 获取浏览器类型
     * 
     * @return
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * 设置浏览器类型
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        // Updates both the field and the client parameter so that getUserAgent matches what is
        // sent; a user agent set in a request's own params still takes precedence for that
        // request.
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
    }

    /**
     * 设置httpClient最大连接，主要用来做压力测试
     */
    public void setMaxTotal(int max) {
        // The cast throws ClassCastException if the client was built around any other kind of
        // connection manager.
        final ThreadSafeClientConnManager conman = (ThreadSafeClientConnManager) getConnectionManager();
        conman.setMaxTotal(max);
    }

    /**
     * 设置httpClient每个地址最大连接，主要用来做压力测试
     */
    public void setDefaultMaxPerRoute(int max) {
        final ThreadSafeClientConnManager conman = (ThreadSafeClientConnManager) getConnectionManager();
        conman.setDefaultMaxPerRoute(max);
    }

    /**
     * 设置请求级别的cookie
     */
    public void setRequestGlobalCookies() {
        // Registers the shared singleton interceptor, so every request made by this client goes
        // through it from now on.
        addRequestInterceptor(RequestCookiesInterceptor.instance);
    }

    /**
     * 取消请求级别的cookie
     */
    public void removeRequestGlobalCookies() {
        // Removal is by class, so every RequestCookiesInterceptor registered on this client is
        // dropped, not only one.
        removeRequestInterceptorByClass(RequestCookiesInterceptor.instance.getClass());
    }
    
    public void allowCookiePolicy() {
        // Overrides the IGNORE_COOKIES policy that createDefaultClient sets, so cookies from
        // responses are parsed and stored and then sent again on matching requests.
        getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
    }
    
    public void disallowCookiePolicy() {
        getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
    }

    /**
     * 创建带有cookiestore的上下文,使用此上下文执行的请求共享其中的cookie
     * 
     * @return
     */
    public static HttpContext createCookiesContext() {
        // Each call creates a fresh store, so only requests that are given the same returned
        // context share cookies; with the IGNORE_COOKIES policy still active the store stays
        // empty.
        final CookieStore cookieStore = new BasicCookieStore();
        final HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        return localContext;
    }
    
    public static QunarHttpClient createDefaultClient() {
        // Defaults: 100 ms to connect, 1000 ms socket read timeout, 200 pooled connections in
        // total and 50 per route.
        return createDefaultClient(100, 1000, 200, 50);
    }

    /**
     * 按给定的超时和连接数创建httpClient
     * 
     * @return
     */
    public static QunarHttpClient createDefaultClient(int connTimeout, int readTimeout, int maxTotal, int maxPerRoute) {
        // http client 请求的一些参数
        final HttpParams params = new BasicHttpParams();
        // 建立连接的最大时间
        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        // 服务器的响应超时时长
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        final String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.204 Safari/534.16";
        HttpProtocolParams.setUserAgent(params, userAgent);
        // Cookies are off by default; allowCookiePolicy turns them on for this client.
        HttpClientParams.setCookiePolicy(params, CookiePolicy.IGNORE_COOKIES);

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", 443, sslSocketFactory));

        // Wraps the factory's current verifier in SSLVerifier; the instanceof check stops a second
        // wrap when the factory already carries one.
        final X509HostnameVerifier delegate = sslSocketFactory.getHostnameVerifier();
        if (!(delegate instanceof SSLVerifier)) {
            sslSocketFactory.setHostnameVerifier(new SSLVerifier(delegate));
        }

        // Pooled connections have a one-minute time to live, so none is reused once it is older
        // than that.
        final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(schemeRegistry, 1L, TimeUnit.MINUTES);
        cm.setMaxTotal(maxTotal);
        cm.setDefaultMaxPerRoute(maxPerRoute);

        // Built on the thread-safe manager, which is what lets setMaxTotal and
        // setDefaultMaxPerRoute cast it later.
        final QunarHttpClient client = new QunarHttpClient(cm, params);
        // 自定义网络连接管理策略。
        Strategies.keepAlive(client, 30000L);
        // 支持gzip压缩
        Interceptors.gzip(client, true);
        return client;
    }

    public HttpResult httpExecute(HttpUriRequest httpUriRequest) throws IOException {
        return httpExecute(httpUriRequest, null);
    }

    public HttpResult httpExecute(HttpUriRequest httpUriRequest, String charset) throws IOException {
        return httpExecute(httpUriRequest, null, charset);
    }

    /**
     * A null context makes execute use the client's default context; the charset goes to
     * StringUtil.toString to decode a 200 body. For any other status the headers and code are
     * still recorded, the content is left unset and only a warning is logged.
     */
    public HttpResult httpExecute(HttpUriRequest httpUriRequest, HttpContext context, String charset)
            throws IOException
    {
        HttpEntity entity = null;
        final HttpResult result = new HttpResult();
        try {
            final HttpResponse response = execute(httpUriRequest, context);
            final StatusLine status = response.getStatusLine();
            entity = response.getEntity();
            result.setHeaders(response.getAllHeaders());
            result.setStatusCode(status.getStatusCode());
            // Only an exact 200 counts as success: a 201 or a 302 that is not followed leaves the
            // content unset.
            if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {
                final String content = StringUtil.toString(entity, charset);
                // Clearing the entity after a successful read means the finally block only has to
                // release bodies that were not read, whether from a non-200 status or from an
                // exception.
                entity = null;
                result.setContent(content);
            } else {
                log.warn("can't post url: " + httpUriRequest.getURI() + "   " + status);
            }
        } finally {
            // EntityUtils.consume does nothing for a null entity; otherwise it drains the body so
            // the pooled connection can be reused.
            EntityUtils.consume(entity);
        }
        return result;
    }

    /**
     * Same flow as httpExecute, but a 200 body is kept as raw bytes from StringUtil.toBytes, so no
     * charset is involved.
     */
    public HttpBinaryResult httpExecuteBinary(HttpUriRequest httpUriRequest, HttpContext context) throws IOException {
        HttpEntity entity = null;
        final HttpBinaryResult result = new HttpBinaryResult();
        try {
            final HttpResponse response = execute(httpUriRequest, context);
            final StatusLine status = response.getStatusLine();
            entity = response.getEntity();
            result.setHeaders(response.getAllHeaders());
            result.setStatusCode(status.getStatusCode());
            if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {
                final byte[] content = StringUtil.toBytes(entity);
                // Same purpose as in httpExecute: a body that was read successfully must not be
                // released a second time in finally.
                entity = null;
                result.setContent(content);
            } else {
                log.warn("can't post url: " + httpUriRequest.getURI() + "   " + status);
            }
        } finally {
            EntityUtils.consume(entity);
        }
        return result;
    }

    public String httpPost(String uri, PostParameter parameter) throws IOException {
        return httpPost(uri, parameter, null);
    }

    /**
     * 以UTF-8表单方式提交参数,返回响应内容;非200响应返回null
     *
     * @param uri
     * @param parameter
     * @param charset 响应内容的编码
     * @throws IOException
     */
    public String httpPost(String uri, PostParameter parameter, String charset) throws IOException {
        final HttpPost httpost = new HttpPost(uri);
        try {
            // Form fields are always encoded as UTF-8; the charset argument affects only how the
            // response is decoded. A null parameter throws NullPointerException here.
            httpost.setEntity(new UrlEncodedFormEntity(parameter.getNvps(), HTTP.UTF_8));
        } catch (UnsupportedEncodingException e1) {
            log.warn("httpPost parameter UrlEncodedFormEntity UnsupportedEncodingException:" + e1.getMessage());
            // Returns null, just as a non-200 response does, so a caller can't tell these two
            // cases apart by the return value.
            return null;
        }
        // getContent yields the decoded body only for a 200 response; IOException from execute
        // propagates to the caller.
        return httpExecute(httpost, charset).getContent();
    }

    public String httpGet(String uri) throws IOException {
        return httpGet(uri, null);
    }

    public String httpGet(String uri, String charset) throws IOException {
        // A null charset is passed through unchanged to httpExecute, which hands it on for
        // decoding.
        final HttpGet get = new HttpGet(uri);
        return httpExecute(get, charset).getContent();
    }

    public void close() {
        // Shuts down the shared connection manager, which closes pooled connections; later
        // requests through this client will fail.
        this.getConnectionManager().shutdown();
    }
}
