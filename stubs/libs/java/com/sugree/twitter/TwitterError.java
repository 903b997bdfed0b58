/*
 * Stand-in for the Twitter sign-in helper's com.sugree.twitter.TwitterError.
 * A plain stand-in, written from the app's calls: the error the Twitter service may report.
 */
package com.sugree.twitter;

public class TwitterError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TwitterError(String message) {
        super(message);
    }
}
