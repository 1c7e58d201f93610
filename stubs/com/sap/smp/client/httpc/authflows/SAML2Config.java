// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.authflows;

/** Tells the conversation to answer a SAML2 challenge. */
public class SAML2Config {
}
