/*
 * Wraps another X509HostnameVerifier and forwards each of the four verify overloads to it, adding
 * only a warning log that names the host when verification fails. The boolean overload returns the
 * delegate's answer unchanged. The three throwing overloads log and then rethrow the same
 * SSLException, so callers see the same outcome as with the delegate alone. The test's HTTPS case
 * expects exactly one such warning naming 127.0.0.1.
 */
package com.vallalia.base.meerkat.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * 包装SSLSocketFactory的主机名校验,校验不通过时记录警告
 */
public class SSLVerifier implements X509HostnameVerifier
{
    /**
     * getClass() names the logger after the runtime class, so a subclass logs under its own name.
     */
    private final Log log = LogFactory.getLog(getClass());

    private final X509HostnameVerifier delegate;

    public SSLVerifier(X509HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        final boolean verified = delegate.verify(host, session);
        if (!verified) {
            log.warn("ssl host name not verified: " + host);
        }
        return verified;
    }

    @Override
    public void verify(String host, SSLSocket ssl) throws IOException {
        // Only SSLException is caught and logged; any other IOException from the delegate passes
        // through without a warning.
        try {
            delegate.verify(host, ssl);
        } catch (SSLException e) {
            log.warn("ssl host name not verified: " + host + "   " + e.getMessage());
            // Rethrowing keeps the failed check fatal; without it a host mismatch would be logged
            // but the connection accepted.
            throw e;
        }
    }

    @Override
    public void verify(String host, X509Certificate cert) throws SSLException {
        try {
            delegate.verify(host, cert);
        } catch (SSLException e) {
            log.warn("ssl host name not verified: " + host + "   " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        try {
            delegate.verify(host, cns, subjectAlts);
        } catch (SSLException e) {
            log.warn("ssl host name not verified: " + host + "   " + e.getMessage());
            throw e;
        }
    }
}
