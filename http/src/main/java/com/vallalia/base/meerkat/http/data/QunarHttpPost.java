/*
 * A POST request that can also take headers pasted as text, one per line, and its own user agent,
 * both kept on the request.
 */
package com.vallalia.base.meerkat.http.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.CharArrayBuffer;

public class QunarHttpPost extends HttpPost
{
    private final Log log = LogFactory.getLog(getClass());

    public QunarHttpPost() {
        super();
    }

    public QunarHttpPost(final URI uri) {
        super(uri);
    }

    public QunarHttpPost(final String uri) {
        super(uri);
    }
    /**
     * 添加http头信息
     * @param headers
     * @throws ParseException
     * @throws IOException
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
        // A request-level parameter, so it wins over the client-wide user agent only when this
        // request is sent.
        getParams().setParameter(CoreProtocolPNames.USER_AGENT, agent);
    }
}
