package com.lorlerex.otetvhd.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The GCM registration id and whether the app server has it, kept in the app's private
 * preferences.
 */
public final class GcmPreferences {

  private static final String PREFERENCES_NAME = "OTETV_Tablet_gcm";
  private static final String PROPERTY_REG_ID = "registration_id";
  private static final String PROPERTY_ON_SERVER = "registered_on_server";

  /**
   * The stored registration id, or "" when there is none.
   */
  public static String getRegistrationId(Context context) {
    return getPreferences(context).getString(PROPERTY_REG_ID, "");
  }

  public static void setRegistrationId(Context context, String regId) {
    getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
  }

  public static boolean isRegisteredOnServer(Context context) {
    return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
  }

  public static void setRegisteredOnServer(Context context, boolean registered) {
    getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, registered).commit();
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }
}
