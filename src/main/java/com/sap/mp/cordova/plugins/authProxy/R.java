package com.sap.mp.cordova.plugins.authProxy;

/**
 * Resource ids of the Android string resources used by this plugin.
 */
public final class R 
{
	public static final class string
	{
		public final static int authentication_required = 0x7f0d0006;
		public final static int basic_auth_message = 0x7f0d0007;
		public final static int cancel = 0x7f0d0023;
		public final static int log_in = 0x7f0d004d;
		public final static int password = 0x7f0d007f;
		public final static int username = 0x7f0d0103;
	}

}
