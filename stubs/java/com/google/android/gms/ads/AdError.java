/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served by any registry here):
 * only the members Ravoxium calls.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    @Override public String toString() { return code + ": " + message; }
}
