// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.authflows.webstrategies;

public interface SAML2AuthenticationCompleteCallback {
    void onComplete(boolean succeeded);
}
