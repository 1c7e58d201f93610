// Stand-in for the client SDK's HTTP conversation library: only the members this project calls.
package com.sap.smp.client.httpc.events;

/** A response as the conversation received it. */
public interface IReceiveEvent {
}
