/*
 * Prints each request's request line and headers and each response's status line and headers to
 * standard output, one header per line. Because the constructor is private, the shared instance is
 * the only object that can be registered on a client.
 */
package com.vallalia.base.meerkat.http.tools;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * 打印http请求和响应的头信息
 */
public class DebugInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor
{
    /**
     * Holds no state, so one instance can serve any number of clients and threads.
     */
    public static final DebugInterceptor instance = new DebugInterceptor();

    private static final String lineSeparator = System.getProperty("line.separator");

    private DebugInterceptor() {
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        final StringBuilder sb = new StringBuilder();
        sb.append(request.getRequestLine().toString()).append(lineSeparator);
        for (final Header h : request.getAllHeaders()) {
            // Request headers are prefixed ">>> " and end with ";", which sets them apart from
            // response headers.
            sb.append(">>> ").append(h).append(";").append(lineSeparator);
        }
        System.out.println(sb.toString());
    }

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        final StringBuilder sb = new StringBuilder();
        sb.append(response.getStatusLine().toString()).append(lineSeparator);
        for (final Header h : response.getAllHeaders()) {
            // Response headers get a "<<< " prefix and no trailing semicolon.
            sb.append("<<< ").append(h).append(lineSeparator);
        }
        System.out.println(sb.toString());
    }
}
