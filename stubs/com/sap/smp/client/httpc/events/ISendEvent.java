// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.events;

import java.util.Map;

public interface ISendEvent {
    /** The headers the request goes out with; filters may change them. */
    Map<String, String> getRequestHeaders();
}
