/*
 * Acts as config provider, strategy resolver and web strategy for SAML2 authentication, routing
 * each SAML2 challenge to the JavaScript side through a kept Cordova callback. enable stores the
 * config and callback. While they are set, startSaml2Authentication sends a message of type saml2
 * and holds the library's completion callback until authenticationComplete reports the result.
 * disable clears both and fails any pending authentication.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.SAML2Config;
import com.sap.smp.client.httpc.authflows.SAML2ConfigProvider;
import com.sap.smp.client.httpc.authflows.WebCertificateRequestHandler;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2AuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategyResolver;
import com.sap.smp.client.httpc.events.IReceiveEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class SAML2HybridStrategy  implements SAML2ConfigProvider, SAML2WebStrategyResolver, SAML2WebStrategy
{
	private SAML2Config config;
	private CallbackContext callbackContext;
	private SAML2AuthenticationCompleteCallback authenticationCompleteCallback;
	
	public void enable(SAML2Config config, CallbackContext callbackContext)
	{
		this.config = config;
		this.callbackContext = callbackContext;
	}
		
	public void disable()
	{
		this.config = null;
		this.callbackContext = null;
		
		// Fails any authentication still waiting, so the library is not left pending after the
		// strategy is switched off.
		authenticationComplete(false);
	}
	
	public void authenticationComplete(boolean succeeded)
	{
		if(authenticationCompleteCallback != null)
		{
			authenticationCompleteCallback.onComplete(succeeded);
			// Cleared so that a completion is reported at most once.
			authenticationCompleteCallback = null;
		}
	}
	
	@Override
	public SAML2Config onSAML2Challenge(IReceiveEvent receiveEvent) 
	{
		return this.config;
	}

	@Override
	public SAML2WebStrategy resolve(String endpoint, String applicationID) 
	{
		return this;
	}

	@Override
	public void startSaml2Authentication(Context context, String endpoint, String applicationID, WebCertificateRequestHandler handler, SAML2AuthenticationCompleteCallback callback) 
	{
		if(callbackContext != null)
		{
			// A newer challenge replaces an earlier pending one, which is failed first.
			if(authenticationCompleteCallback != null)
				authenticationCompleteCallback.onComplete(false);
			
			JSONObject jsonObject = new JSONObject();
			try 
			{
				jsonObject.put("type", "saml2");
			} 
			catch (JSONException e) 
			{
				callback.onComplete(false);
				return;
			}

			authenticationCompleteCallback = callback;
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
			// Kept open so the same JavaScript callback can receive later results.
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		}
		else
		{
			// If enable has not been called, authentication fails at once.
			callback.onComplete(false);
		}
	}

}
