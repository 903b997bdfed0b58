/*
 * Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging.
 * A plain stand-in, written from the app's calls: only the scope name the app asks a token for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
