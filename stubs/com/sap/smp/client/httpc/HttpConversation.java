// Stand-in for the client SDK's HTTP conversation: one request over HttpURLConnection, passed
// through the request filters, with client keys for https and a plain SAML2 challenge flow.
package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.SAML2Config;
import com.sap.smp.client.httpc.authflows.SAML2ConfigProvider;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2AuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategyResolver;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

/**
 * Sends a request by walking the added filters in order through a chain whose position advances
 * with each filter() call. The chain ends in one HttpURLConnection exchange, and an IOException
 * from it travels back through the filters as a return value before being rethrown. Each pass gets
 * its own copy of the caller's headers, which filters may change through the send event. When the
 * body holds "SAMLRequest", the provider returns a config and a resolver is set, send blocks on a
 * latch until the strategy reports back, then repeats the pass once on success.
 */
public class HttpConversation {
    private final Context context;
    private final List<IRequestFilter> requestFilters = new ArrayList<IRequestFilter>();
    private KeyManager[] keyManagers;
    private SAML2ConfigProvider saml2ConfigProvider;
    private SAML2WebStrategyResolver saml2WebStrategyResolver;

    public HttpConversation(Context context) {
        this.context = context;
    }

    public void addFilter(IRequestFilter filter) {
        requestFilters.add(filter);
    }

    public void setKeyManagers(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    public void setSAML2ConfigProvider(SAML2ConfigProvider provider) {
        saml2ConfigProvider = provider;
    }

    public void setSAML2WebStrategyResolver(SAML2WebStrategyResolver resolver) {
        saml2WebStrategyResolver = resolver;
    }

    /**
     * Sends the request; a SAML2 challenge in the answer is handed to the provider, and a
     * completed login sends the request once more.
     */
    public Response send(String method, String url, Map<String, String> headers, String body) throws IOException {
        Response response = sendThroughFilters(method, url, headers, body);
        if (saml2ConfigProvider != null && response.body.contains("SAMLRequest")) {
            SAML2Config config = saml2ConfigProvider.onSAML2Challenge(response);
            if (config != null && saml2WebStrategyResolver != null) {
                final boolean[] succeeded = new boolean[1];
                final CountDownLatch done = new CountDownLatch(1);
                String packageName = context.getPackageName();
                saml2WebStrategyResolver.resolve(url, packageName).startSaml2Authentication(context, url, packageName, null,
                        new SAML2AuthenticationCompleteCallback() {
                            public void onComplete(boolean result) {
                                succeeded[0] = result;
                                done.countDown();
                            }
                        });
                try {
                    done.await();
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted while waiting for SAML2 authentication", e);
                }
                if (succeeded[0]) {
                    response = sendThroughFilters(method, url, headers, body);
                }
            }
        }
        return response;
    }

    private Response sendThroughFilters(final String method, final String url, Map<String, String> headers, final String body) throws IOException {
        final Map<String, String> requestHeaders = new HashMap<String, String>(headers);
        final ISendEvent sendEvent = new ISendEvent() {
            public Map<String, String> getRequestHeaders() {
                return requestHeaders;
            }
        };
        IRequestFilterChain chain = new IRequestFilterChain() {
            private int next = 0;

            public Object filter() {
                if (next < requestFilters.size()) {
                    return requestFilters.get(next++).filter(sendEvent, this);
                }
                try {
                    return execute(method, url, requestHeaders, body);
                } catch (IOException e) {
                    return e;
                }
            }
        };
        Object result = chain.filter();
        if (result instanceof IOException) {
            throw (IOException) result;
        }
        return (Response) result;
    }

    private Response execute(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (keyManagers != null && connection instanceof HttpsURLConnection) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, null, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        try {
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            Map<String, String> responseHeaders = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
                in.close();
            }
            return new Response(status, responseHeaders, content.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** The answer to a request: status, headers and body. */
    public static class Response implements IReceiveEvent {
        public final int status;
        public final Map<String, String> headers;
        public final String body;

        Response(int status, Map<String, String> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }
}
