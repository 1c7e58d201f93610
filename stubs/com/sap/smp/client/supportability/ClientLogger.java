// Stand-in for the client SDK's supportability logger: writes to android.util.Log under its tag.
package com.sap.smp.client.supportability;

import android.util.Log;

public class ClientLogger {
    private final String tag;

    public ClientLogger(String tag) {
        this.tag = tag;
    }

    public void logDebug(String message) {
        Log.d(tag, message);
    }

    public void logWarning(String message) {
        Log.w(tag, message);
    }

    public void logError(String message) {
        Log.e(tag, message);
    }
}
