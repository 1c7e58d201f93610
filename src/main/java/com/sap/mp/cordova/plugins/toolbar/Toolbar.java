/*
 * Adds an action-bar menu to a Cordova web app, with fixed refresh, home and help entries plus
 * items registered from JavaScript, and lets a double tap on the page show or hide the bar.
 * initialize wraps the web view in a touch-intercepting layout so a GestureDetector sees every
 * touch and calls onDoubleTap. execute stores custom items in menuList and asks the activity to
 * rebuild its menu; the host then delivers onCreateOptionsMenu and onOptionsItemSelected through
 * onMessage, which rebuilds the menu from menuList and routes a selection to a built-in action or
 * to the item's own callback. Visibility changes and selections are also reported to the single
 * observer callback set by setObserver. onReset drops items and observer and recomputes the home
 * URL and FioriClient detection, which live in static fields shared by all instances.
 */
package com.sap.mp.cordova.plugins.toolbar;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.sap.mp.cordova.plugins.authProxy.AuthProxy;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Toolbar extends SMPBasePlugin implements GestureDetector.OnDoubleTapListener {
    /**
     * Menu item ids: built-ins use fixed values, and custom item i gets CUSTOM_START + i, so a
     * selection recovers the list index by subtraction.
     */
    private final static int REFRESH = 1, HOME = 3, HELP = 4, NO_BRIDGE = 5, CUSTOM_START = 5;
    /**
     * Sent to the observer as the second element of an itemClick event for built-in entries;
     * custom entries report their own id instead.
     */
    private final static String OBSERVER_MENUITEM_REFRESH = "Refresh", OBSERVER_MENUITEM_HOME = "Home", OBSERVER_MENUITEM_HELP = "Help", OBSERVER_MENUITEM_NO_BRIDGE = "NoBridge";
    private static String LOGGER_TAG = "SMP_TOOLBAR";
    private List<MenuOptions> menuList;
    /**
     * Replaced by setObserver and cleared by onReset; volatile makes a new value visible to
     * whichever thread reports the next event.
     */
    private volatile CallbackContext observer;
    private GestureDetector detector;
    private static String homeUrl = null;
    private static boolean isFioriClient = false;
    /**
     * True when the page that last started shares its host with homeUrl, which keeps the NoBridge
     * entry out of the menu.
     */
    private static boolean skipNoBridgeBtn = false;
    static ClientLogger clientLogger = null;
    /**
     * Gates only double-tap toggling; the show action ignores it.
     */
    private boolean _enabled = true;


    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        clientLogger = super.getLogger(LOGGER_TAG);
        menuList = new LinkedList<MenuOptions>();
        // SimpleOnGestureListener supplies no-op handlers for other gestures, so only the
        // double-tap callbacks below reach this plugin.
        detector = new GestureDetector(this.webView.getContext(),new GestureDetector.SimpleOnGestureListener());
        detector.setOnDoubleTapListener(this);
        // View hierarchy changes must run on the UI thread; the bar starts hidden and appears only
        // on a double tap or the show action.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                replaceRootView();
                final ActionBar bar = cordova.getActivity().getActionBar();
                if (bar != null) {
                    bar.hide();
                }
            }
        });
    }

    private void replaceRootView() {
        // Returning false lets every touch continue to the web view while still feeding the
        // detector, so scrolling and links keep working.
        final LinearLayout root = new LinearLayout(cordova.getActivity()) {
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                detector.onTouchEvent(ev);
                return false;
            }
        };
        View appView = webView.getView();
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
        root.setLayoutParams(layoutParams);
        // A view can have only one parent, so the web view is detached from its current container
        // first; addView would otherwise throw IllegalStateException.
        ViewParent parentView = appView.getParent();
        if ((parentView != null) && (parentView != root)) {
            ViewGroup parentViewGroup = (ViewGroup)parentView;
            parentViewGroup.removeView(appView);
        }
        root.addView(appView);
        cordova.getActivity().setContentView(root);
    }

    /**
     * Runs when Cordova resets plugins, such as on a new top-level page load, so items registered
     * by the previous page disappear from the rebuilt menu.
     */
    public void onReset() {
        menuList.clear();
        cordova.getActivity().invalidateOptionsMenu();
        observer = null;
        skipNoBridgeBtn = false;
        CordovaPlugin fioriClientPlugin = webView.getPluginManager().getPlugin("FioriClient");
        isFioriClient = (fioriClientPlugin != null);
        homeUrl = getHomeUrl();
    }

    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean success = false;
        // Without an id the label doubles as the id reported to the observer; an absent icon means
        // no icon, and showAsAction 0 equals MenuItem.SHOW_AS_ACTION_NEVER.
        if (action.equals("add")) {
            JSONObject options = args.getJSONObject(0);
            String label = options.optString("label", "");
            String id = options.optString("id", label);
            String icon = options.optString("icon", null);
            int showAsAction = options.optInt("showAsAction", 0);
            // The callback is kept, not answered, so each later selection can send a kept result;
            // list order sets position and id, e.g. the third item added gets 5 + 2 = 7.
            menuList.add(new MenuOptions(id, label, icon, showAsAction, callbackContext));
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    cordova.getActivity().invalidateOptionsMenu();
                }
            });
            success = true;
        } else if (action.equals("clear")) {
            menuList.clear();
            final ActionBar bar = cordova.getActivity().getActionBar();
            if (bar != null) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        cordova.getActivity().invalidateOptionsMenu();
                        bar.hide();
                    }
                });
            }
            callbackContext.success();
            success = true;
        } else if (action.equals("show")) {
            final ActionBar bar = cordova.getActivity().getActionBar();
            if (bar != null) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        bar.show();
                    }
                });
            }
            success = true;
        } else if (action.equals("setEnabled")) {
            // Passing true again does not show the bar; it only lets double taps toggle it once
            // more.
            _enabled = args.getBoolean(0);
            if (!_enabled) {
                final ActionBar bar = cordova.getActivity().getActionBar();
                if (bar != null) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            bar.hide();
                        }
                    });
                }
            }
            success = true;
        } else if (action.equals("setObserver")) {
            // Replaces any earlier observer, so only the most recent caller receives events.
            observer = callbackContext;
            success = true;
        }
        // Returning false for an unknown action makes Cordova report it as an invalid action.
        return success;
    }

    /*
     * Handles page start, options menu creation and options menu selection events.
     */
    @Override
    public Object onMessage(String eventId, Object data){
         if (eventId.equals("onPageStarted")) {
             // Recomputed on each page start: true when the host matches homeUrl's host, and also
             // when either host cannot be read.
             skipNoBridgeBtn = compareUrls(homeUrl, data.toString());

         } else if (eventId.equals("onCreateOptionsMenu")) {
            // Clearing first matters because this event arrives again after each
            // invalidateOptionsMenu; without it items would pile up. A non-null return claims the
            // event.
            Menu menu = (Menu) data;
            menu.clear();
            buildMenu(menu);
            return new Object();
        } else if (eventId.equals("onOptionsItemSelected")) {
            String menuID = null;
            MenuItem item = (MenuItem) data;
            switch (item.getItemId()) {
                case REFRESH:
                    menuID = OBSERVER_MENUITEM_REFRESH;
                    // if we're on the cannot reach host or certificate error page, reload the original Url
                    if (webView.getUrl().contains("CannotReachHost.html") || webView.getUrl().contains("CertificateErrorPage.html")) {
                        // The URL that failed to load is read from default shared preferences, so
                        // the reload retries it rather than the error page.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                        String failingUrl = prefs.getString("failingUrl",null);
                        if (failingUrl != null) {
                            // if we are forcing https then we need to go back to http
                            if (failingUrl.toLowerCase(Locale.getDefault()).startsWith("https") && AuthProxy.isRedirectingRequests()) {
                                // Only the first five characters are replaced, e.g. a value
                                // beginning "HTTPS" becomes "http" followed by the unchanged
                                // remainder.
                                failingUrl = "http" + failingUrl.substring("https".length());
                            }
                            loadUrlLater(failingUrl);
                        }
                    } else {
                        clientLogger.logDebug("Toolbar calling refreshSession before refreshing.");
                        // The same reload function is both success and error callback, so the page
                        // reloads whether or not the session refresh succeeds; pages without
                        // sap.Logon reload at once.
                        webView.sendJavascript("var reloadPage = function(){\nwindow.location.reload(true);\n}\n" +
                                "if (window.sap && sap.Logon) {\n" +
                                "sap.Logon.refreshSession(reloadPage, reloadPage);\n" +
                                "} else {\n" +
                                "reloadPage();\n" +
                                "}");
                    }
                    break;
                case HOME:
                    menuID = OBSERVER_MENUITEM_HOME;
                    // config.xml is parsed on every press and its launch URL is loaded, not the
                    // homeUrl field.
                    ConfigXmlParser parser = new ConfigXmlParser();
                    parser.parse(cordova.getActivity());
                    String launchUrl = parser.getLaunchUrl();
                    clientLogger.logDebug("Toolbar loading " + launchUrl);
                    loadUrlLater(launchUrl);
                    break;
                case HELP:
                    menuID = OBSERVER_MENUITEM_HELP;
                    // Read from Cordova's config preferences and opened with ACTION_VIEW in
                    // whatever app handles it; an empty value counts as missing.
                    String url = preferences.getString("helpUrl", null);
                    if (url != null && url.length() > 0) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            cordova.getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            clientLogger.logError("Unable to launch help URL");
                        }
                    }
                    else {
                        clientLogger.logError("No helpUrl preference found");
                    }
                    break;
                default:
                    // Example: with two custom items, id 6 gives offset 1 and the second item's
                    // callback fires; the callback stays open for further clicks.
                    int offset = item.getItemId() - CUSTOM_START;
                    if (offset >= 0 && offset < menuList.size()) { //custom item selected
                        MenuOptions options = menuList.get(offset);
                        menuID = options.id;
                        PluginResult result = new PluginResult(PluginResult.Status.OK);
                        result.setKeepCallback(true);
                        options.callbackContext.sendPluginResult(result);
                    }
                    else if (menuList.size() == 0){ // NoBridge menu item clicked
                        menuID = OBSERVER_MENUITEM_NO_BRIDGE;
    
                        String currentUrl = webView.getUrl();
                        Uri homeUri = Uri.parse(homeUrl);
                        Uri currentUri = Uri.parse(currentUrl);
    
                        // Either host can be null, which String.format then writes as the text
                        // null.
                        final String homeUrlHost = (homeUri != null) ? homeUri.getHost() : null;
                        final String currentUrlHost = (currentUri != null) ? currentUri.getHost() : null;
    
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run()
                            {
                                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(cordova.getActivity());
                                String alertMsg = cordova.getActivity().getString(R.string.nobridge_alert_msg);
                                // The message's placeholders receive the current host first and
                                // the home host second.
                                dlgAlert.setMessage(String.format(alertMsg, currentUrlHost, homeUrlHost));
                                dlgAlert.setTitle(cordova.getActivity().getString(R.string.nobridge_alert_title));
                                dlgAlert.setPositiveButton(cordova.getActivity().getString(R.string.nobridge_alert_infoBtn),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    Uri uri = Uri.parse("https://help.sap.com/viewer/e2ed9b4f3edb4391a7a89b1af84d9606/3.0.15/en-US/5a510f7f7a8b4b73b9176d1609afc529.html");
                                                    intent.setData(uri);
                                                    cordova.getActivity().startActivity(intent);
                                                } catch (ActivityNotFoundException ex) {
                                                    clientLogger.logError("Unable to launch NoBridge documentation URL");
                                                }
                                            }
                                        });
                                // A null listener makes the close button just dismiss the dialog.
                                dlgAlert.setNegativeButton(cordova.getActivity().getString(R.string.nobridge_alert_closeBtn),null);
                                dlgAlert.setCancelable(true);
                                dlgAlert.create().show();
                            }
                        });
                    }
                    break;
            }
			
            // Built-in entries and matched custom items report itemClick; an unmatched id while
            // custom items exist reports nothing.
            if (menuID != null) {
                invokeObserver("itemClick", menuID);
            }
            return new Object();
        }
        //not my target event, return null so other plugins get a chance
        return null;
    }

    /**
     * Loading a URL recreates the plugins, which the host is still iterating while it hands them
     * the menu event, so the load waits until that is over.
     */
    private void loadUrlLater(final String url) {
        // post queues the load behind the current event dispatch on the view's thread.
        webView.getView().post(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * The homeUrlkey preference names a shared-preferences key holding the home URL; if either is
     * absent the configured start URL is used.
     */
    private String getHomeUrl() {
        String homeUrl = null;
        String sharedPrefsKey = preferences.getString("homeUrlkey", null);
        if (sharedPrefsKey != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            homeUrl = prefs.getString(sharedPrefsKey, null);
        }
        if (homeUrl == null) {
            homeUrl = Config.getStartUrl();
        }
        return homeUrl;
    }

    /**
     * Example: hosts "Host" and "HOST" match because the comparison ignores case; a URL with no
     * host counts as a match, so it hides the NoBridge entry.
     */
    private boolean compareUrls(String url1, String url2) {
        Uri firstUri = Uri.parse(url1);
        Uri secondUri = Uri.parse(url2);
        String firstUriHost = (firstUri != null) ? firstUri.getHost() : null;
        String secondUriHost = (secondUri != null) ? secondUri.getHost() : null;

        // check if hosts match
        if (firstUri != null && secondUri != null && firstUriHost != null && secondUriHost != null) {
            return (firstUriHost.compareToIgnoreCase(secondUriHost) == 0);
        } else {
            return true;
        }
    }

    private void buildMenu(Menu menu) {
        // Refresh and home always sit on the bar, while help stays in the overflow.
        MenuItem item = menu.add(android.view.Menu.NONE, REFRESH, 0, cordova.getActivity().getString(R.string.toolbar_refresh));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        setMenuItemIcon(item, "ic_menu_refresh");
        item = menu.add(android.view.Menu.NONE, HOME, 0, cordova.getActivity().getString(R.string.toolbar_home));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        setMenuItemIcon(item, "ic_menu_home");

        MenuItem helpItem = menu.add(android.view.Menu.NONE, HELP, 0, cordova.getActivity().getString(R.string.toolbar_help));
        helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // NoBridge appears only before any custom item is added, inside FioriClient, and when the
        // current page's host differs from the home host.
        if(menuList.size() == 0 && isFioriClient && !skipNoBridgeBtn) { // no custom options added yet and we're on FioriClient
            MenuItem noBridgeItem = menu.add(android.view.Menu.NONE, NO_BRIDGE, 0, cordova.getActivity().getString(R.string.toolbar_nobridge));
            noBridgeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        for (int i = 0; i < menuList.size(); i++) {
            MenuOptions options = menuList.get(i);
            item = menu.add(android.view.Menu.NONE, CUSTOM_START + i, 0, options.label);
            setMenuItemIcon(item, options.icon);
            item.setShowAsAction(options.showAsAction);
        }
    }

    /**
     * Looks the drawable up by name in the app's package; getIdentifier returns 0 when no such
     * drawable exists.
     */
    private void setMenuItemIcon(MenuItem item, String name) {
        if (name != null && name.length() > 0) {
            Resources activityRes = cordova.getActivity().getResources();
            int id = activityRes.getIdentifier(name, "drawable", cordova.getActivity().getPackageName());
            item.setIcon(id);
        }
    }




    /**
     * Shows a hidden bar or hides a shown one and reports the new state to the observer; returning
     * false leaves the event unconsumed.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (_enabled) {
            ActionBar bar = cordova.getActivity().getActionBar();
            if (bar != null) {
                if (bar.isShowing()) {
                    bar.hide();
                    reportShowHideEvent(false);
                } else {
                    bar.show();
                    reportShowHideEvent(true);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    private void reportShowHideEvent(boolean show) {
        invokeObserver(show ? "show" : "hide", null);
    }

    /**
     * The observer receives [state] or [state, menuID]; keepCallback lets the same JavaScript
     * callback receive later events, and events are dropped while no observer is set.
     */
    private void invokeObserver(String state, String menuID) {
        if (observer != null) {
            JSONArray args = new JSONArray();
            args.put(state);
            if (menuID != null) {
                args.put(menuID);
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, args);
            result.setKeepCallback(true);
            observer.sendPluginResult(result);
        }
    }

    /**
     * One custom item registered through add, kept in menuList in insertion order.
     */
    private class MenuOptions {
        private String id;
        private String label;
        private String icon;
        private int showAsAction;
        private CallbackContext callbackContext;

        public MenuOptions(String id, String label, String icon, int showAsAction,
                CallbackContext callbackContext) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.showAsAction = showAsAction;
            this.callbackContext = callbackContext;
        }
    }
}
