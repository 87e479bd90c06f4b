/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served by any registry here):
 * only the members Ravoxium calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandInFill.deliver(() -> listener.onInitializationComplete(new InitializationStatus()), e -> {});
    }

    /** Stand-in status: every adapter ready. */
    public static final class InitializationStatus {}
}
