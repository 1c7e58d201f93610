package com.sap.mp.cordova.plugins.authProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * KeyManager for adding in the new certificate which is imported at runtime
 * wraps and replaces the default KeyManager with custom implementations
 */
final class FileKeyManager implements X509KeyManager
{
	// Object to lock while waiting for user permission
	static final Object _fileKeyManagerLock = new Object();
	
	// True if the user has responded to the permission prompt.
	static volatile boolean _notified = false;
	
	/**
	 * Wrapped default manager; it supplies chains, keys and fallback aliases, while _certSource
	 * only picks a fixed alias.
	 */
	private X509KeyManager _keyManager;
	private CertSource _certSource;

	/**
	 * Create file KeyManager
	 * 
	 * @param keyManager Default {@link X509KeyManager}
	 * @param certSource the digital certificate
	 * 
	 * @see CertSource
	 */
	FileKeyManager(X509KeyManager keyManager, CertSource certSource) throws AuthProxyException
	{
		_keyManager = keyManager;
		_certSource = certSource;
		
		// A configured alias must already have a private key in the wrapped manager, so a missing
		// key fails here with -104 instead of at handshake. A null alias skips the check.
		String alias = CertSource.getCertAlias(_certSource);
		if (alias != null)
		{
			PrivateKey key = getPrivateKey(alias);
			if (key == null)
			{
				AuthProxy.clientLogger.logWarning("Attempted to use certificate from keystore, but " + alias + " is not in the keystore.");
				throw new AuthProxyException(-104, String
					.format("Certificate key \"%s\" not found in the keystore.", alias));
			}
		}
	}

