/*
 * Checks how network failures surface as dialogs by pointing the HTTP proxy at a closed loopback
 * port and later back at the service's port. Dialogs are found through Robolectric's ShadowDialog
 * records: errorDialog() takes the latest dialog only if it is a showing AlertDialog with the
 * network error text, and shownWith() counts every dialog shown so far that held a text, which
 * lets a test count loading dialogs before and after an action. cutNetwork() must come before the
 * action meant to fail, and restoreNetwork() before the retry.
 */
package com.lorlerex.otetvgrhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.lorlerex.otetvgrhd.model.UserPreferences;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The loading dialog, and on a failed call the error dialog whose OK runs the same call
 * again and whose cancel runs the caller's give-up runnable.
 */
public class NetworkFailureTest extends AppTestBase {

    @Test
    public void failedStartShowsErrorDialogAndRetrySucceeds() throws Exception {
        storePreferences(UserPreferences.PROGRAM_IPTV, false);
        cutNetwork();
        // Setting up the activity starts loading with no click, so the network is cut before it.
        final InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        waitFor(() -> errorDialog() != null);
        String pleaseWait = initial.getString(R.string.please_wait);
        // One loading dialog so far, no next activity and no channels: the failed call stopped the
        // start.
        assertEquals(1, shownWith(pleaseWait));
        assertNull(shadowOf(initial).peekNextStartedActivity());
        assertNull(app().getModel().getChannels());

        restoreNetwork();
        // OK repeats the call; a second loading dialog and the start of TerminationActivity show
        // the retry ran and succeeded.
        errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(initial).peekNextStartedActivity() != null);
        assertEquals(2, shownWith(pleaseWait));
        assertEquals(TerminationActivity.class.getName(), nextStarted(initial).getComponent().getClassName());
        assertFalse(app().getModel().getChannels().isEmpty());
    }

    @Test
    public void cancelOnErrorDialogGivesUpSoALaterRefreshLoadsAgain() throws Exception {
        OteTvActivity activity = startMainScreen(UserPreferences.PROGRAM_IPTV);
        String pleaseWait = activity.getString(R.string.please_wait);
        cutNetwork();
        activity.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> errorDialog() != null);
        // Cancel closes the error dialog without trying again.
        errorDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(errorDialog());

        // Given up, the grid takes a new load: the refresh shows the loading dialog and succeeds
        restoreNetwork();
        // Counted first because earlier loads already showed the text; the refresh must add
        // exactly one.
        int loaders = shownWith(pleaseWait);
        activity.findViewById(R.id.refresh_button).performClick();
        settle();
        assertEquals(loaders + 1, shownWith(pleaseWait));
        assertNull(errorDialog());
    }

    @Test
    public void aCallFailingAfterTheScreenSavedItsStateEndsWithoutADialog() throws Exception {
        OteTvActivity activity = startMainScreen(UserPreferences.PROGRAM_IPTV);
        cutNetwork();
        // Kept so a dialog shown after the refresh can be told apart by reference.
        final Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.refresh_button).performClick();
        // The user leaves the app while the call runs; its loading dialog closes on the failure.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        // The wait needs a dialog newer than the kept one that is no longer showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertNull(errorDialog());
    }

    @Test
    public void aDialogWithoutAKindShowsAPlainOne() {
        // A bare FragmentActivity is enough, since the fragment gets only a message resource.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CustomDialogFragment.newInstance(R.string.please_wait).show(activity.getSupportFragmentManager(), "untyped");
        // Runs the pending show transaction on the main looper.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Points the proxy at a closed port, so every call fails. */
    private static void cutNetwork() throws Exception {
        // Port 0 lets the system choose a free port; closing the socket at once leaves the port
        // with no listener, so connections through the proxy are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closedPort = socket.getLocalPort();
        socket.close();
        // Only the port property changes, so the proxy host keeps whatever value it had.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
    }

    private void restoreNetwork() {
        // Points the proxy back at the service's port so calls reach it again.
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
    }

    /** The error dialog in view, or null. */
    private static AlertDialog errorDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Also requiring it to be showing with the network error text means a loading dialog or an
        // error dialog already closed both give null.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && texts(dialog.getWindow().getDecorView()).contains(dialog.getContext().getString(R.string.network_error))
                ? (AlertDialog) dialog : null;
    }

    /** How many dialogs shown so far held the text. */
    private static int shownWith(String text) {
        int count = 0;
        // Counts dismissed dialogs too, since every shown dialog stays in the record.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (texts(dialog.getWindow().getDecorView()).contains(text))
                count++;
        return count;
    }
}
