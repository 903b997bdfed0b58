/*
 * Receives push messages, logs each key and value, and hands the bundle to
 * GCMManager.displayMessage. It then posts a status-bar notification only when none of the
 * activities in USED_CLASSES tops a running task. Tapping the notification opens InitialActivity
 * with the message bundle as extras.
 */
package com.lorlerex.otetvgrhd;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lorlerex.otetvhd.gcm.GCMManager;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;
import java.util.Set;

public class GCMIntentService extends GcmListenerService {
    /**
     * Activities whose presence on top of a task suppresses the notification.
     */
    public static final Class[] USED_CLASSES = { InitialActivity.class, OteTvActivity.class };

    /**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	public static void generateNotification(Context context, Bundle data) {
		long when = System.currentTimeMillis();
        // The "message" entry becomes the notification title; it is null when the key is absent.
        String message = data.getString("message");

        isActivityRunning(context);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, InitialActivity.class);

		// Set intent
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtras(data);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with the latest message's data.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(message)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setWhen(when)
				.setContentIntent(intent)
				.build();

		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 makes each new notification replace the previous one, so at most one is
		// shown.
		notificationManager.notify(0, notification);
	}

	/**
	 * Check if Activity is running
	 * 
	 * @param context
	 *            Context to check for
	 * @return true if one of the app's activities is on top of a running task
	 */
	public static boolean isActivityRunning(Context context) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
            String topActivity = task.topActivity.getClassName();
			DebugHelper.d(String.format("Checking  activity if runs: %s ", topActivity));

            for (Class usedClass : USED_CLASSES) {
                // Compares fully qualified class names, such as the top activity's name against
                // InitialActivity.class.getName(); the first match ends the search.
                if (topActivity.equals(usedClass.getName())) {
                    DebugHelper.d(String.format("Found running activity %s", topActivity));
                    return true;
                }
            }
		}

		return false;
	}

	@Override
	public void onSendError(String msgId, String error) {
		DebugHelper.d(String.format("Upstream message send error. Id=%s, error%s", msgId, error));
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
		DebugHelper.d(String.format("Received message from: %s", from));

		// Print all data to debug messages
		Set<String> keys = data.keySet();
		DebugHelper.d("Printing keysets ");

		for (String key : keys) {
			// Bundle.getString gives null for values that are not strings, so those are logged as
			// null.
			DebugHelper.d(String.format("key: %s,\t  value: %s", key, data.getString(key)));
		}

		InitialActivity.getNotificationNumericValue("progid", data);
		InitialActivity.getNotificationNumericValue("offerid", data);
		InitialActivity.getNotificationNumericValue("suggestionid", data);

		GCMManager.displayMessage(getBaseContext(), data);

		// displayMessage has already run in both cases; only the notification depends on whether
		// an app activity tops a task.
		if (isActivityRunning(getBaseContext())) {
			return;
		} else {
			generateNotification(getBaseContext(), data);
		}
	}
}
