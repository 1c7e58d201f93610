/*
 * Boots the app with AppHost without the extra service and prints each non-null started plugin
 * with its class. It then checks, by class name, which plugin the toolbar, SettingsExchange and
 * AuthProxy services map to.
 */
package com.sap.mp.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.apache.cordova.AppHost;
import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: boots the app with the project's config.xml and prints the services it started. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCreatesAndInitializesThePlugins() throws Exception {
        AppHost host = new AppHost(false);
        Map<String, CordovaPlugin> plugins = host.startedPlugins();
        for (Map.Entry<String, CordovaPlugin> plugin : plugins.entrySet()) {
            if (plugin.getValue() != null) System.out.println("started " + plugin.getKey() + " (" + plugin.getValue().getClass().getName() + ")");
        }
        assertEquals("com.sap.mp.cordova.plugins.toolbar.Toolbar", plugins.get("toolbar").getClass().getName());
        assertEquals("com.sap.mp.settingsexchange.SettingsExchange", plugins.get("SettingsExchange").getClass().getName());
        assertEquals("com.sap.mp.cordova.plugins.authProxy.AuthProxy", plugins.get("AuthProxy").getClass().getName());
        // A set web view shows that AuthProxy went through initialization and was not only
        // constructed.
        assertNotNull(plugins.get("AuthProxy").webView);
    }
}
