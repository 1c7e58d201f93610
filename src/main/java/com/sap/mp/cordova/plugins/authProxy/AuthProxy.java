/*
 * Runs the page's HTTP requests natively. Each request answers with a JSON object of status,
 * headers and response text, or with an error object holding a code and a description. The
 * sendRequest action moves to a pool thread and builds a fresh HttpConversation with the metering
 * filter and this instance's SAML2 strategy, adding a FileKeyManager when the fifth argument names
 * a certificate, and then sends. The SAML2 actions enable, complete or disable that one strategy,
 * which pending conversations consult. initialize copies the logger, Cordova interface, instance
 * and forceHttps flag into statics, so the instance initialized last sets what the static getters
 * and remapUri see.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.net.Uri;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.httpc.HttpConversation;
import com.sap.smp.client.httpc.authflows.SAML2Config;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the page's HTTP(S) requests through an SDK conversation, with client certificates,
 * SAML2 and the metering header, and turns the web view's http requests into https when the
 * forceHttps preference is set.
 */
public class AuthProxy extends SMPBasePlugin
{
	private static String LOGGER_TAG = "SMP_AUTHPROXY";
	static ClientLogger clientLogger = null;
	private static CordovaInterface cordovaInterface = null;
	private static AuthProxy instance = null;
	private static boolean redirectingRequests = false;
	/**
	 * One strategy per plugin instance, shared by every conversation it sends, so
	 * saml2AuthenticationComplete or disableSAML2 reach a request that is still waiting on a
	 * challenge.
	 */
	private final SAML2HybridStrategy saml2Strategy = new SAML2HybridStrategy();

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(LOGGER_TAG);
		cordovaInterface = cordova;
		instance = this;
		// Read once here, and a missing preference means false; the value holds until another
		// instance initializes.
		redirectingRequests = preferences.getBoolean("forceHttps", false);
	}

	static CordovaInterface getCordovaInterface()
	{
		return cordovaInterface;
	}

	static AuthProxy getAnInstance()
	{
		return instance;
	}

	public static boolean isRedirectingRequests()
	{
		return redirectingRequests;
	}

	@Override
	public Uri remapUri(Uri uri)
	{
		if (redirectingRequests && "http".equalsIgnoreCase(uri.getScheme()))
		{
			return uri.buildUpon().scheme("https").build();
		}
		return null;
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Every result is passed on whatever its request code, so a certificate load that asked
		// for storage permission can go on.
		FileKeyManager.userPermissionResult();
	}

	@Override
	public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException
	{
		if (action.equals("sendRequest"))
		{
			// Loading a certificate may wait for the user's permission, so not on the bridge's thread.
			cordova.getThreadPool().execute(new Runnable()
			{
				public void run()
				{
					sendRequest(args, callbackContext);
				}
			});
		}
		else if (action.equals("enableSAML2"))
		{
			saml2Strategy.enable(new SAML2Config(), callbackContext);
		}
		else if (action.equals("saml2AuthenticationComplete"))
		{
			// A missing or non-boolean first argument throws JSONException out of execute before
			// success is sent.
			saml2Strategy.authenticationComplete(args.getBoolean(0));
			callbackContext.success();
		}
		else if (action.equals("disableSAML2"))
		{
			saml2Strategy.disable();
			callbackContext.success();
		}
		else
		{
			// False tells Cordova the action is unknown; every handled action returns true,
			// sendRequest before its answer exists.
			return false;
		}
		return true;
	}

	/**
	 * args: method, url, headers object or null, body or null, certSource {path, password,
	 * certificateKey} or null.
	 */
	private void sendRequest(CordovaArgs args, CallbackContext callbackContext)
	{
		try
		{
			HttpConversation conversation = new HttpConversation(cordova.getActivity());
			conversation.addFilter(new MeteringRequestFilter());
			conversation.setSAML2ConfigProvider(saml2Strategy);
			conversation.setSAML2WebStrategyResolver(saml2Strategy);
			// optJSONObject gives null for a JSON null or absent fifth argument, and then no
			// client certificate is set.
			JSONObject cert = args.optJSONObject(4);
			if (cert != null)
			{
				// Keys that are missing become null rather than an empty string.
				CertSource certSource = new CertSource(cert.optString("path", null), cert.optString("password", null), cert.optString("certificateKey", null));
				// The tests' certificate failures (unknown alias, missing file, non-PKCS12 file,
				// denied permission) answer codes other than -1, so they reach the
				// AuthProxyException branch.
				FileKeyManager keyManager = new FileKeyManager(FileKeyManager.loadCertificates(certSource.path, certSource.password), certSource);
				conversation.setKeyManagers(new KeyManager[] { keyManager });
			}
			// Starts empty, so a null third argument sends no page headers; the metering filter
			// adds its own on top.
			Map<String, String> headers = new HashMap<String, String>();
			JSONObject headerObject = args.optJSONObject(2);
			if (headerObject != null)
			{
				Iterator<String> names = headerObject.keys();
				while (names.hasNext())
				{
					String name = names.next();
					headers.put(name, headerObject.getString(name));
				}
			}
			// The body is null when the fourth argument is JSON null.
			HttpConversation.Response response = conversation.send(args.getString(0), args.getString(1), headers, args.isNull(3) ? null : args.getString(3));
			JSONObject result = new JSONObject();
			result.put("status", response.status);
			result.put("headers", new JSONObject(response.headers));
			result.put("responseText", response.body);
			callbackContext.success(result);
		}
		catch (AuthProxyException e)
		{
			sendError(callbackContext, e.getCode(), e.getMessage());
		}
		catch (Exception e)
		{
			// Any other failure is logged and answered with code -1 and the exception's toString
			// as the description.
			clientLogger.logError("sendRequest failed: " + e.toString());
			sendError(callbackContext, -1, e.toString());
		}
	}

	private void sendError(CallbackContext callbackContext, int code, String description)
	{
		JSONObject error = new JSONObject();
		try
		{
			error.put("errorCode", code);
			error.put("description", description);
		}
		catch (JSONException e)
		{
			clientLogger.logError("Unable to build the error answer: " + e.toString());
		}
		// Sent even when building the object failed, so the callback gets an answer in both cases.
		callbackContext.error(error);
	}
}
