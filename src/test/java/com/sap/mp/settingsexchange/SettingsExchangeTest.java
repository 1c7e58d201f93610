/*
 * Robolectric tests for SettingsExchange through AppHost. They cover module list invalidation, the
 * app URL and its parts, the white list and its star, screen size, connection info, feature
 * checks, the reset message and the no-bridge toast. The @Before method clears the plugin's static
 * settings by reflection before each new host starts.
 */
package com.sap.mp.settingsexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.AppHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsExchangeTest {
    private static final String FIORI_PAGE = "https://fiori.example.com/app/index.html";
    private static final String OTHER_PAGE = "https://other.example.org/page.html";
    private AppHost host;

    @Before
    public void start() throws Exception {
        // The plugin keeps its settings in statics, which outlive an app started by an earlier test.
        for (String name : new String[] {"moduleList", "whiteListUris", "m_FioriURL", "connectionInformation"}) {
            java.lang.reflect.Field field = SettingsExchange.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // A boolean field cannot take null, so it is reset to false separately.
        java.lang.reflect.Field allowAll = SettingsExchange.class.getDeclaredField("isAllUrlAllowed");
        allowAll.setAccessible(true);
        allowAll.set(null, false);
        host = new AppHost(false);
    }

    private String exec(String action, String rawArgs) throws InterruptedException {
        // Sends the action and waits for its answer.
        return host.answer(host.exec("SettingsExchange", action, rawArgs));
    }

    @Test
    public void invalidateModuleListUndefinesTheListedNamesAndKeepsTheList() throws Exception {
        // The argument is a JSON string mapping a module to a comma-separated list of names; each
        // name is set to null in the page.
        assertEquals("S01 sFeature vector enforcement completed", exec("invalidateModuleList", "[\"{\\\"Camera\\\":[\\\"navigator.camera,Camera\\\"]}\"]"));
        assertEquals("Camera=null;navigator.camera=null;", host.javascript());
        // An invalidated module is off even for a local file page; text that is not JSON answers a
        // failure.
        assertFalse(SettingsExchange.isFeatureEnabled("Camera", "file:///android_asset/www/index.html"));
        assertEquals("F09 sFeature vector enforcment failed with exception", exec("invalidateModuleList", "[\"not json\"]"));
    }

    @Test
    public void setFioriUrlKeepsSchemeHostAndPort() throws Exception {
        exec("setFioriURL", "[\"" + FIORI_PAGE + "\"]");
        assertEquals(FIORI_PAGE, SettingsExchange.getFioriURL());
        assertEquals("https", SettingsExchange.getFiroriURLScheme());
        assertEquals("fiori.example.com", SettingsExchange.getFioriURLHost());
        // The port comes from the scheme when absent: 443 for https, 80 for http, and an explicit
        // 8080 is kept.
        assertEquals(443, SettingsExchange.getFioriURLPort());
        exec("setFioriURL", "[\"http://fiori.example.com/\"]");
        assertEquals(80, SettingsExchange.getFioriURLPort());
        exec("setFioriURL", "[\"http://fiori.example.com:8080/\"]");
        assertEquals(8080, SettingsExchange.getFioriURLPort());
    }

    @Test
    public void theWhiteListTakesHostPatternsAndTheStarAllowsAll() throws Exception {
        exec("setFioriURL", "[\"" + FIORI_PAGE + "\"]");
        assertEquals("S01 sOK", exec("setWhiteList", "[\"*.example.org\"]"));
        assertTrue(SettingsExchange.isFeatureEnabled("Camera", OTHER_PAGE));
        // The pattern matches subdomains and the bare domain alike, but not other domains.
        assertTrue(SettingsExchange.isFeatureEnabled("Camera", "https://example.org/"));
        assertFalse(SettingsExchange.isFeatureEnabled("Camera", "https://other.example.net/"));
        // The star allows every host.
        exec("setWhiteList", "[\"*\"]");
        assertTrue(SettingsExchange.isFeatureEnabled("Camera", "https://other.example.net/"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void getScreenSizeAnswersTheDiagonalInInchesRoundedUp() throws Exception {
        // At mdpi, 160 dpi, the screen is 480/160 = 3 by 800/160 = 5 inches; the diagonal sqrt(9 +
        // 25) ≈ 5.83 rounds up to 6.0.
        assertEquals("S01 s6.0", exec("getScreenSize", "[]"));
    }

    @Test
    public void getConnectionInfoAnswersWhatWasSet() throws Exception {
        // Before setConnectionInfo the answer is a failure carrying an empty object.
        assertEquals("F09 s{}", exec("getConnectionInfo", "[]"));
        assertEquals("S01 sOK", exec("setConnectionInfo", "[{\"server\":\"fiori.example.com\"}]"));
        assertEquals("S01 {\"server\":\"fiori.example.com\"}", exec("getConnectionInfo", "[]"));
    }

    @Test
    public void featuresAreOffInTheModuleListOrOutsideTheFioriHost() throws Exception {
        exec("setFioriURL", "[\"" + FIORI_PAGE + "\"]");
        exec("invalidateModuleList", "[\"{\\\"Camera\\\":[\\\"navigator.camera\\\"]}\"]");
        // toolbar counts as on for any page.
        assertTrue(SettingsExchange.isFeatureEnabled("toolbar", OTHER_PAGE));
        // A listed module is off even on the app's own host.
        assertFalse(SettingsExchange.isFeatureEnabled("Camera", FIORI_PAGE));
        // Other features are on for the app's host in any letter case and for local files, and off
        // elsewhere.
        assertTrue(SettingsExchange.isFeatureEnabled("Geolocation", "https://FIORI.example.com/other"));
        assertTrue(SettingsExchange.isFeatureEnabled("Geolocation", "file:///android_asset/www/index.html"));
        assertFalse(SettingsExchange.isFeatureEnabled("Geolocation", OTHER_PAGE));
    }

    @Test
    public void resetDataClearsTheWhiteListAndTheStar() throws Exception {
        exec("setFioriURL", "[\"" + FIORI_PAGE + "\"]");
        exec("setWhiteList", "[\"other.example.org\"]");
        exec("setWhiteList", "[\"*\"]");
        assertTrue(SettingsExchange.isFeatureEnabled("Camera", OTHER_PAGE));
        // The reset message clears both the white list and the star.
        host.pluginManager.postMessage("smp-reset-data", null);
        assertFalse(SettingsExchange.isFeatureEnabled("Camera", OTHER_PAGE));
    }

    @Test
    public void aPageWithoutTheBridgeShowsTheToastAtMostThreeTimes() throws Exception {
        // Replaces the host from @Before with one that has the extra service.
        host = new AppHost(true);
        exec("setFioriURL", "[\"" + FIORI_PAGE + "\"]");
        host.webView.loadUrlIntoView(OTHER_PAGE, false);
        host.idle();
        // Four page finishes off the app's host show the toast only three times.
        for (int i = 0; i < 4; i++) {
            host.pluginManager.postMessage("onPageFinished", OTHER_PAGE);
        }
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(host.activity.getString(R.string.toastMsg), ShadowToast.getTextOfLatestToast());
    }
}
