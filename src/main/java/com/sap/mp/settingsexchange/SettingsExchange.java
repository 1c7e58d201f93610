package com.sap.mp.settingsexchange;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsExchange extends SMPBasePlugin {
    private static final int MAX_TOAST_TIMES = 3;
    private static JSONObject moduleList = null;
    static String LOGGER_TAG = "SMP_SETTINGS";
    public static ClientLogger clientLogger = null;
    private static String m_FioriURL = null;
    private static String m_fioriURLScheme = null;
    private static String m_fioriURLHost = null;
    private static int m_fioriURLPort;
    private static CordovaActivity cordovaActivity = null;
    private static HashMap mandatoryPlugins = null;
    private static ArrayList<String> whiteListUris = null;
    private static boolean isAllUrlAllowed = false;
    private static boolean isFioriClient = false;
    private static final Object lockWhitelistUris = new Object();
    private static JSONArray connectionInformation = null;
    private static SharedPreferences sharedPrefs = null;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        clientLogger = super.getLogger(LOGGER_TAG);
        cordovaActivity = ((CordovaActivity) cordova.getActivity());
        CordovaPlugin plugin = this.webView.getPluginManager().getPlugin("FioriClient");
        isFioriClient = (plugin != null);
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean retVal = false;
        if (action.equalsIgnoreCase("invalidateModuleList")) {
            invalidateModuleList(args, callbackContext);
            retVal = true;
        }
        else {
            if (action.equalsIgnoreCase("setFioriURL")) {
                setFioriURL(args, callbackContext);
            }
            else if (action.equalsIgnoreCase("setWhiteList")) {
                setWhiteList(args, callbackContext);
            }
            else if (action.equalsIgnoreCase("getScreenSize")) {
                getScreenSize(callbackContext);
            }
            else if (action.equalsIgnoreCase("getConnectionInfo")) {
                getConnectionInfo(args, callbackContext);
            }
            else if (action.equalsIgnoreCase("setConnectionInfo")) {
                setConnectionInfo(args, callbackContext);
            }
            retVal = super.execute(action, args, callbackContext);
        }
        return retVal;
    }

    /** The getConnectionInfo retrieves the connection information.
     * param args The params passed from the JavaScript are passed into the method as an input array
     * @param callbackContext The callback is used to return the result or error string to the JavaScript
     * @return void
     * @exception JSONException if the parsing of the input JSONArray result in an exception, the method will return an error in the callback
     */
    public void getConnectionInfo(JSONArray args, final CallbackContext callbackContext) {
        if (connectionInformation != null) {
            try {
                callbackContext.success(connectionInformation.getJSONObject(0));
            } catch (JSONException ex) {
                callbackContext.error(ex.toString());
            }
        } else {
            callbackContext.error("{}");
        }
    }

    /** The setConnectionInfo sets the connection information.  This information is returned by a later getConnectionInfo
     * param args The params passed from the JavaScript are passed into the method as an input array
     * @param callbackContext The callback is used to return the result or error string to the JavaScript
     * @return void
     */
    public void setConnectionInfo(JSONArray args, final CallbackContext callbackContext) {
        connectionInformation = args;
        callbackContext.success();
    }

    /** The getScreenSize determines what the current screen size is
     * @param callbackcontext The callback context is used to return the result or error string to the JavaScript
     * @return void
     */
    public void getScreenSize(CallbackContext callbackcontext) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float xval = metrics.widthPixels / metrics.xdpi;
        float yval = metrics.heightPixels / metrics.ydpi;
        //the diagonal that tells us how big the screen is
        double diagonalval = Math.sqrt(Math.pow(xval, 2) + Math.pow(yval, 2));
        callbackcontext.success(Double.toString(Math.ceil(diagonalval)));
    }
    /** The compareUrls converts the URls into the base URL and compares the base urls to see if they match
     * @param url1 The first url to check
     * @param url2 The second url to check
     * @return true if the base urls match and false otherwise
     */
    public static boolean compareUrls(String url1, String url2) {
        String regexpression = "^([a-zA-Z])+://(.+)";
        if (!url1.matches(regexpression)) {
            url1 = "http://" + url1;
        }
        if (!url2.matches(regexpression)) {
            url2 = "http://" + url2;
        }
        // check if there is a schme for the given URl and if not add it
        // for parsing ifno
        Uri uri1 = Uri.parse(url1);
        Uri uri2 = Uri.parse(url2);
        String host1 = (uri1 != null) ? uri1.getHost() : null;
        String host2 = (uri2 != null) ? uri2.getHost() : null;
        if ((uri1 != null) && (uri2 != null)) {
            if ((host1 != null && host2 != null) && (0 != host1.compareToIgnoreCase(host2))) {
// only if both hosts are known and differ return false
                return false;
            } else {
                return true;
            }
        }
        else
        {
            return true;
        }

    }
    public Object onMessage(String id, Object data) {
        if (id.equals("smp-reset-data")) {
// when a new logon happens we need to get rid of old data
            synchronized (lockWhitelistUris) {
                isAllUrlAllowed = false;
                if (whiteListUris != null) {
                    whiteListUris.clear();
                }
            }
        }
        else if (id.equals("onPageFinished")) {
            boolean isNoBridge = checkForNoBridge(this.webView.getUrl(), "");
            if (isNoBridge && isFioriClient)
            {
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                int toast_times = sharedPrefs.getInt("toastTimes", 0);
                if(toast_times < MAX_TOAST_TIMES)
                {
                    Toast toast = Toast.makeText(getActivity(), cordova.getActivity().getString(R.string.toastMsg), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 100);
                    toast.show();
                    toast_times++;
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("toastTimes",toast_times);
                    editor.apply();
                }
            }
        }
        return super.onMessage(id, data);
    }


    /** The setWhiteList adds a url to the white list for the application; "*" allows every url
     * @param args The params passed from the JavaScript are passed into the method as an input array
     * @param callbackcontext The callback context is used to return the result or error string to the JavaScript
     * @return void
     */
    public void setWhiteList(JSONArray args, CallbackContext callbackcontext) {
        synchronized (lockWhitelistUris) {
            String url = null;
            try {
                url = args.getString(0);
            } catch (JSONException e1) {
                callbackcontext.error("White list enforcment failed with exception");
            }
            if (whiteListUris == null) {
                whiteListUris = new ArrayList<String>();
            }
            callbackcontext.success();
            if (url != null) {
                if (url.equalsIgnoreCase("*")) {
                    isAllUrlAllowed = true;
                } else {
// add this to white listed url for no bridge then
                    whiteListUris.add(url);
                }
            }
        }
    }

    /** The setFioriURL sets the FioriURl for the application
     * @param args The params passed from the JavaScript are passed into the method as an input array
     * @param callbackContext The callback context passed from the JavaScript; it is not used
     * @return void
     */
    public void setFioriURL(JSONArray args, CallbackContext callbackContext) {
        try {
// we want to write the property to this SMP plugin
            String url = args.getString(0);
            m_FioriURL = url;
            /*
                Get the host and scheme of these urls
             */
            Uri fioriUri = Uri.parse(url);
            m_fioriURLScheme = (fioriUri != null) ? fioriUri.getScheme() : null;
            m_fioriURLHost = (fioriUri != null) ? fioriUri.getHost() : null;
            int fioriUriPort = (fioriUri != null) ? fioriUri.getPort() : -1;
            if ((fioriUriPort == -1) && (m_fioriURLScheme != null)) {
                if (m_fioriURLScheme.compareToIgnoreCase("http") == 0) {
                    m_fioriURLPort = 80;
                } else if (m_fioriURLScheme.compareToIgnoreCase("https") == 0) {
                    m_fioriURLPort = 443;
                }
            } else {
                m_fioriURLPort = fioriUriPort;
            }
        } catch (JSONException e1) {
            // an invalid parameter is only logged
            clientLogger.logDebug("Invalid paramenter in seFioriURL");
        }
    }

    public static String getFioriURL() {
        return m_FioriURL;

    }

    public static String getFiroriURLScheme() {
        return m_fioriURLScheme;
    }

    public static String getFioriURLHost() {
        return m_fioriURLHost;
    }

    public static int getFioriURLPort() {
        return m_fioriURLPort;

    }

    public static CordovaActivity getActivity() {
        return cordovaActivity;

    }
    /** Returns a list of mantadory plugins used by the white list logic.  These plugins have been grouped together
     * @return HashMap a hashmap of plugins by plugin name
     */
    public static HashMap getMandatoryPlugin() {
        if (mandatoryPlugins == null) {
            mandatoryPlugins = new HashMap();
            mandatoryPlugins.put("Logging", "Logging");
            mandatoryPlugins.put("toolbar", "toolbar");
            mandatoryPlugins.put("CoreAndroid", "CoreAndroid");
            mandatoryPlugins.put("Whitelist", "Whitelist");
            mandatoryPlugins.put("Device", "Device");
            mandatoryPlugins.put("File", "File");
        }
        return mandatoryPlugins;
    }

    // look for dots and replace them with \. and look for *. and replace it with an optional ([^.]*\.)
    /** The compareUrlWithRegEx converts the host name and converts it into a white list regex to ensure whitelist is honored
     * @param url The url to be verified against the regEx
     * @param regEx The regEx used in matching
     * @return true if there is a match and false if not
     */
    public static boolean compareUrlWithRegEx(String url, String regEx) {
// we will do it only for the host
        Uri urlForm = Uri.parse(url);
// Replace *. with an optional single host label so that it matches any subdomain part
        String parsedRegEx = regEx.replaceAll("\\.", "\\\\.");
        String hostRegEx = parsedRegEx.replaceAll("\\*\\\\.", "([^\\\\.]*\\\\.)?");
// check the host
        String hostName = (urlForm != null) ? urlForm.getHost() : null;
        boolean found = false;
        int hostLength = (hostName != null) ? hostName.length() : 0;
// we want to match everything if hostName is null
        if (hostLength > 0) {
            Pattern p = Pattern.compile(hostRegEx, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(hostName);
            found = m.matches();
        } else {
            found = true;
// just say that it was found otherwise
        }
        return found;
    }

    /** The checkForWhitelist verifies whether whitelist has been honored which depends on isAllUrlAllowed and the white list set from the Javascript
     * @param currentUrl The url to check against the white list
     * @return true if matched for whitelist and false if not
     */
    private static boolean checkForWhitelist(String currentUrl) {
        boolean isUrlAllowed = false;
        if (isAllUrlAllowed == true) {
            isUrlAllowed = true;
        } else if (whiteListUris != null) {
// check the whitelist URL for the current url
            int len = whiteListUris.size();
            for (int i = 0; i < len; i++) {
                if (whiteListUris.get(i).equalsIgnoreCase(currentUrl)) {
// we have a hit so we return true
                    isUrlAllowed = true;
                    break;
                } else {
// try comparing the http and https and other schemes from the white list
                    if (compareUrls(currentUrl, whiteListUris.get(i)) || compareUrlWithRegEx(currentUrl, whiteListUris.get(i))) {
                        isUrlAllowed = true;
                        break;
                    }
                }
            }
        }
        return isUrlAllowed;
    }

    /** The checkForNoBridge matches the bridge requests given the url against the fiori url (sets when logon happened) and matches against whitelist
     * @param currentUrl The url  to check
     * @param featureName The feature name to verify from the JSON array
     * @return true if no bridge is indicated otherwise false if not
     */
    private static boolean checkForNoBridge(String currentUrl, String featureName) {
// remove bridge if it is not a file scheme or the current
// url does not match the whitelisted fioriurl
        boolean isUrlAllowed = false;
        if (currentUrl != null) {
            Uri localUri = Uri.parse(currentUrl);
            String localUriScheme = (localUri != null) ? localUri.getScheme() : null;
// a file scheme, an unknown scheme or an unset fiori url keeps the bridge
            if ((localUri == null) || (localUriScheme == null) || (0 == localUriScheme.compareToIgnoreCase("file")) || (getFioriURL() == null)) {
// include bridge all the time
                isUrlAllowed = true;
            } else {
// check for host by comparing
                if (compareUrls(currentUrl, getFioriURL()) == true) {
// we have a match and go ahead and include bridge
                    isUrlAllowed = true;
                } else {
// check if the current url exists in white listed url
                    if (featureName.equals("") == false) {
                        clientLogger.logError("plugin " + featureName + " is disabled by fioriURL security policy");
                    }
                    isUrlAllowed = checkForWhitelist(currentUrl);
                }
            }
        } else {
// include bridge here since currentUrl is null
            isUrlAllowed = true;
        }
        return (!isUrlAllowed);
    }

    /** The isFeatureEnabled determines if a given feature is enabled by checking that a feature is supported by checking against the mandatory plugin list and
     * the list sent from the Javascript frontend and checking no bridge policy to ensure neighter text fails
     * @param featureName The actionName name to verify from the feature list
     * @param currentUrl The url to check
     * @return true if the feature is enabled by all the logic and false if not
     */
    public static boolean isFeatureEnabled(String featureName, String currentUrl) {
        boolean retval = false;
        boolean isurlAllowed = false;
        synchronized (lockWhitelistUris) {
            // if this is not mandatory then check and report false
            if (getMandatoryPlugin().containsKey(featureName) != true) {
                isurlAllowed = (!checkForNoBridge(currentUrl, featureName));
            } else {
// return true all the time
                isurlAllowed = true;
            }
            try {
                if (getMandatoryPlugin().containsKey(featureName)) {
                    retval = true;
                } else if (moduleList == null) {
// return true all the time if the list is not initialized yet
                    retval = true;
                } else {
                    if (moduleList.get(featureName) != null) {
                        retval = false;
                    } else {
                        retval = true;
                    }
                }
            } catch (JSONException e) {
                retval = true;
            }
            if (retval) {
                clientLogger.logDebug("For plugin [" + featureName + "] The feature is enabled");
            } else {
                clientLogger.logDebug("For plugin [" + featureName + "] The feature is disabled");
            }
            if (isurlAllowed) {
                clientLogger.logDebug("For plugin [" + featureName + "] The Url is enabled");
            } else {
                clientLogger.logDebug("For plugin [" + featureName + "] The Url is disabled");
            }
            return retval && isurlAllowed;
        }
    }

    /** The invalidateModuleList enforces the feature vector and removes any unauthorised features defined in the parameter passed from the Javascript frontend
     * @param args The params passed from the JavaScript are passed into the method as an input array
     * @param callbackContext The callback is used to return the result or error string to the JavaScript
     * @return void
     * @exception JSONException if the parsing of the input JSONArray result in an exception, the method will return an error in the callback
     */
    public void invalidateModuleList(JSONArray args, CallbackContext callbackContext) {
        try {
            String jsonString = args.getString(0);
            moduleList = new JSONObject(jsonString);
            if (moduleList != null) {
                Iterator<?> keys = moduleList.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONArray obj = moduleList.getJSONArray(key);
                    int size = obj.length();
                    String undefineString = "";
                    for (int i = 0; i < size; i++) {
                        String[] nameList = ((String) obj.get(i)).split(",");
                        int namelen = nameList.length;
                        for (int j = 0; j < namelen; j++) {
                            undefineString = nameList[j] + "=null;" + undefineString;
                        }
                    }
                    this.webView.sendJavascript(undefineString);
                }
            }
            callbackContext.success("Feature vector enforcement completed");
        } catch (JSONException e1) {
            callbackContext.error("Feature vector enforcment failed with exception");
        }
    }
}
