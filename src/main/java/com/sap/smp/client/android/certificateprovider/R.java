package com.sap.smp.client.android.certificateprovider;

public final class R {
}
