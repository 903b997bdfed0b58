/*
 * Fetches a GCM token for the configured sender id on the IntentService worker thread and passes
 * it to ServerUtilities.register; any exception along the way is only logged.
 */
package com.lorlerex.otetvhd.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

  public RegistrationIntentService() {
    super("RegistrationIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    try {

      InstanceID instanceID = InstanceID.getInstance(this);
      // getToken blocks, which is acceptable here because onHandleIntent runs off the main thread.
      String token = instanceID.getToken(GCMConfiguration.SENDER_ID,
          GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

      DebugHelper.d("GCM Registration Token received");

      DebugHelper.d("---------->Device registered");

      // The result of registering is ignored.
      ServerUtilities.register(getBaseContext(), token);

    } catch (Exception e) {
      DebugHelper.d(e.getMessage());
    }
  }
}
