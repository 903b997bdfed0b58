/*
 * Stand-in for the Google Play services class com.google.android.gms.gcm.GcmListenerService.
 * A plain stand-in, written from the app's calls: a push arrives as an Intent started on this
 * service, whose extras are the payload and whose "from" extra names the sender. The payload
 * without "from" is handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = (intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called for each delivered push.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    /**
     * Called when an upstream message could not be sent. Nothing calls it in this stand-in.
     */
    public void onSendError(String msgId, String error) {
    }
}
