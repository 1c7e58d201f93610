package com.sap.mp.cordova.plugins.core;

import com.sap.smp.client.supportability.ClientLogger;

import org.apache.cordova.CordovaPlugin;

/**
 * Base class of the SMP plugins: a Cordova plugin that hands out a logger for its tag.
 */
public class SMPBasePlugin extends CordovaPlugin {

    public ClientLogger getLogger(String tag) {
        return new ClientLogger(tag);
    }
}
