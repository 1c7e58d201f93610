/*
 * Robolectric tests that drive AuthProxy through AppHost.exec and read each answer by its callback
 * id. Three kinds of local server stand behind the requests: the JDK HttpServer for plain http, a
 * raw TLS socket that demands a client certificate and replies with the peer's subject, and an
 * http server whose reply depends on the loggedIn flag to play a SAML2 login. The tests cover the
 * metering and page headers, certificate loading errors, the storage permission prompt, the SAML2
 * challenge and retry, and forceHttps remapping. stopServers closes whichever servers a test
 * started.
 */
package com.sap.mp.cordova.plugins.authProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cordova.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthProxyTest {
    /**
     * Absolute because the plugin opens the file by path; the same store gives the https server
     * its keys and trust and the requests their client certificate.
     */
    private static final String CERTS = new File("src/test/resources/certs.p12").getAbsolutePath();
    /**
     * Returned until loggedIn is set, and expected back as a plain response whenever SAML2 is off,
     * fails or is disabled.
     */
    private static final String SAML_CHALLENGE = "<form><input name=\"SAMLRequest\" value=\"request\"/></form>";
    private AppHost host;
    private HttpServer server;
    private SSLServerSocket httpsServer;
    private Headers seenHeaders;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile boolean loggedIn = false;

    @After
    public void stopServers() throws IOException {
        // Each test starts at most one server of each kind, and some none, so both may be null.
        if (server != null) {
            server.stop(0);
        }
        if (httpsServer != null) {
            httpsServer.close();
        }
    }

    /**
     * Keeps the server in the field for stopServers; the root context catches every path, and the
     * returned URL carries the port the system picked.
     */
    private String serve(HttpServer httpServer, HttpHandler handler) {
        server = httpServer;
        server.createContext("/", handler);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is sent up front, so the body written next must be exactly those bytes.
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** An https server that needs a client certificate and answers with its subject. */
    private String serveHttpsWithClientCertificates() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(CERTS), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 10.
        httpsServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // Without a client certificate the handshake fails, so a reply at all proves the plugin
        // sent one.
        httpsServer.setNeedClientAuth(true);
        new Thread(() -> {
            while (!httpsServer.isClosed()) {
                try (SSLSocket socket = (SSLSocket) httpsServer.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Skips the request line and headers up to the blank line; a GET carries no
                    // body to read.
                    while (!request.readLine().isEmpty()) {
                    }
                    // The subject, e.g. CN=client, is the response text that the certificate tests
                    // compare.
                    String subject = socket.getSession().getPeerPrincipal().getName();
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + subject.length() + "\r\nConnection: close\r\n\r\n" + subject).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // a refused handshake or the server closing
                }
            }
        }).start();
        // The loop runs until stopServers closes the socket, which makes accept throw into the
        // catch.
        return "https://localhost:" + httpsServer.getLocalPort() + "/";
    }

    /** A server that answers with a SAML2 request until the login is done. */
    private String serveSaml2() throws Exception {
        host = new AppHost(false);
        // The reply is chosen per request, so a retry after loggedIn flips gets welcome.
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), exchange -> reply(exchange, loggedIn ? "welcome" : SAML_CHALLENGE));
    }

    private String sendRequest(String url, String certSource) {
        // Arguments are GET, the URL, null headers, null body and the certificate JSON or the
        // literal null; the returned value is the callback id.
        return host.exec("AuthProxy", "sendRequest", "[\"GET\",\"" + url + "\",null,null," + certSource + "]");
    }

    private static String cert(String path, String alias) {
        // The alias goes in unescaped, so it must hold no quote.
        return "{\"path\":\"" + path + "\",\"password\":\"secret\",\"certificateKey\":\"" + alias + "\"}";
    }

    private JSONObject answer(String callbackId, String prefix) throws Exception {
        String answer = host.answer(callbackId);
        assertTrue(answer, answer.startsWith(prefix));
        // Checks the prefix, with the full answer as the failure message, then parses what follows
        // the four characters of a prefix such as S01 and its space.
        return new JSONObject(answer.substring(4));
    }

    private ShadowActivity.PermissionsRequest awaitPermissionRequest() throws Exception {
        ShadowActivity activity = shadowOf(host.activity);
        // Polls up to 500 times 20 ms, about ten seconds, idling the host between polls, since the
        // request runs on a pool thread.
        for (int i = 0; i < 500 && activity.getLastRequestedPermission() == null; i++) {
            Thread.sleep(20);
            host.idle();
        }
        // Fails with a null pointer if no request came within the wait.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, activity.getLastRequestedPermission().requestedPermissions[0]);
        return activity.getLastRequestedPermission();
    }

    @Test
    public void sendRequestStampsTheMeteringHeaderBesideThePagesOwn() throws Exception {
        host = new AppHost(false);
        String url = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), exchange -> {
            seenHeaders = exchange.getRequestHeaders();
            reply(exchange, "got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        });
        // A POST with the page header X-Page and the body ping, which the handler echoes as got
        // ping.
        String id = host.exec("AuthProxy", "sendRequest", "[\"POST\",\"" + url + "\",{\"X-Page\":\"1\"},\"ping\",null]");
        JSONObject response = answer(id, "S01 ");
        assertEquals(200, response.getInt("status"));
        assertEquals("got ping", response.getString("responseText"));
        // The metering header must arrive with the filter's value beside the page's own header.
        assertEquals(MeteringRequestFilter.getMeteringHeaderValue(), seenHeaders.getFirst(MeteringRequestFilter.getMeteringHeaderName()));
        assertEquals("1", seenHeaders.getFirst("X-Page"));
    }

    @Test
    public void aClientCertificateFromAFileAuthenticatesTheRequest() throws Exception {
        host = new AppHost(false);
        // Granted before the request, so the load should not need to ask.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String url = serveHttpsWithClientCertificates();
        assertEquals("CN=client", answer(sendRequest(url, cert(CERTS, "client")), "S01 ").getString("responseText"));
    }

    @Test
    public void certificateErrorsAnswerTheirCodes() throws Exception {
        host = new AppHost(false);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String url = serveHttpsWithClientCertificates();
        // An alias absent from the store answers -104.
        assertEquals(-104, answer(sendRequest(url, cert(CERTS, "nobody")), "F09 ").getInt("errorCode"));
        // A relative path to a file that does not exist answers -105.
        assertEquals(-105, answer(sendRequest(url, cert("missing.p12", "client")), "F09 ").getInt("errorCode"));
        // An existing file that is no PKCS12 store answers -106.
        assertEquals(-106, answer(sendRequest(url, cert(new File("pom.xml").getAbsolutePath(), "client")), "F09 ").getInt("errorCode"));
    }

    @Test
    public void withoutStoragePermissionTheUserIsAskedAndADenialAnswers122() throws Exception {
        host = new AppHost(false);
        String url = serveHttpsWithClientCertificates();
        // No permission was granted, so this request waits on the user's answer.
        String denied = sendRequest(url, cert(CERTS, "client"));
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest();
        // The denial reaches the plugin through the activity, and the waiting request then fails
        // with -122.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(-122, answer(denied, "F09 ").getInt("errorCode"));

        host = new AppHost(false); // the activity takes one permission request at a time
        String granted = sendRequest(url, cert(CERTS, "client"));
        request = awaitPermissionRequest();
        // The grant is recorded before the result is delivered, so the permission is held when the
        // load resumes.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("CN=client", answer(granted, "S01 ").getString("responseText"));
    }

    @Test
    public void aSaml2ChallengeReachesThePageAndItsLoginRetriesTheRequest() throws Exception {
        String url = serveSaml2();
        // The enableSAML2 callback stays open and carries each challenge.
        String challenges = host.exec("AuthProxy", "enableSAML2", "[]");
        String request = sendRequest(url, "null");
        // The page hears a challenge of type saml2 while the request itself is still pending.
        assertEquals("S11 {\"type\":\"saml2\"}", host.answer(challenges));
        // Set before completing, so the retried request is answered welcome.
        loggedIn = true;
        host.exec("AuthProxy", "saml2AuthenticationComplete", "[true]");
        assertEquals("welcome", answer(request, "S01 ").getString("responseText"));
    }

    @Test
    public void aFailedOrDisabledSaml2LoginLeavesTheChallengePage() throws Exception {
        String url = serveSaml2();
        String challenges = host.exec("AuthProxy", "enableSAML2", "[]");
        String request = sendRequest(url, "null");
        // Takes the challenge message off the open callback before reporting the failed login.
        host.answer(challenges);
        host.exec("AuthProxy", "saml2AuthenticationComplete", "[false]");
        // A failed login releases the request with the challenge page as an ordinary success.
        assertEquals(SAML_CHALLENGE, answer(request, "S01 ").getString("responseText"));

        // SAML2 is still enabled from the first round, so this request is challenged too.
        request = sendRequest(url, "null");
        host.answer(challenges);
        host.exec("AuthProxy", "disableSAML2", "[]");
        // Disabling while a request waits also releases it with the challenge page.
        assertEquals(SAML_CHALLENGE, answer(request, "S01 ").getString("responseText"));
    }

    @Test
    public void withoutSaml2EnabledTheChallengePageComesBack() throws Exception {
        String url = serveSaml2();
        // Without enableSAML2 the form is just the body of an ordinary response.
        assertEquals(SAML_CHALLENGE, answer(sendRequest(url, "null"), "S01 ").getString("responseText"));
    }

    @Test
    public void forcingHttpsRemapsHttpAndRefreshGoesBackToHttp() throws Exception {
        // The extra pair sets forceHttps to true for this host.
        host = new AppHost(false, "forceHttps", "true");
        assertTrue(AuthProxy.isRedirectingRequests());
        // The resource API applies the plugin's remap, keeping host, path and query.
        assertEquals("https://server.example.com/app?a=1", host.webView.getResourceApi().remapUri(Uri.parse("http://server.example.com/app?a=1")).toString());
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("failingUrl", "https://server.example.com/app").commit();
        host.webView.loadUrlIntoView("file:///android_asset/www/CertificateErrorPage.html", false);
        // Item id 1 is the Refresh item.
        host.activity.onOptionsItemSelected(new MenuBuilder(host.activity).add(0, 1, 0, "Refresh"));
        host.idle();
        // On this error page the refresh loads the stored https failingUrl with its scheme back at
        // http.
        assertEquals("http://server.example.com/app", host.webView.getUrl());

        // A new host without the preference resets the static flag to false.
        host = new AppHost(false);
        assertFalse(AuthProxy.isRedirectingRequests());
        // The plugin's null remap leaves the resource API with the original http URI.
        assertEquals("http://server.example.com/app", host.webView.getResourceApi().remapUri(Uri.parse("http://server.example.com/app")).toString());
    }
}
