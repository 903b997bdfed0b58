/*
 * Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult.
 * A plain stand-in, written from the app's calls: only the result code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    /**
     * Play services are present and usable.
     */
    public static final int SUCCESS = 0;
}
