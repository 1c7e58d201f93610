package com.sap.smp.client.android.federationprovider;

public final class R {

	public static final class drawable {
		public static final int ic_launcher=0x7f060009;
		public static final int background=0x7f060001;
		public static final int roundshapedbtn=0x7f060019;
		public static final int saplogo=0x7f06001a;
	}

	public static final class dimen {
	    public static final int activity_horizontal_margin=0x7f050000;
	    public static final int activity_vertical_margin=0x7f050001;
	}

	public static final class string {
		public static final int title_fed_provider_name=0x7f0d00f5;
		public static final int description_fed_provider_get=0x7f0d002d;
		public static final int jdeferred=0x7f0d004b;
		public static final int description_fed_provider_reset=0x7f0d002e;
		public static final int yes=0x7f0d0105;
		public static final int button_set_text=0x7f0d0018;
		public static final int sap_logo_description=0x7f0d00f1;
		public static final int inputtext_fedpin_set=0x7f0d004a;
		public static final int federation_permission_label=0x7f0d003b;
		public static final int inputtext_fedpin_confirm=0x7f0d0048;
		public static final int button_get_forgotPasscode=0x7f0d0012;
		public static final int txt_passcode_rules_06_unique=0x7f0d0101;
		public static final int txt_passcode_rules_04_digit=0x7f0d00ff;
		public static final int description_fed_provider_set=0x7f0d002f;
		public static final int federation_permission_description=0x7f0d003a;
		public static final int no=0x7f0d0077;
		public static final int message_error_reset=0x7f0d0058;
		public static final int txt_passcode_rules_05_special=0x7f0d0100;
		public static final int txt_passcode_rules_02_uppercase=0x7f0d00fd;
		public static final int inputtext_fedpin_reset=0x7f0d0049;
		public static final int txt_passcode_rules_01_minlength=0x7f0d00fc;
		public static final int fed_get_text=0x7f0d0037;
		public static final int button_fed_provider_set=0x7f0d0010;
		public static final int fed_reset_title=0x7f0d0039;
		public static final int description_message_dialog_reset_pin_code=0x7f0d0031;
		public static final int error_incorrect_sso_pin=0x7f0d0033;
		public static final int fed_create_title=0x7f0d0036;
		public static final int message_error_sso_pin=0x7f0d0059;
		public static final int message_error_sso_pin_confirmation=0x7f0d005a;
		public static final int message_error_fed=0x7f0d0057;
		public static final int description_message_dialog_cert_source=0x7f0d0030;
		public static final int fed_reset_text=0x7f0d0038;
		public static final int sap_copyright=0x7f0d00f0;
		public static final int message_fed_progress=0x7f0d005b;
		public static final int error_could_not_retrieve_certificate=0x7f0d0032;
		public static final int txt_passcode_rules_03_lowercase=0x7f0d00fe;
		public static final int error_message_cert_source_dialog_fragment=0x7f0d0035;
		public static final int txt_passcode_description=0x7f0d00fb;
	}

	public static final class color {
		public static final int transparent=0x7f040014;
		public static final int button_background=0x7f040000;
		public static final int text_view_background=0x7f040012;
		public static final int text_view_error_background=0x7f040013;
	}

	public static final class layout {
		public static final int fragment_get_pincode=0x7f09000a;
		public static final int fragment_reset_pincode=0x7f09000b;
		public static final int fragment_set_pincode=0x7f09000c;
		public static final int fed_provider=0x7f090007;
	}

	public static final class id {
		public static final int layout_fedpin_SSOinput=0x7f070041;
		public static final int edittext_set_pin_input=0x7f070023;
		public static final int rootScrollview=0x7f07006a;
		public static final int layout_fedpin_get_input=0x7f070042;
		public static final int image_set_footer_sap_logo=0x7f070035;
		public static final int layout_reset_description=0x7f070044;
		public static final int layout_fed_provider_get_description=0x7f070040;
		public static final int button_get_forgotPasscode=0x7f070010;
		public static final int layout_reset_pin_input=0x7f070045;
		public static final int text_get_description=0x7f070079;
		public static final int layout_error_main=0x7f07003f;
		public static final int editText_fedpin_get_SSOinput=0x7f070021;
		public static final int text_error_main=0x7f070078;
		public static final int button_get_getbutton=0x7f070011;
		public static final int button_set_setbutton=0x7f070012;
		public static final int text_set_description=0x7f07007b;
		public static final int fed_reset_button=0x7f070025;
		public static final int layout_set_description_passcode_policy=0x7f070047;
		public static final int main_layout_reset=0x7f07004e;
		public static final int edittext_set_pin_confirm_input=0x7f070022;
		public static final int text_set_footer_sap_copyright=0x7f07007d;
		public static final int main_layout_get=0x7f07004d;
		public static final int main_layout_set=0x7f07004f;
		public static final int layout_set_description=0x7f070046;
		public static final int layout_set_pin_input=0x7f070048;
		public static final int text_set_description_passcode_policy=0x7f07007c;
		public static final int mainLayout=0x7f07004c;
		public static final int fedpin_SSOinput=0x7f070026;
		public static final int layout_set_splash_sceen_footer=0x7f070049;
		public static final int text_reset_description=0x7f07007a;
	}

	public static final class style {
		public static final int editTextClassic=0x7f0e0015;
		public static final int CustomAlertDialogStyle=0x7f0e0003;
		public static final int WildFlowers=0x7f0e0014;
		public static final int AppTheme=0x7f0e0001;
		public static final int AppBaseTheme=0x7f0e0000;
		public static final int ShadowOverlayText=0x7f0e0006;
		public static final int ProgressDialogTheme=0x7f0e0004;
	}
}
