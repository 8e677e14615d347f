/*
 * Keep-alive strategy that hands every pooled connection one fixed idle time.
 */
package com.vallalia.base.meerkat.http.tools;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * 不管响应怎么说,每个连接都保持给定的存活时间
 */
public class ForceKeepAliveStrategy implements ConnectionKeepAliveStrategy
{
    private final long liveTimeout;

    /**
     * @param liveTimeout 时间/毫秒
     */
    public ForceKeepAliveStrategy(long liveTimeout) {
        this.liveTimeout = liveTimeout;
    }

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        // Both arguments are ignored, so the test can call this with two nulls.
        return liveTimeout;
    }
}
