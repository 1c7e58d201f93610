// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.WebCertificateRequestHandler;

public interface SAML2WebStrategy {
    void startSaml2Authentication(Context context, String endpoint, String applicationID,
            WebCertificateRequestHandler handler, SAML2AuthenticationCompleteCallback callback);
}
