/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served by any registry here):
 * only the members Ravoxium calls.
 */
package com.google.android.gms.ads.initialization;

import com.google.android.gms.ads.MobileAds;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(MobileAds.InitializationStatus status);
}
