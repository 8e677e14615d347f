/*
 * Static helpers that apply preset connection strategies to a DefaultHttpClient; keepAlive
 * installs ForceKeepAliveStrategy with a timeout in milliseconds, e.g. 30000 for 30 seconds.
 */
package com.vallalia.base.meerkat.http.tools;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 预定义的 HttpClient 连接策略,便于简便使用。
 * 
 */
public class Strategies
{
    
    private Strategies() {}

    /**
     * 设置连接的存活时间
     * 
     * @param liveTimeout 时间/毫秒
     */
    public static void keepAlive(DefaultHttpClient client, long liveTimeout) {
        client.setKeepAliveStrategy(new ForceKeepAliveStrategy(liveTimeout));
    }

}
