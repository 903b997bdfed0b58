/*
 * Stand-in for the Google Play services class com.google.android.gms.iid.InstanceID.
 * A plain stand-in, written from the app's calls: the token is made once for this app instance
 * and kept in the app's SharedPreferences, so every call gives the same token until the app's
 * data is cleared. No network is used.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES_NAME = "instance_id_standin";
    private static final String PREFERENCE_TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The sender, scope and extras do not change the token.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(PREFERENCE_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(PREFERENCE_TOKEN, token).commit();
        }
        return token;
    }
}
