/*
 * Test helper that switches a MockWebServer to HTTPS with one certificate, created on first use
 * and shared by every later server. On that first call it also writes the certificate into a
 * temporary PKCS12 trust store, points the JVM's trust store system properties at it, and sets
 * HttpsURLConnection's default socket factory. Clients that use the JVM defaults and plain URL
 * connections then accept the servers.
 */
package com.melvimex.ggwin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A self-signed certificate for localhost and logs.example, trusted by the JVM's default trust
 * store and by HttpsURLConnection.
 */
public class Tls {

    private static HandshakeCertificates serverCertificates;

    /**
     * synchronized together with the null check, so the certificate, trust store and properties
     * are set up only once, even when tests call this concurrently.
     */
    public static synchronized void useHttps(MockWebServer server) throws Exception {
        if (serverCertificates == null) {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("logs.example")
                    .build();
            serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            // Loading with null input creates an empty store to add the certificate to.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("test", certificate.certificate());
            File file = File.createTempFile("truststore", ".p12");
            try (OutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        }
        // false means the server does not ask clients for a certificate of their own.
        server.useHttps(serverCertificates.sslSocketFactory(), false);
    }
}
