package com.sap.mp.settingsexchange;

public final class R {

    public static final class string {

        public static final int toastMsg = 0x7f0d00f6;
    }
}
