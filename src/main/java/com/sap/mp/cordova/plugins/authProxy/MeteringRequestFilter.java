/*
 * Adds a fixed SDK version header to every request it filters, then hands control on to the rest
 * of the filter chain.
 */
package com.sap.mp.cordova.plugins.authProxy;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;

public class MeteringRequestFilter implements IRequestFilter {

    @Override
    public Object filter(ISendEvent sendEvent, IRequestFilterChain filterChain) {
        sendEvent.getRequestHeaders().put(getMeteringHeaderName(), getMeteringHeaderValue());

        // Returning the chain's result passes the request on, so the header must be set before
        // this call.
        return filterChain.filter();
    }

    @Override
    public Object getDescriptor() {
        return null;
    }

    public static String getMeteringHeaderName() {
        return "X-SMP-SDK-VERSION";
    }

    public static String getMeteringHeaderValue() {
        return "KAPSDKAND-4.0.0";
    }
}
