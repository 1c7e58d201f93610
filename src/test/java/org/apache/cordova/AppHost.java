package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Boots the app as Cordova's app template activity does, and talks to the plugins as a page's
 * JavaScript does: through PluginManager.exec, with the answers read off the bridge's queue.
 */
public class AppHost {
    public final CordovaActivity activity;
    public final CordovaWebView webView;
    public final PluginManager pluginManager;
    private final NativeToJsMessageQueue queue;
    private final List<String> messages = new ArrayList<String>();
    private int callbacks = 0;

    /** fioriClient registers a "FioriClient" service, as an embedding app's config.xml would. */
    public AppHost(boolean fioriClient, String... preferences) throws Exception {
        ActivityController<CordovaActivity> controller = Robolectric.buildActivity(CordovaActivity.class).create();
        activity = controller.get();
        // No page ever finishes loading here, so no load may time out.
        activity.preferences.set("LoadUrlTimeoutValue", 0);
        for (int i = 0; i < preferences.length; i += 2) {
            activity.preferences.set(preferences[i], preferences[i + 1]);
        }
        if (fioriClient) {
            activity.pluginEntries.add(new PluginEntry("FioriClient", new CordovaPlugin()));
        }
        activity.loadUrl(activity.launchUrl);
        controller.start().resume().visible();
        webView = activity.appView;
        pluginManager = webView.getPluginManager();
        Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        queue = (NativeToJsMessageQueue) field.get(webView);
        queue.setBridgeMode(0); // the page polls for its answers
        idle();
    }

    /** The services that the host created and initialized. */
    public Map<String, CordovaPlugin> startedPlugins() throws Exception {
        Field field = PluginManager.class.getDeclaredField("pluginMap");
        field.setAccessible(true);
        return (Map<String, CordovaPlugin>) field.get(pluginManager);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs cordova.exec(service, action, args) and gives back its callback id. */
    public String exec(String service, String action, String rawArgs) {
        String callbackId = service + (++callbacks);
        pluginManager.exec(service, action, callbackId, rawArgs);
        idle();
        return callbackId;
    }

    /** Waits for the next answer to a callback: "S" or "F", keep flag and status, then the payload. */
    public String answer(String callbackId) throws InterruptedException {
        return answer(callbackId, 20000);
    }

    /** The next answer to a callback within the given time, or null. */
    public String answer(String callbackId, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            idle();
            readQueue();
            for (Iterator<String> it = messages.iterator(); it.hasNext(); ) {
                String[] parts = it.next().split(" ", 3);
                if (parts.length == 3 && parts[1].equals(callbackId)) {
                    it.remove();
                    return parts[0] + " " + parts[2];
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
        }
    }

    /** The JavaScript that the plugins sent to the page since the last call. */
    public String javascript() {
        idle();
        readQueue();
        StringBuilder script = new StringBuilder();
        for (Iterator<String> it = messages.iterator(); it.hasNext(); ) {
            String message = it.next();
            if (message.startsWith("J")) {
                script.append(message.substring(1));
                it.remove();
            }
        }
        return script.toString();
    }

    private void readQueue() {
        for (String packed; (packed = queue.popAndEncode(false)) != null; ) {
            for (int i = 0; i < packed.length() && packed.charAt(i) != '*'; ) {
                int space = packed.indexOf(' ', i);
                int end = space + 1 + Integer.parseInt(packed.substring(i, space));
                messages.add(packed.substring(space + 1, end));
                i = end;
            }
        }
    }
}
