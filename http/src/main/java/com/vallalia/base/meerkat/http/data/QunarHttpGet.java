/*
 * A GET request that also accepts a raw multi-line block of header text and a user agent set on
 * the request itself.
 */
package com.vallalia.base.meerkat.http.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.CharArrayBuffer;

public class QunarHttpGet extends HttpGet
{
    private final Log log = LogFactory.getLog(getClass());

    public QunarHttpGet() {
        super();
    }

    public QunarHttpGet(final URI uri) {
        super(uri);
    }

    public QunarHttpGet(final String uri) {
        super(uri);
    }

    /**
     * Each line becomes one header split at its first colon; a line with no colon, a blank one
     * included, throws ParseException, and headers from earlier lines stay added.
     */
    public void addHeader(String headers) throws ParseException, IOException {
        final BufferedReader bufferedReader = new BufferedReader(new StringReader(headers));
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            final CharArrayBuffer buffer = new CharArrayBuffer(30);
            buffer.clear();
            buffer.append(line);
            addHeader(new BufferedHeader(buffer));
        }
    }

    /**
     * 设置浏览器类型
     * @param agent
     */
    public void setUserAgent(String agent) {
        // Stored in the request's own params, so it overrides the client's user agent for this
        // request only.
        getParams().setParameter(CoreProtocolPNames.USER_AGENT, agent);
    }
}
