package com.lorlerex.otetvgrhd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Fixed values of the app, and the device uuid kept in the app's private preferences.
 */
public final class OteTvConfiguration {

    /**
     * Reminder lead times in seconds, ascending from 0; each pairs by index with the titles of
     * R.array.reminder_spinner.
     */
    public static final int[] REMINDER_BEFORE_TIMES = {0, 300, 600, 900, 1800, 3600};

    /**
     * Facebook application id used for sharing.
     */
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Twitter consumer key and secret used for sharing.
     */
    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Number the rental SMS is sent to.
     */
    public static final String RENTAL_SMS_NUMBER = "00000";

    private static final String PREFERENCES_NAME = "OTETV_Tablet";
    private static final String PREFERENCE_UUID = "otetv.uuid";

    /**
     * The stored uuid, or null when none was saved yet.
     */
    public static String readUUID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFERENCE_UUID, null);
    }

    public static void saveUUID(Context context, String uuid) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_UUID, uuid);
        editor.commit();
    }
}
