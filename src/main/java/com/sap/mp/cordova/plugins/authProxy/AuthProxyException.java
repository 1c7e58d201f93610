package com.sap.mp.cordova.plugins.authProxy;

/**
 * An AuthProxy failure with the error code that the plugin answers the page with.
 */
public class AuthProxyException extends Exception
{
	private final int code;

	public AuthProxyException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public AuthProxyException(int code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
