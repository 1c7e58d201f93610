package com.sap.smp.client.android.cdsprovider_res;

public final class R {

	public static final class drawable {
		public static final int ic_launcher=0x7f060009;
	}

	public static final class layout {
		public static final int activity_cds=0x7f090000;
	}

	public static final class string {
		public static final int cds_provider_name=0x7f0d0024;
		public static final int progress_msg_download_cert=0x7f0d00aa;
	}

	public static final class id {
		public static final int webView1=0x7f070084;
	}
}
