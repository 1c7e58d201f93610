package com.sap.smp.client.android.federation;

public final class R {
	public static final class string {
		public static final int jdeferred=0x7f0d004b;
		public static final int error_could_not_retrieve_certificate=0x7f0d0032;
		public static final int federation_permission_description=0x7f0d003a;
		public static final int federation_permission_label=0x7f0d003b;
		public static final int error_incorrect_sso_pin=0x7f0d0033;
	}
}
