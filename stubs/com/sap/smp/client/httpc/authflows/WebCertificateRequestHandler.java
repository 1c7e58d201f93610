// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.authflows;

public interface WebCertificateRequestHandler {
}
