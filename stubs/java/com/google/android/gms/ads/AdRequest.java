/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served by any registry here):
 * only the members Ravoxium calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
