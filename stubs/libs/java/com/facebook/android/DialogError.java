/*
 * Stand-in for the Facebook Android SDK class com.facebook.android.DialogError.
 * A plain stand-in, written from the app's calls: the error a Facebook dialog may report.
 */
package com.facebook.android;

public class DialogError extends Exception {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
