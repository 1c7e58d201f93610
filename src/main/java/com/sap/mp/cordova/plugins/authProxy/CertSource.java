package com.sap.mp.cordova.plugins.authProxy;

/**
 * The client certificate that a request names: its PKCS12 file, the file's password and the
 * alias of the key to use, or null to let the key manager choose.
 */
final class CertSource
{
	final String path;
	final String password;
	private final String certificateKey;

	CertSource(String path, String password, String certificateKey)
	{
		this.path = path;
		this.password = password;
		this.certificateKey = certificateKey;
	}

	static String getCertAlias(CertSource certSource)
	{
		return certSource != null ? certSource.certificateKey : null;
	}
}
