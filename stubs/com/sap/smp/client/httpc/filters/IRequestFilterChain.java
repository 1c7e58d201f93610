// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.filters;

public interface IRequestFilterChain {
    /** Runs the next filter, or sends the request when none is left. */
    Object filter();
}
