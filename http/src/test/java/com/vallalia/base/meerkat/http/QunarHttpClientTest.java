/*
 * Runs QunarHttpClient end to end against in-process servers bound to 127.0.0.1. There is a plain
 * target, a second plain server acting as proxy, and an HTTPS server whose key pair keytool
 * generates at start. A java.util.logging handler on the package logger collects messages into
 * warnings, which is cleared before each test so counts cover one test. Each test gets a fresh
 * client and closes it afterwards. Assertions search the echoed text, where header names appear as
 * HttpServer normalizes them, e.g. "User-agent".
 */
package com.vallalia.base.meerkat.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vallalia.base.meerkat.http.data.HttpBinaryResult;
import com.vallalia.base.meerkat.http.data.HttpResult;
import com.vallalia.base.meerkat.http.data.PostParameter;
import com.vallalia.base.meerkat.http.data.QunarHttpGet;
import com.vallalia.base.meerkat.http.data.QunarHttpPost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test runs a job of the client against local servers that echo the request they get: its
 * request line, its headers and its body. Query parameters make the server answer otherwise:
 * status=N, cookie=NAME=VALUE (Set-Cookie), redirect=PATH (302), gzip (gzip-encoded body).
 */
public class QunarHttpClientTest
{
    /**
     * Records from loggers named beneath this package reach the handler added in start.
     */
    private static final Logger httpLogger = Logger.getLogger("com.vallalia.base.meerkat.http");
    private static final List<String> warnings = new ArrayList<String>();
    private static HttpServer server;
    private static HttpServer proxy;
    private static HttpsServer https;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        // The proxy is just another echo server, so a proxied request shows up with the absolute
        // URI in its request line.
        proxy = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        // No trailing slash; tests append the path themselves.
        url = "http://127.0.0.1:" + server.getAddress().getPort();

        // a throwaway key pair made out to localhost only, served and trusted through the JVM's key and trust store settings
        final File keyStore = File.createTempFile("meerkat", ".p12");
        // createTempFile leaves an empty file, so it is deleted and keytool creates the store
        // itself at that path.
        keyStore.delete();
        keyStore.deleteOnExit();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit stops setup before an HTTPS server is built on a missing store.
        assertEquals(0, keytool.waitFor());
        // One file serves as both server key store and client trust store, so the self-signed
        // certificate is trusted. These properties must be set before SSLContext.getDefault is
        // first called, because the default context reads them when it is created.
        for (final String store : new String[] { "keyStore", "trustStore" }) {
            System.setProperty("javax.net.ssl." + store, keyStore.getPath());
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
            System.setProperty("javax.net.ssl." + store + "Type", "PKCS12");
        }
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        serve(https);

