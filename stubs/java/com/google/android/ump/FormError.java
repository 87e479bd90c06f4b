/*
 * Stand-in for Google's User Messaging Platform (consent for an ad service, not served here):
 * only the members Ravoxium calls. Consent here is never required, so no form is offered.
 */
package com.google.android.ump;

public final class FormError {
    private final int errorCode;

    FormError(int errorCode) { this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }
}
