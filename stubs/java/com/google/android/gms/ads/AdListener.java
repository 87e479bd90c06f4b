/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served by any registry here):
 * only the members Ravoxium calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
