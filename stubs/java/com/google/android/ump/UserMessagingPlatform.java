/*
 * Stand-in for Google's User Messaging Platform (consent for an ad service, not served here):
 * only the members Ravoxium calls. Consent here is never required, so no form is offered.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private static final ConsentInformation INFO = new ConsentInformation();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) { return INFO; }

    /** No form is required here, so the listener hears at once that none was shown. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }
}
