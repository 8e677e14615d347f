/*
 * Request interceptor that, before each request, swaps the context's cookie store for a new
 * BasicCookieStore holding copies of the current cookies. Any Set-Cookie in the response then
 * lands in that copy, not the original store. A redirect runs this again and copies from the
 * previous copy. In the test, a=1 is stored, the first response sets c=3, and /next is sent with
 * "a=1; c=3". Afterwards the client store still holds only a=1.
 */
package com.vallalia.base.meerkat.http.tools;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.DefaultedHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 请求级别的cookie:响应设置的cookie只在本次请求(包括它跟随的重定向)中保留,不存入client的cookiestore
 */
public class RequestCookiesInterceptor implements HttpRequestInterceptor
{
    /**
     * Holds no state, so this single instance can be registered on any number of clients.
     */
    public static final RequestCookiesInterceptor instance = new RequestCookiesInterceptor();

    /**
     * Private, so the shared instance is the only one.
     */
    private RequestCookiesInterceptor() {
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // 每次执行新建的默认上下文;调用者传入的上下文里的cookiestore优先,仍然共享
        final HttpContext execContext = context instanceof DefaultedHttpContext
                ? ((DefaultedHttpContext) context).getDefaults() : context;
        // 每个请求(包括重定向)换用当前cookie的一份拷贝,响应设置的cookie只进这份拷贝
        final CookieStore cookieStore = new BasicCookieStore();
        // A COOKIE_STORE attribute is required here; with none, getAttribute returns null and the
        // loop throws NullPointerException.
        for (final Cookie cookie : ((CookieStore) execContext.getAttribute(ClientContext.COOKIE_STORE)).getCookies()) {
            cookieStore.addCookie(cookie);
        }
        // Replaces the attribute the later cookie steps of the same execution read and write.
        execContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }
}
