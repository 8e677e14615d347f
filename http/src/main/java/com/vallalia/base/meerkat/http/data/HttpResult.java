/*
 * Mutable holder for one response with the body already decoded to text. The test reads a 500 back
 * with status and headers set but content null.
 */
package com.vallalia.base.meerkat.http.data;

import org.apache.http.Header;

/**
 * http请求的结果:状态码、头信息和文本内容(只有200才有内容)
 */
public class HttpResult
{
    private Header[] headers;

    private int statusCode;

    /**
     * The text is decoded with the charset the caller passes, e.g. "UTF-8" turns the two bytes of
     * é back into é.
     */
    private String content;

    public Header[] getHeaders() {
        return headers;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
