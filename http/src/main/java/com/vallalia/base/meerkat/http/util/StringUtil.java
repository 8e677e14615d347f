/*
 * Thin wrappers over EntityUtils that read a whole entity into memory. A streamed entity can be
 * read only once, so only one of these may be used per response.
 */
package com.vallalia.base.meerkat.http.util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * 读取http响应内容
 */
public class StringUtil
{

    private StringUtil() {}

    /**
     * 读出全部内容为字符串
     * 
     * @param charset 响应没有指定编码时使用的编码
     */
    public static String toString(HttpEntity entity, String charset) throws IOException {
        // Uses charset only when the entity's Content-Type names none, as with the test server's
        // text/plain.
        return EntityUtils.toString(entity, charset);
    }

    /**
     * 读出全部内容为字节
     */
    public static byte[] toBytes(HttpEntity entity) throws IOException {
        return EntityUtils.toByteArray(entity);
    }
}
