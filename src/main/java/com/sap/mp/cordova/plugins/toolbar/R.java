package com.sap.mp.cordova.plugins.toolbar;

/*
 
 GENERATED FILE
 
 */
public final class R {
    public static final class string {
        public static final int authentication_required = 2131558406;
        public static final int basic_auth_message = 2131558407;
        public static final int username = 2131558659;
        public static final int password = 2131558527;
        public static final int cancel = 2131558435;
        public static final int log_in = 2131558477;
        public static final int toolbar_refresh = 2131558650;
        public static final int toolbar_home = 2131558648;
        public static final int toolbar_help = 2131558647;
        public static final int toolbar_nobridge = 2131558649;
        public static final int nobridge_alert_closeBtn = 2131558522;
        public static final int nobridge_alert_infoBtn = 2131558523;
        public static final int nobridge_alert_msg = 2131558524;
        public static final int nobridge_alert_title = 2131558525;
    }

    public static final class drawable {
        public static final int ic_menu_refresh = 2131099659;
        public static final int ic_menu_home = 2131099658;
    }
}
