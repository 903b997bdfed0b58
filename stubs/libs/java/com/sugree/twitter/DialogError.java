/*
 * Stand-in for the Twitter sign-in helper's com.sugree.twitter.DialogError.
 * A plain stand-in, written from the app's calls: the error the sign-in dialog may report.
 */
package com.sugree.twitter;

public class DialogError extends Exception {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
