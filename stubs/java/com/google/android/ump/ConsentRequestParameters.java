/*
 * Stand-in for Google's User Messaging Platform (consent for an ad service, not served here):
 * only the members Ravoxium calls. Consent here is never required, so no form is offered.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static final class Builder {
        public Builder setAdMobAppId(String appId) { return this; }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
