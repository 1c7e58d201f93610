/*
 * Robolectric tests for the toolbar plugin driven through AppHost. start stores the home URL and
 * reports the launch page; pageStarted mimics a navigation by loading the URL, resetting the
 * plugins and posting onPageStarted. Each menu call builds a fresh MenuBuilder through
 * onCreateOptionsMenu, so its items show the state at that moment, and select looks an item up by
 * id in such a menu. Double taps go through the root layout's onInterceptTouchEvent. The tests
 * cover the layout, added items and observer events, clear, show and setEnabled, the fixed items,
 * the No Bridge entry, refresh, home, help and what a reset drops.
 */
package com.sap.mp.cordova.plugins.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.apache.cordova.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private static final String LAUNCH_URL = "file:///android_asset/www/main.html";
    private static final String HOME_PAGE = "https://home.example.com/app/index.html";
    private static final String OTHER_PAGE = "https://other.example.org/page.html";
    private AppHost host;
    /**
     * Moves 1000 ms ahead for every double tap, so each pair of taps lies well after the previous
     * pair.
     */
    private long clock = SystemClock.uptimeMillis();

    /** Starts the app; a "FioriClient" service is registered when asked, and the home URL is stored under homeUrlkey. */
    private void start(boolean fioriClient, String... preferences) throws Exception {
        host = new AppHost(fioriClient, preferences);
        // Stored before the launch page starts, so the start's reset already finds it.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("homeUrl", HOME_PAGE).commit();
        pageStarted(LAUNCH_URL);
    }

    /** A page starts loading, as the web view's client reports it. */
    private void pageStarted(String url) {
        // Loaded first so that getUrl names the page, then onReset and onPageStarted in the order
        // a navigation brings them, then idle runs whatever they posted.
        host.webView.loadUrlIntoView(url, false);
        host.pluginManager.onReset();
        host.pluginManager.postMessage("onPageStarted", url);
        host.idle();
    }

    private MenuBuilder menu() {
        MenuBuilder menu = new MenuBuilder(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private String titles(MenuBuilder menu) {
        StringBuilder titles = new StringBuilder();
        // Joins titles with commas, e.g. Refresh,Home,Help.
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i > 0 ? "," : "").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    private void select(int itemId) {
        // The tests use id 1 for Refresh, 3 for Home, 4 for Help and 5 for No Bridge.
        host.activity.onOptionsItemSelected(menu().findItem(itemId));
        host.idle();
    }

    private ActionBar bar() {
        return host.activity.getActionBar();
    }

    /** Two taps on the page: the root sees each touch before the web view takes it. */
    private void doubleTap() {
        ViewGroup root = (ViewGroup) host.webView.getView().getParent();
        clock += 1000;
        // Two taps 100 ms apart at (10,10), each released 50 ms after it went down.
        for (long down : new long[] {clock, clock + 100}) {
            // The root never intercepts, so the web view still receives every touch.
            assertFalse(root.onInterceptTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0)));
            assertFalse(root.onInterceptTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0)));
        }
        host.idle();
    }

    @Test
    public void startWrapsTheWebViewInItsOwnRootAndHidesTheBar() throws Exception {
        start(false);
        ViewGroup root = (ViewGroup) host.webView.getView().getParent();
        assertTrue(root instanceof LinearLayout);
        // The new root replaces the web view as the first child of the content view.
        assertSame(root, ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(bar().isShowing());
    }

    @Test
    public void addedItemsFollowTheFixedOnesAndAnswerTheirClicks() throws Exception {
        start(false);
        String observer = host.exec("toolbar", "setObserver", "[]");
        // showAsAction 2 is SHOW_AS_ACTION_ALWAYS, hence requiresActionButton, and the icon name
        // resolves to a drawable.
        String save = host.exec("toolbar", "add", "[{\"label\":\"Save\",\"id\":\"save\",\"icon\":\"ic_menu_home\",\"showAsAction\":2}]");
        // Without an id, the label stands in for it in observer events.
        String print = host.exec("toolbar", "add", "[{\"label\":\"Print\"}]");
        MenuBuilder menu = menu();
        // Added items come after the three fixed ones, in the order they were added.
        assertEquals("Refresh,Home,Help,Save,Print", titles(menu));
        assertNotNull(menu.getItem(3).getIcon());
        assertTrue(((MenuItemImpl) menu.getItem(3)).requiresActionButton());

        select(menu.getItem(4).getItemId());
        // A click answers the item's own add callback with OK and sends the observer itemClick
        // with the item's id or label.
        assertEquals("S11 sOK", host.answer(print));
        assertEquals("S11 [\"itemClick\",\"Print\"]", host.answer(observer));
        select(menu.getItem(3).getItemId());
        assertEquals("S11 sOK", host.answer(save));
        assertEquals("S11 [\"itemClick\",\"save\"]", host.answer(observer));
    }

    @Test
    public void clearDropsTheItemsAndHidesTheBar() throws Exception {
        start(false);
        host.exec("toolbar", "add", "[{\"label\":\"Save\"}]");
        host.exec("toolbar", "show", "[]");
        // clear answers OK, removes the added items and hides the bar that show had opened.
        assertEquals("S01 sOK", host.answer(host.exec("toolbar", "clear", "[]")));
        assertEquals("Refresh,Home,Help", titles(menu()));
        assertFalse(bar().isShowing());
    }

    @Test
    public void showShowsTheBar() throws Exception {
        start(false);
        host.exec("toolbar", "show", "[]");
        assertTrue(bar().isShowing());
    }

    @Test
    public void disablingHidesTheBarAndStopsDoubleTaps() throws Exception {
        start(false);
        host.exec("toolbar", "show", "[]");
        host.exec("toolbar", "setEnabled", "[false]");
        assertFalse(bar().isShowing());
        doubleTap();
        assertFalse(bar().isShowing());
        host.exec("toolbar", "setEnabled", "[true]");
        // Re-enabling does not show the bar by itself; it only lets a double tap work again.
        assertFalse(bar().isShowing());
        doubleTap();
        assertTrue(bar().isShowing());
    }

    @Test
    public void theObserverHearsClicksAndShowHide() throws Exception {
        start(false);
        String observer = host.exec("toolbar", "setObserver", "[]");
        // Fixed items report clicks too, here Help.
        select(4);
        assertEquals("S11 [\"itemClick\",\"Help\"]", host.answer(observer));
        doubleTap();
        // Each toggle of the bar sends the observer show or hide.
        assertEquals("S11 [\"show\"]", host.answer(observer));
        doubleTap();
        assertEquals("S11 [\"hide\"]", host.answer(observer));
    }

    @Test
    public void theMenuHoldsTheFixedItemsAndTheNoBridgeEntryOnlyForAFioriClientOffHome() throws Exception {
        // Without the extra service, a page off the home host still gets only the three fixed
        // items.
        start(false, "homeUrlkey", "homeUrl");
        pageStarted(OTHER_PAGE);
        MenuBuilder menu = menu();
        assertEquals("Refresh,Home,Help", titles(menu));
        // Refresh and Home always sit on the bar with icons, while Help does not ask for a place
        // there.
        assertTrue(((MenuItemImpl) menu.getItem(0)).requiresActionButton());
        assertTrue(((MenuItemImpl) menu.getItem(1)).requiresActionButton());
        assertFalse(((MenuItemImpl) menu.getItem(2)).requestsActionButton());
        assertNotNull(menu.getItem(0).getIcon());
        assertNotNull(menu.getItem(1).getIcon());

        start(true, "homeUrlkey", "homeUrl");
        pageStarted(OTHER_PAGE);
        // With the extra service and a page off the home host, No Bridge is appended.
        assertEquals("Refresh,Home,Help,No Bridge", titles(menu()));
        host.exec("toolbar", "add", "[{\"label\":\"Save\"}]");
        // Once the page adds an item, No Bridge no longer appears.
        assertEquals("Refresh,Home,Help,Save", titles(menu()));
    }

    @Test
    public void refreshReloadsTheFailingUrlOnAnErrorPageAndRefreshesTheSessionElsewhere() throws Exception {
        start(false);
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("failingUrl", "https://server.example.com/app").commit();
        // On this error page Refresh loads the stored failingUrl.
        pageStarted("file:///android_asset/www/CannotReachHost.html");
        select(1);
        assertEquals("https://server.example.com/app", host.webView.getUrl());

        pageStarted(OTHER_PAGE);
        // Reads the scripts run so far, so the check after the refresh looks at what the refresh
        // itself ran.
        host.javascript();
        select(1);
        assertEquals(OTHER_PAGE, host.webView.getUrl());
        // Elsewhere the URL stays and the page runs a session refresh that reloads the page on
        // success or failure.
        assertTrue(host.javascript().contains("sap.Logon.refreshSession(reloadPage, reloadPage);"));
    }

    @Test
    public void homeLoadsTheLaunchUrl() throws Exception {
        start(false);
        pageStarted(OTHER_PAGE);
        select(3);
        // Home goes to the launch page, not to the stored home URL.
        assertEquals(LAUNCH_URL, host.webView.getUrl());
    }

    @Test
    public void helpOpensTheHelpUrlOrLogsThatThereIsNone() throws Exception {
        start(false);
        select(4);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The help URL comes from the default preferences the host starts with.
        assertEquals("https://example.com/help", intent.getDataString());

        // An empty helpUrl opens nothing and logs an error under the SMP_TOOLBAR tag.
        start(false, "helpUrl", "");
        select(4);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMP_TOOLBAR")) {
            logged |= item.type == Log.ERROR && item.msg.equals("No helpUrl preference found");
        }
        assertTrue(logged);
    }

    @Test
    public void theNoBridgeEntryNamesBothHostsAndOpensTheDocumentation() throws Exception {
        start(true, "homeUrlkey", "homeUrl");
        pageStarted(OTHER_PAGE);
        select(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The message names the current page's host before the home host.
        assertTrue(message.indexOf("other.example.org") < message.indexOf("home.example.com"));
        assertTrue(message.indexOf("other.example.org") >= 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The positive button opens https documentation in a viewer.
        assertEquals("https", intent.getData().getScheme());
    }

    @Test
    public void aDoubleTapTogglesTheBar() throws Exception {
        start(false);
        doubleTap();
        assertTrue(bar().isShowing());
        doubleTap();
        assertFalse(bar().isShowing());
    }

    @Test
    public void aResetDropsItemsAndObserverAndReadsTheHomeUrlAgain() throws Exception {
        start(true, "homeUrlkey", "homeUrl");
        String observer = host.exec("toolbar", "setObserver", "[]");
        host.exec("toolbar", "add", "[{\"label\":\"Save\"}]");
        // The home host matches in any letter case, so No Bridge stays away; the reset dropped
        // Save.
        pageStarted("https://HOME.example.com/other.html");
        assertEquals("Refresh,Home,Help", titles(menu()));
        select(4);
        // The reset also dropped the observer, so a click sends it nothing within a zero wait.
        assertNull(host.answer(observer, 0));

        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("homeUrl", OTHER_PAGE).commit();
        pageStarted(HOME_PAGE);
        // After the next reset the changed home URL is read again, making the old home page
        // foreign.
        assertEquals("Refresh,Home,Help,No Bridge", titles(menu()));
    }
}
