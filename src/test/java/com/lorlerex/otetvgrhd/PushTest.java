/*
 * Tests the app's push handling under Robolectric: registering the token when the app starts, and
 * what a push does once it reaches the listener service. Robolectric records a started service
 * without running it, so the registration tests fetch that intent and run the service by hand,
 * then read the token back from the fake backend held in `service`. The message tests build pushes
 * with `deliver` and chain them with `pop`, which closes the shown dialog before each push. The
 * third test puts the app's screen on top of the task list and expects dialogs; the fourth sets no
 * task list and expects a status bar notification.
 */
package com.lorlerex.otetvgrhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvhd.gcm.GcmPreferences;
import com.lorlerex.otetvhd.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Push registration, message dialogs and the status bar notification.
 */
public class PushTest extends AppTestBase {

    /**
     * The Robolectric application for the test; its shadow records started services, and its
     * system services give the activity and notification shadows used below.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartRegistersTheTokenWithTheService() throws Exception {
        Robolectric.buildActivity(InitialActivity.class).setup();
        // Starting InitialActivity should have asked for the registration service; the recorded
        // intent is taken here so it can be replayed below.
        Intent registration = shadowOf(context).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // The host runs the started service
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // The backend stores push tokens under this static device id, so each lookup below uses
        // it.
        final String uuid = DataDownloader.uuidCode;
        // Registration finishes in the background, so the test waits for the stored flag before it
        // reads the fake backend.
        waitFor(() -> GcmPreferences.isRegisteredOnServer(context));
        // The backend must hold exactly the token saved on the device, and the next line also
        // rejects an empty token saved on both sides.
        assertEquals(GcmPreferences.getRegistrationId(context), service.getPushToken(uuid));
        assertTrue(service.getPushToken(uuid).length() > 0);
    }

    @Test
    public void laterStartRegistersOnlyWhenTheServiceLacksTheToken() throws Exception {
        // First phase: a token is already stored and marked as registered on the server.
        GcmPreferences.setRegistrationId(context, "token-1");
        GcmPreferences.setRegisteredOnServer(context, true);
        Robolectric.buildActivity(InitialActivity.class).setup();
        settle();
        // With the flag set, no registration service is started and the backend receives nothing.
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(service.getPushToken(DataDownloader.uuidCode));

        // Second phase: the same token with the flag cleared; the start must upload the stored
        // token without starting the registration service, as the null check below confirms.
        GcmPreferences.setRegisteredOnServer(context, false);
        Robolectric.buildActivity(InitialActivity.class).setup();
        final String uuid = DataDownloader.uuidCode;
        waitFor(() -> GcmPreferences.isRegisteredOnServer(context));
        assertEquals("token-1", service.getPushToken(uuid));
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void messagesPopTheirDialogsOverTheScreenInFront() throws Exception {
        storePreferences(UserPreferences.PROGRAM_SAT, false);
        InitialActivity initial = startApp();
        // The host's task list: the app's screen is on top
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, InitialActivity.class);
        // Without this task list the app does not see its screen in front, and a push goes to the
        // status bar instead, as the next test shows.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // A satellite-only program, asked for by its program_type while the user is on IPTV
        ArrayList<Program> now = new ArrayList<>();
        // Loads the now-and-next programs to pick a real program id for the push.
        DataDownloader.getNowNextProgram(now, new ArrayList<Program>(), initial);
        // If channel 104 has several programs the last one wins; if it has none, `film` stays null
        // and the `film.getId()` call below throws.
        Program film = null;
        for (Program program : now)
            if (program.getChannelId() == 104)
                film = program;
        // The user is switched to IPTV while the push names `sat`, so the dialog must find the
        // program by the push's own program_type.
        DataDownloader.setUserPreferences(new UserPreferences(2, false, UserPreferences.PROGRAM_IPTV), initial);
        Dialog dialog = pop(null, "message", "Starts soon", "progid", String.valueOf(film.getId()),
                "program_type", "sat", "channel", "Delta Cinema", "notificationid", "77");
        // The dialog joins the program title and the channel name from the push with a newline.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(film.getTitle() + "\nDelta Cinema"));
        // The notificationid from the push is reported back to the backend exactly once.
        assertEquals(Collections.singletonList("77"), service.getNotificationResponses(DataDownloader.uuidCode));

        // An offer push: its text, image, button label and link all come from offer 1, not from
        // the push.
        dialog = pop(dialog, "message", "New offer", "offerid", "1");
        View view = dialog.getWindow().getDecorView();
        assertTrue(texts(view).contains("Double speed internet"));
        final ImageView image = (ImageView) find(view, R.id.popup_reminder_image);
        // The image starts as the empty_poster placeholder; the test waits until the drawable is
        // no longer built from that resource.
        waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.empty_poster);
        View action = find(view, R.id.popup_reminder_action_button);
        assertEquals("Learn more", texts(action).trim());
        action.performClick();
        // Tapping the action opens the offer's link in an activity started from the screen in
        // front.
        assertEquals("http://www.tv-provider.example/offers/speed", nextStarted(initial).getDataString());

        dialog = pop(dialog, "message", "Tonight", "suggestionid", "1");
        // A suggestion push shows the suggestion's title and its channel.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Football tonight") && texts(dialog.getWindow().getDecorView()).contains("Gamma Sport"));

        dialog = pop(dialog, "message", "Hello viewers");
        view = dialog.getWindow().getDecorView();
        // A push with only a message and no id hides the type title row.
        assertEquals(View.GONE, find(view, R.id.popup_reminder_type_title).getVisibility());
        assertTrue(texts(view).contains("Hello viewers"));
        // With the app's screen in front, none of the four pushes posted a status bar
        // notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void withNoScreenInFrontANotificationIsPostedAndOpensTheDialog() throws Exception {
        storePreferences(UserPreferences.PROGRAM_IPTV, false);
        deliver("message", "Football tonight", "suggestionid", "1", "notificationid", "78");
        settle();
        // A second push takes the first one's place in the status bar, with its own message.
        deliver("message", "Mornings for kids", "suggestionid", "3", "notificationid", "79");
        settle();
        // Both pushes end up as one notification: the second replaces the first.
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Mornings for kids", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Opening it: the dialog follows the splash, after the response is sent; closing it carries on
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        final InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, open).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NotificationDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Epsilon Kids"));
        // Only the opened notification, 79, is reported; the replaced 78 never is.
        assertEquals(Collections.singletonList("79"), service.getNotificationResponses(DataDownloader.uuidCode));
        // While the dialog is up the start sequence waits; it only moves on to the termination
        // screen after the close button below is tapped.
        assertNull(shadowOf(initial).peekNextStartedActivity());
        dialog.findViewById(R.id.rental_close).performClick();
        waitFor(() -> shadowOf(initial).peekNextStartedActivity() != null);
        assertEquals(TerminationActivity.class.getName(), nextStarted(initial).getComponent().getClassName());
    }

    /** The host's part: delivers a push with the given key/value pairs to the app's listener service. */
    private void deliver(String... payload) {
        // Payload items pair up as key, value; an odd count throws at `payload[i + 1]`. For
        // example, ("message", "Hi", "offerid", "1") gives two extras.
        Bundle extras = new Bundle();
        for (int i = 0; i < payload.length; i += 2)
            extras.putString(payload[i], payload[i + 1]);
        Intent push = new Intent(context, GCMIntentService.class).putExtras(extras).putExtra("from", "sender");
        // Creates the listener service and starts it with start id 1, as the system would for a
        // delivered push.
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
    }

    /** Closes the dialog shown, delivers the push and returns the NotificationDialog it pops. */
    private Dialog pop(final Dialog shown, String... payload) throws Exception {
        // The previous dialog is closed first, so only one NotificationDialog is showing at a
        // time.
        if (shown != null)
            shown.findViewById(R.id.rental_close).performClick();
        deliver(payload);
        // Requires a new, showing NotificationDialog, so the closed dialog from the last push is
        // never returned by mistake.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NotificationDialog
                && ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private ShadowNotificationManager notifications() {
        // Shadow of the system notification manager, used to count and read the posted
        // notifications.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