	/**
	 * Load certificates from filepath
	 * 
	 * @param filepath Filepath of the certificate file
	 * @param password Password of the certificate file
	 * @return key manager for the loaded certificates, or null if there is none
	 * @throws AuthProxyException
	 */
	static X509KeyManager loadCertificates(final String filepath, final String password) throws AuthProxyException
	{
		// Check to see that the app holds permissions to read files from the sdcard
		if (AuthProxy.getCordovaInterface().hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			AuthProxy.clientLogger.logDebug("Loading certificate from file with path: " +  filepath);
			// Separate streams so each finally block closes only the stream its own attempt
			// opened.
			FileInputStream oKeyStoreStream = null;
			FileInputStream oKeyStoreStreamSDcard = null;
			try
			{
				final KeyStore oKS = KeyStore.getInstance("PKCS12");
				// A null password becomes an empty array. The same array unlocks both the PKCS12
				// file and its key entries.
				final char[] pass = password != null ? password.toCharArray() : new char[0];
				try
				{
					// Only FileNotFoundException triggers the retry under "mnt/sdcard/"; format or
					// IO failures on the first path map straight to -106.
					oKeyStoreStream = new FileInputStream(new File(filepath));
					oKS.load(oKeyStoreStream, pass);
				}
				catch (final FileNotFoundException fnfE)
				{
					// could be because it wasn't found, or it was found but wasn't readable.
					String SDCardFilePath = "mnt/sdcard/" + filepath;
					AuthProxy.clientLogger.logDebug("Certificate not found, trying path: " +  SDCardFilePath);
					
					try
					{
						// Second attempt: missing file gives -105, unreadable content gives -106.
						oKeyStoreStreamSDcard = new FileInputStream(new File(SDCardFilePath));
						oKS.load(oKeyStoreStreamSDcard, pass);
					}
					catch (final FileNotFoundException fnfE2)
					{
						AuthProxy.clientLogger.logError("Attempted to use certificate from file, but file does not exist.");
						throw new AuthProxyException(-105, String.format("Certificate file does not exist: %s.", filepath), fnfE2);
					}
					catch (final CertificateException cE2)
					{
						AuthProxy.clientLogger.logError("Attempted to use certificate from file, but format of file is invalid.");
						throw new AuthProxyException(-106, "Incorrect certificate file format.", cE2);
					}
					catch (IOException ioE2)
					{
						AuthProxy.clientLogger.logError("Attempted to use certificate from file, but format of file is invalid.");
						throw new AuthProxyException(-106, "Incorrect certificate file format.", ioE2);
					}
					finally
					{
						if (oKeyStoreStreamSDcard != null) 
						{
							try
							{
								oKeyStoreStreamSDcard.close();
							}
							catch (final IOException ioE)
							{
								AuthProxy.clientLogger.logError("IOException while closing FileInputStream (SD card): " +  ioE.getLocalizedMessage());
							}
						}
					}
				}
				catch (final CertificateException cE)
				{
					AuthProxy.clientLogger.logError("Attempted to use certificate from file, but format of file is invalid.");
					throw new AuthProxyException(-106, "Incorrect certificate file format.", cE);
				}
				catch (final IOException ioE)
				{
					AuthProxy.clientLogger.logError("Attempted to use certificate from file, but format of file is invalid.");
					throw new AuthProxyException(-106, "Incorrect certificate file format.", ioE);
				}
				finally
				{
					if (oKeyStoreStream != null)
					{
						try
						{
							oKeyStoreStream.close();
						}
						catch (final IOException ioE)
						{
							AuthProxy.clientLogger.logError("IOException while closing FileInputStream: " +  ioE.getLocalizedMessage());
						}
					}
				}

				// Returns the first X509KeyManager the factory yields; if there is none, the
				// method returns null.
				final KeyManagerFactory oKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				oKMF.init(oKS, pass);
				for (KeyManager oKM : oKMF.getKeyManagers())
				{
					if (oKM instanceof X509KeyManager)
					{
						return (X509KeyManager) oKM;
					}
				}
			}
			catch (final GeneralSecurityException gsE)
			{
				AuthProxy.clientLogger.logError("GeneralSecurityException while loading certificates: " + gsE.toString());
				throw new AuthProxyException(-1, String
					.format("Unknown Error. Details : %s.", gsE.getLocalizedMessage()), gsE);
			}
		}
		else // Permission isn't granted, need to prompt the user
		{
			// Reset before prompting so a flag left over from an earlier response cannot end this
			// wait at once.
			_notified = false;
			AuthProxy.getCordovaInterface().requestPermission(AuthProxy.getAnInstance(), 0, android.Manifest.permission.READ_EXTERNAL_STORAGE);
			
			// Wait for the user to respond
			try
			{
				synchronized (_fileKeyManagerLock)
				{
					// Loops to survive spurious wakeups; only userPermissionResult sets the flag.
					while (!_notified)
					{
						_fileKeyManagerLock.wait();
					}
				}
			}
			catch (InterruptedException ex)
			{
				// On interrupt the wait ends early and the permission is checked as it stands.
				AuthProxy.clientLogger.logError("InteruptedException: " + ex.toString());
			}
			
			if (AuthProxy.getCordovaInterface().hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) // Permission granted
			{
				// Permission is now held, so the recursive call takes the loading branch and
				// cannot prompt again.
				return loadCertificates(filepath, password);
			}
			else	// Throw error indicating user does not permit reading from external storage.
			{
				throw new AuthProxyException(-122, 
						"Permission to read external storage was denied.");
			}
		}
		
		return null;
	}

	/**
	 * Notifies the FileKeyManager that the user has responded to the permission request, so loadCertificates 
	 * shouldn't be stuck in its wait loop
	 */
	static void userPermissionResult()
	{
		// Flag is set under the lock, so a caller that has not yet reached wait() sees it and
		// skips waiting.
		synchronized (_fileKeyManagerLock)
		{
			_notified = true;
			_fileKeyManagerLock.notifyAll();
		}
	}

	/**
	 * A configured alias always wins; the wrapped manager chooses only when none is set.
	 */
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
	{
		String sAlias = CertSource.getCertAlias(_certSource);

		if (sAlias == null)
		{
			sAlias = _keyManager.chooseClientAlias(keyType, issuers, socket);
		}

		return sAlias;
	}

	/**
	 * Client-only manager, so no server alias is ever offered.
	 */
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		// client side
		return null; 
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias)
	{
		return _keyManager.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		return _keyManager.getClientAliases(keyType, issuers);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		return null; // client side
	}

	@Override
	public PrivateKey getPrivateKey(String alias)
	{
		return _keyManager.getPrivateKey(alias);
	}
}