        // getMessage takes the unformatted message, so tests match the raw warning text.
        httpLogger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }
            public void flush() {}
            public void close() {}
        });
    }

    /**
     * Generic so an HttpsServer passes through with its own type. All three servers share the echo
     * handler on the root context.
     */
    private static <T extends HttpServer> T serve(T httpServer) {
        httpServer.createContext("/", QunarHttpClientTest::echo);
        httpServer.start();
        return httpServer;
    }

    /**
     * The reply body is the request line (method and URI as received), each header as "Name:
     * value", a blank line, then the raw request body.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final StringBuilder sb = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
        // HttpServer has already normalized names to one leading capital, which is why tests look
        // for "Accept-encoding" and "Content-type".
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> sb.append(name + ": " + v + "\n")));
        out.write((sb + "\n").getBytes(UTF_8));
        out.write(exchange.getRequestBody().readAllBytes());
        byte[] body = out.toByteArray();
        int status = 200;
        final String query = exchange.getRequestURI().getQuery();
        // A missing query means no options. Options apply in order, so a later status or redirect
        // overrides an earlier status.
        for (final String option : query == null ? new String[0] : query.split("&")) {
            // Limit 2 keeps any further '=' in the value: "cookie=a=1" gives name "cookie" and
            // value "a=1". Only gzip can appear without '=', since the other options read
            // nameValue[1].
            final String[] nameValue = option.split("=", 2);
            if (nameValue[0].equals("status")) {
                status = Integer.parseInt(nameValue[1]);
            } else if (nameValue[0].equals("cookie")) {
                // Path=/ makes the cookie apply to every path on this host.
                exchange.getResponseHeaders().add("Set-Cookie", nameValue[1] + "; Path=/");
            } else if (nameValue[0].equals("redirect")) {
                status = 302;
                exchange.getResponseHeaders().add("Location", nameValue[1]);
            } else if (nameValue[0].equals("gzip")) {
                // The echo is already complete before the loop, so gzip compresses the same body
                // wherever it appears in the query.
                final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                // Closing the stream writes the gzip trailer before the bytes are taken.
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
        }
        // No charset is named, so the client decodes with the charset it is given.
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        // The body holds at least the request line and is never empty, so the length is never 0,
        // which HttpServer would treat as chunked.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @AfterClass
    public static void stop() {
        // Delay 0 stops each server at once.
        server.stop(0);
        proxy.stop(0);
        https.stop(0);
    }

    private QunarHttpClient client;

    @Before
    public void createClient() {
        warnings.clear();
        // A new client per test keeps pool settings, cookies, proxy and agent from leaking between
        // tests.
        client = QunarHttpClient.createDefaultClient(5000, 10000, 20, 10);
    }

    @After
    public void closeClient() {
        client.close();
    }

    @Test
    public void defaultClientIsPooledWithTimeoutsAgentGzipAndKeepAlive() throws Exception {
        // The @Before client is closed first so its pool is released; @After then closes the
        // replacement.
        client.close();
        client = QunarHttpClient.createDefaultClient();
        assertEquals(100, HttpConnectionParams.getConnectionTimeout(client.getParams()));
        assertEquals(1000, HttpConnectionParams.getSoTimeout(client.getParams()));
        final ThreadSafeClientConnManager cm = (ThreadSafeClientConnManager) client.getConnectionManager();
        assertEquals(200, cm.getMaxTotal());
        assertEquals(50, cm.getDefaultMaxPerRoute());
        // Nulls are passed, so the 30000 ms must come without looking at the response.
        assertEquals(30000L, client.getConnectionKeepAliveStrategy().getKeepAliveDuration(null, null));

        // The server gzips the echo; the text starts with the request line only if the client
        // inflated it.
        final String echo = client.httpGet(url + "/?gzip");
        assertTrue(echo, echo.startsWith("GET /?gzip\n"));
        assertTrue(echo, echo.contains("Accept-encoding: gzip"));
        assertTrue(echo, echo.contains("User-agent: Mozilla/5.0 "));
    }

    @Test
    public void httpGetGivesBodyOf200AndNullWithWarningOtherwise() throws Exception {
        assertTrue(client.httpGet(url + "/a", "UTF-8").startsWith("GET /a\n"));
        // A 404 gives null, and exactly one warning carrying the URL.
        assertNull(client.httpGet(url + "/missing?status=404"));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).contains("/missing?status=404"));
    }

    @Test
    public void httpPostSendsFieldsInOrderAsUtf8Form() throws Exception {
        // Duplicate key a stays twice and in order. The Chinese name and value are percent-encoded
        // as UTF-8, giving %E5%90%8D=%E5%80%BC.
        final String echo = client.httpPost(url + "/form", new PostParameter().put("a", "1").put("名", "值").put("a", "2"));
        assertTrue(echo, echo.contains("Content-type: application/x-www-form-urlencoded; charset=UTF-8\n"));
        assertTrue(echo, echo.endsWith("\n\na=1&%E5%90%8D=%E5%80%BC&a=2"));
    }

    @Test
    public void httpExecuteFillsCodeHeadersAndContentOf200Only() throws Exception {
        final QunarHttpPost post = new QunarHttpPost(url + "/text");
        // é is two bytes in UTF-8. Passing "UTF-8" decodes them back, since the response names no
        // charset.
        post.setEntity(new ByteArrayEntity("é".getBytes(UTF_8)));
        final HttpResult ok = client.httpExecute(post, null, "UTF-8");
        assertEquals(200, ok.getStatusCode());
        assertTrue(Arrays.stream(ok.getHeaders()).anyMatch(h -> h.toString().equals("Content-type: text/plain")));
        assertTrue(ok.getContent(), ok.getContent().endsWith("\n\né"));

        // A non-200 status still fills status and headers, but content stays null.
        final HttpResult missing = client.httpExecute(new QunarHttpGet(url + "/?status=500"));
        assertEquals(500, missing.getStatusCode());
        assertTrue(missing.getHeaders().length > 0);
        assertNull(missing.getContent());
    }

    @Test
    public void httpExecuteBinaryGivesBodyAsBytes() throws Exception {
        // Includes 0, -1 and -128 to show the bytes are passed through raw, not decoded as text.
        final byte[] bytes = { 0, -1, 1, -128, 127 };
        final QunarHttpPost post = new QunarHttpPost(url + "/bytes");
        post.setEntity(new ByteArrayEntity(bytes));
        final HttpBinaryResult result = client.httpExecuteBinary(post, null);
        assertEquals(200, result.getStatusCode());
        final byte[] content = result.getContent();
        // Only the tail is compared, because the echo starts with the request line and headers.
        assertArrayEquals(bytes, Arrays.copyOfRange(content, content.length - bytes.length, content.length));
    }

    @Test
    public void requestHeaderLinesAndUserAgent() throws Exception {
        final QunarHttpGet get = new QunarHttpGet(url + "/h");
        // One string holding two lines adds two headers, sent in the same order.
        get.addHeader("X-Test: 1\nX-Test: 2");
        get.setUserAgent("request-agent");
        final String echo = client.httpExecute(get).getContent();
        assertTrue(echo, echo.contains("X-test: 1\nX-test: 2\n"));
        assertTrue(echo, echo.contains("User-agent: request-agent\n"));
        assertTrue(client.httpGet(url + "/").contains("User-agent: Mozilla/5.0 "));
        try {
            // A line with no colon is rejected with ParseException as soon as it is added.
            new QunarHttpPost(url).addHeader("X-Good: 1\nno colon");
            fail("a line without a colon is refused");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void clientUserAgentAppliesToLaterRequests() throws Exception {
        client.setUserAgent("client-agent");
        assertEquals("client-agent", client.getUserAgent());
        assertTrue(client.httpGet(url + "/").contains("User-agent: client-agent\n"));
    }

    @Test
    public void proxyIsUsedUntilRemoved() throws Exception {
        // The echo starting with the absolute URI shows the request went to the proxy server
        // rather than straight to the target.
        client.setProxy("127.0.0.1", proxy.getAddress().getPort());
        // a proxy gets the absolute URI in the request line
        assertTrue(client.httpGet(url + "/p").startsWith("GET " + url + "/p\n"));
        client.removeProxy();
        assertTrue(client.httpGet(url + "/p").startsWith("GET /p\n"));
    }

    @Test
    public void clientCookiesOnlyWhenAllowed() throws Exception {
        // With the policy not yet allowed, the Set-Cookie is neither stored nor sent back.
        client.httpGet(url + "/?cookie=a=1");
        assertFalse(client.httpGet(url + "/").contains("Cookie"));
        assertTrue(client.getCookieStore().getCookies().isEmpty());
        client.allowCookiePolicy();
        client.httpGet(url + "/?cookie=a=1");
        assertTrue(client.httpGet(url + "/").contains("Cookie: a=1\n"));
        // Once disallowed again, no Cookie header is sent.
        client.disallowCookiePolicy();
        assertFalse(client.httpGet(url + "/").contains("Cookie"));
    }

    @Test
    public void cookiesContextSharedByTheCallsThatPassIt() throws Exception {
        client.allowCookiePolicy();
        // A cookie set through this context reaches only later calls that pass the same context.
        // The client's own calls and a new context do not see it.
        final HttpContext context = QunarHttpClient.createCookiesContext();
        client.httpExecute(new QunarHttpGet(url + "/?cookie=b=2"), context, null);
        assertTrue(client.httpExecute(new QunarHttpGet(url + "/"), context, null).getContent().contains("Cookie: b=2\n"));
        assertFalse(client.httpGet(url + "/").contains("Cookie"));
        assertFalse(client.httpExecute(new QunarHttpGet(url + "/"), QunarHttpClient.createCookiesContext(), null)
                .getContent().contains("Cookie"));
    }

    @Test
    public void requestCookiesLastOneRequestAndItsRedirects() throws Exception {
        client.allowCookiePolicy();
        client.httpGet(url + "/?cookie=a=1");
        client.setRequestGlobalCookies();
        // Set-Cookie c=3 plus a 302 to /next, which has no query and answers 200.
        final String redirected = client.httpGet(url + "/?cookie=c=3&redirect=/next");
        assertTrue(redirected, redirected.startsWith("GET /next\n") && redirected.contains("Cookie: a=1; c=3\n"));
        assertTrue(client.httpGet(url + "/").contains("Cookie: a=1\n"));
        // Only a=1: c=3 lived in the per-request copy.
        assertEquals(1, client.getCookieStore().getCookies().size());

        final HttpContext context = QunarHttpClient.createCookiesContext();
        final CookieStore contextStore = (CookieStore) context.getAttribute(ClientContext.COOKIE_STORE);
        client.httpExecute(new QunarHttpGet(url + "/?cookie=d=4"), context, null);
        assertTrue(client.httpExecute(new QunarHttpGet(url + "/"), context, null).getContent().contains("Cookie: d=4\n"));
        // Even with request cookies on, a caller's context store still keeps what its responses
        // set.
        assertEquals("d", contextStore.getCookies().get(0).getName());

        client.removeRequestGlobalCookies();
        client.httpGet(url + "/?cookie=e=5");
        // After removal, new cookies such as e=5 go into the client store again.
        assertTrue(client.httpGet(url + "/").contains("Cookie: a=1; e=5\n"));
    }

    @Test
    public void debugPrintsRequestAndResponseHeadersUntilTurnedOff() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a failed assertion cannot
        // leave later output captured.
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            client.setDebug(true);
            client.httpGet(url + "/d");
            final String text = printed.toString();
            assertTrue(text, text.contains("GET /d HTTP/1.1"));
            // Request headers print after ">>> ", response headers after "<<< ".
            assertTrue(text, text.contains(">>> Host: 127.0.0.1:"));
            assertTrue(text, text.contains("HTTP/1.1 200 OK"));
            assertTrue(text, text.contains("<<< Content-type: text/plain"));
            printed.reset();
            client.setDebug(false);
            client.httpGet(url + "/d");
            // Once debug is off, nothing is printed.
            assertEquals("", printed.toString());
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void poolLimitsCanBeChanged() {
        client.setMaxTotal(7);
        client.setDefaultMaxPerRoute(3);
        final ThreadSafeClientConnManager cm = (ThreadSafeClientConnManager) client.getConnectionManager();
        assertEquals(7, cm.getMaxTotal());
        assertEquals(3, cm.getDefaultMaxPerRoute());
    }

    @Test
    public void httpsChecksTheHostName() throws Exception {
        final int port = https.getAddress().getPort();
        assertTrue(client.httpGet("https://localhost:" + port + "/s").startsWith("GET /s\n"));
        try {
            // The same server reached by IP fails because the certificate names only localhost.
            client.httpGet("https://127.0.0.1:" + port + "/s");
            fail("a certificate made out to localhost is refused for 127.0.0.1");
        } catch (SSLException expected) {
        }
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).contains("127.0.0.1"));
    }

    @Test
    public void closedClientRunsNoRequest() throws Exception {
        // Closed client: later requests must throw IllegalStateException.
        client.close();
        try {
            client.httpGet(url + "/");
            fail("closed client ran a request");
        } catch (IllegalStateException expected) {
        }
    }
}
