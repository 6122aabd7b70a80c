/*
 * Checks the OkHttpClient built by OkHttpCustomClientFactory in two ways, each against a
 * MockWebServer bound to loopback on a free port. The first test shows that certificate pinning
 * refuses a host whose certificate the trust manager accepts but whose key matches none of the
 * pins. The second shows that the client's cookie jar is a CookieJarContainer, and that a jar set
 * into it later both stores and supplies cookies.
 */
package com.garrovel.cma.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.modules.network.CookieJarContainer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;

public class OkHttpCustomClientFactoryTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own client and
     * a cookie jar set in one test does not carry over.
     */
    private final OkHttpClient client = new OkHttpCustomClientFactory().createNewNetworkModuleClient();

    @Test
    public void refusesAPinnedHostWhoseKeyMatchesNeitherPin() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.parcel-courier.example").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        // Trusting the server's own certificate removes chain validation as a cause of failure,
        // leaving the pin check.
        HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(serverCertificates.sslSocketFactory(), false);
            server.enqueue(new MockResponse().setBody("parcel"));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            // Every host resolves to loopback, so the pinned hostname reaches the mock server
            // while the URL still names it.
            OkHttpClient local = client.newBuilder()
                    .dns(host -> Collections.singletonList(InetAddress.getByName("127.0.0.1")))
                    .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager())
                    .build();

            try {
                local.newCall(new Request.Builder().url("https://api.parcel-courier.example:" + server.getPort() + "/").build()).execute();
                // Reached only if the handshake and the call both succeeded.
                fail("the pins let a foreign key through");
            } catch (SSLPeerUnverifiedException expected) {
                // Any other SSLPeerUnverifiedException, such as a hostname mismatch, fails this
                // assertion because its message has a different start.
                assertTrue(expected.getMessage().startsWith("Certificate pinning failure!"));
            }
        }
    }

    @Test
    public void handsCookiesOnToTheJarThatReactNativeSetsIn() throws Exception {
        List<Cookie> saved = new ArrayList<>();
        ((CookieJarContainer) client.cookieJar()).setCookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                saved.addAll(cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return saved;
            }
        });
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().addHeader("Set-Cookie", "session=courier-7"));
            server.enqueue(new MockResponse());
            server.start(InetAddress.getByName("127.0.0.1"), 0);

            // The /login response passes its Set-Cookie header to saveFromResponse before the
            // /shipments call asks loadForRequest for cookies.
            try (Response first = client.newCall(new Request.Builder().url(server.url("/login")).build()).execute();
                 Response second = client.newCall(new Request.Builder().url(server.url("/shipments")).build()).execute()) {
                server.takeRequest();
                // OkHttp sends the stored cookie as name=value in the Cookie header.
                assertEquals("session=courier-7", server.takeRequest().getHeader("Cookie"));
            }
        }
    }
}
