package com.lorlerex.otetvhd.gcm;

import android.content.Context;

import com.lorlerex.otetvgrhd.DataDownloader;
import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.OteTvConfiguration;
import com.lorlerex.otetvgrhd.utils.HttpClientHelper;
import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tells the app server the device's GCM token. Both calls block, so they run off the UI thread.
 */
public final class ServerUtilities {

  /**
   * Sends the token with the device's uuid. On success ("status":1) the token and the registered
   * flag are stored.
   *
   * @return true when the server took the token
   */
  public static boolean register(Context context, String regId) {
    ArrayList<NameValuePair> valList = new ArrayList<>(2);
    valList.add(new BasicNameValuePair("uuid", getUuid(context)));
    valList.add(new BasicNameValuePair("notificationtoken", regId));
    try {
      String json = HttpClientHelper.executeHttpPost(GCMConfiguration.SERVER_URL_REGISTER, valList, null);
      DebugHelper.d("Register response : " + json);
      JsonObject jsonObj = new JsonParser().parse(json).getAsJsonObject();
      if (JsonHelper.getPrimitiveJsonIntValue(jsonObj, "status") == 1) {
        GcmPreferences.setRegistrationId(context, regId);
        GcmPreferences.setRegisteredOnServer(context, true);
        return true;
      }
    } catch (Exception e) {
      DebugHelper.d("Register failed : " + e.getMessage());
    }
    return false;
  }

  /**
   * Tells the server to drop the device's token; the registered flag is cleared in any case.
   */
  public static void unregister(Context context, String regId) {
    ArrayList<NameValuePair> valList = new ArrayList<>(1);
    valList.add(new BasicNameValuePair("uuid", getUuid(context)));
    try {
      String json = HttpClientHelper.executeHttpPost(GCMConfiguration.SERVER_URL_UNREGISTER, valList, null);
      DebugHelper.d("Unregister response : " + json);
    } catch (Exception e) {
      DebugHelper.d("Unregister failed : " + e.getMessage());
    }
    GcmPreferences.setRegisteredOnServer(context, false);
  }

  /**
   * The uuid DataDownloader uses; before it is set, the stored one (made and stored here when
   * there is none, as DataDownloader does).
   */
  private static String getUuid(Context context) {
    String uuid = DataDownloader.uuidCode;
    if (uuid == null) {
      uuid = OteTvConfiguration.readUUID(context);
      if (uuid == null) {
        uuid = UUID.randomUUID().toString();
        OteTvConfiguration.saveUUID(context, uuid);
      }
    }
    return uuid;
  }
}
