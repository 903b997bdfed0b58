/*
 * Stand-in for the Facebook Android SDK class com.facebook.android.FacebookError.
 * A plain stand-in, written from the app's calls: the error the Facebook service may report.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
