package com.lorlerex.otetvhd.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.Manifest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks Play Services on construction. If they are available, it registers the display-message
 * receiver and makes sure the device is registered with GCM and with the app server.
 */
public class GCMManager {

  private Activity activity;
  private BroadcastReceiver broadcastReceiver;
  private boolean receiverRegistered;

  private AsyncTask<Void, Void, Void> registerTask = null;

  public GCMManager(final Activity activity, BroadcastReceiver broadcastReceiver) {

    this.activity = activity;
    this.broadcastReceiver = broadcastReceiver;

    receiverRegistered = false;

    DebugHelper.d("Checking device ...");

    // Without Play Services no receiver is registered, so unRegisterReceiver later does nothing.
    if (!checkPlayServices(activity)) {
      DebugHelper.d("Google play services not available");
    } else {
      registerReceiver();
      final String regId = GcmPreferences.getRegistrationId(activity);
      DebugHelper.d(String.format("Register id : %s", regId.equals("") ? "(empty)" : "(set)"));

      // An empty id starts RegistrationIntentService, which fetches a token and also registers it
      // with the server.
      if (regId.equals("")) {

        DebugHelper.d("Reg id was empty, registering again");

        Intent intent = new Intent(activity, RegistrationIntentService.class);
        activity.startService(intent);

      } else if (!GcmPreferences.isRegisteredOnServer(activity)) {
        // Try to register again, but not in the UI thread.
        // The task is cancelled in destroy(),
        // hence the use of AsyncTask instead of a raw thread.
        registerTask = new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            DebugHelper.d("Trying to register .... . ");
            boolean registered = ServerUtilities.register(activity, regId);
            // Registering with the app server failed, so the
            // device is unregistered if it is still marked as
            // registered on the server.
            if (!registered) {
              DebugHelper.d("Device unregistered");

              if (GcmPreferences.isRegisteredOnServer(activity)) {
                ServerUtilities.unregister(activity, regId);
              } else {
                DebugHelper.d("Ignoring unregister callback");
              }
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void result) {
            // Clearing the field lets destroy skip cancelling a task that has already finished.
            registerTask = null;
          }

        };

        registerTask.execute();
      } else {
        DebugHelper.d("It is registered to the server ... ");
      }
    }
  }

  /**
   * Notifies UI to display a message.
   *
   * @param context application's context.
   * @param extras intent's extras.
   */
  public static void displayMessage(Context context, Bundle extras) {

    DebugHelper.d("displayMessage");

    // Delivered only to receivers that hold the app's own signature permission, such as the one
    // added in registerReceiver.
    final Intent intent = new Intent(GCMConfiguration.DISPLAY_MESSAGE_ACTION);

    intent.putExtras(extras);

    context.sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
  }

  /**
   * Registers the receiver
   */
  public void registerReceiver() {
    DebugHelper.d("Register receiver ...");
    // The receiver is tied to the activity, so destroy must be called before the activity ends.
    // It takes the message only from senders that hold the app's own signature permission.
    activity.registerReceiver(broadcastReceiver, new IntentFilter(GCMConfiguration.DISPLAY_MESSAGE_ACTION),
        Manifest.permission.C2D_MESSAGE, null);
    receiverRegistered = true;
  }

  /**
   * Unregisters the receiver
   */
  public void unRegisterReceiver() {
    // The flag prevents a second unregister. It stays true if unregistering throws.
    if (receiverRegistered) {
      DebugHelper.d(String.format("Unregister receiver ... %s", activity.getClass().getCanonicalName()));
      try {
        activity.unregisterReceiver(broadcastReceiver);
        receiverRegistered = false;
      } catch (IllegalArgumentException e) {
        // Receiver not registered
      }
    }
  }

  public void destroy() {
    if (registerTask != null) {
      // cancel(true) may interrupt the background thread. onPostExecute does not run after a
      // cancel, so the field stays set.
      registerTask.cancel(true);
    }

    try {
      unRegisterReceiver();
    } catch (Exception e) {
      DebugHelper.d(e.getMessage());
    }
  }

  /**
   * Check the device to make sure it has the Google Play Services APK.
   * Only logs the reason when it is not available.
   */
  private boolean checkPlayServices(Context context) {

    boolean playServicesAvailable = true;

    final int resultCode = GoogleApiAvailability.getInstance().
        isGooglePlayServicesAvailable(context);

    if (resultCode != ConnectionResult.SUCCESS) {
      if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
        DebugHelper.d("No play services but it it user resolvable.");
      } else {
        DebugHelper.d("This device is not supported.");
      }
      playServicesAvailable = false;
    }

    return playServicesAvailable;
  }
}
