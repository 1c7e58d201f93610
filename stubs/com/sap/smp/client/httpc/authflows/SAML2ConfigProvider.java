// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;

public interface SAML2ConfigProvider {
    /** The config to answer the challenge with, or null to leave the challenge unanswered. */
    SAML2Config onSAML2Challenge(IReceiveEvent receiveEvent);
}
