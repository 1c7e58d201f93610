// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.ISendEvent;

public interface IRequestFilter {
    /** Works on the request, then returns what filterChain.filter() gives. */
    Object filter(ISendEvent sendEvent, IRequestFilterChain filterChain);

    Object getDescriptor();
}
