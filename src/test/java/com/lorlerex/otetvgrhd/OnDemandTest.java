/*
 * Robolectric UI tests for the on-demand screen: the poster flow, the details of the selected
 * title, the week buttons, and film rental by SMS. Each test starts the main screen with a program
 * type through openOnDemand: 1 for the IPTV test, 2 for the satellite tests. openOnDemand then
 * opens on demand from the side menu and stores the activity in a field. All the other helpers
 * read that field, so openOnDemand must run before any of them. Rental checks read the SMS intents
 * the activity started, and the "don't show again" choice as it is stored in configuration.dat.
 */
package com.lorlerex.otetvgrhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.fragments.MainProgramFragment;
import com.lorlerex.otetvgrhd.fragments.OnDemandFragment;
import com.lorlerex.otetvgrhd.fragments.RentalDialogFragment;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.Cacher;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import pl.polidea.coverflow.CoverFlow;

/**
 * On demand (IPTV: vod, satellite: ppv with this and next week) and rental by SMS.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnDemandTest extends AppTestBase {

    /**
     * The text the rental dialog must show. It is compared exactly, so any change to what the
     * dialog shows fails the rental test that checks it.
     */
    private static final String SMS_TEXT = "To rent the film, send an SMS with its code. The charge is added to your bill.";

    /**
     * Set only by openOnDemand; text, visibility, panel, rentalDialog and assertSmsOpened all
     * dereference it.
     */
    private OteTvActivity activity;

    /** Opens on demand from the side menu and waits for the first item's details. */
    private CoverFlow openOnDemand(int program, String firstTitle) throws Exception {
        activity = startMainScreen(program);
        // The on-demand entry sits in the side menu, so the menu is opened and settled before that
        // entry is tapped.
        activity.findViewById(R.id.menu_button).performClick();
        settle();
        activity.findViewById(R.id.settings_ondemand).performClick();
        // The first title showing is the sign that the list has loaded and the details are filled
        // in. Before that, the content frame may still be changing.
        waitFor(() -> firstTitle.equals(text(R.id.ondemand_title)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OnDemandFragment);
        // Choosing on demand hides the settings frame again.
        assertEquals(View.GONE, activity.findViewById(R.id.settings_frame).getVisibility());
        return (CoverFlow) activity.findViewById(R.id.ondemand_converflow);
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        // Returns null when the view is not in the layout, as after the on-demand screen is
        // removed. This lets waitFor lambdas keep polling without a NullPointerException.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Fragment panel() {
        // panel_frame holds the side panel, such as the channel day opened from the programme
        // button; null when nothing is shown there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.panel_frame);
    }

    private RentalDialogFragment rentalDialog() {
        return (RentalDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RentalDialogFragment.TAG);
    }

    private void assertSmsOpened(String code) {
        // Takes the next intent the activity started. Each call consumes one, so each SMS must be
        // asserted exactly once.
        Intent sms = nextStarted(activity);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes to the configured rental number through the smsto scheme.
        assertEquals("smsto:" + OteTvConfiguration.RENTAL_SMS_NUMBER, sms.getDataString());
        // The message body is the rental code alone, with no other text.
        assertEquals(code, sms.getStringExtra("sms_body"));
    }

    @Test
    public void iptvShowsTheVodPostersAndTheSelectedItemsDetails() throws Exception {
        CoverFlow coverFlow = openOnDemand(1, "Northern Lights");
        // The titles licensed now; no weeks, no channel, rental or guide buttons.
        assertEquals(3, coverFlow.getAdapter().getCount());
        assertTrue(text(R.id.ondemand_details).contains("Director: Eva Lund"));
        assertTrue(text(R.id.ondemand_details2).contains("V501"));
        assertTrue(text(R.id.ondemand_details2).contains("3.5\u20ac"));
        assertEquals(View.INVISIBLE, visibility(R.id.ondemand_week_buttons_group));
        assertEquals(View.GONE, visibility(R.id.moreinfo_programme_button_programme));
        assertEquals(View.GONE, visibility(R.id.moreinfo_programme_button_rental));
        assertEquals(View.GONE, visibility(R.id.moreinfo_programme_button_guide_help));
        // The posters show in the flow and beside the details.
        settle();
        assertTrue(coverFlow.getChildCount() > 0);
        for (int i = 0; i < coverFlow.getChildCount(); i++)
            assertTrue(((ImageView) coverFlow.getChildAt(i)).getDrawable() != null);
        assertTrue(((ImageView) activity.findViewById(R.id.ondemand_thumb)).getDrawable() != null);

        // One D-pad right step moves the flow to the next title and refreshes the details.
        coverFlow.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitFor(() -> "The Quiet Town".equals(text(R.id.ondemand_title)));
        assertTrue(text(R.id.ondemand_description).contains("A new teacher arrives"));

        // The guide is chosen while a refresh loads: the load ends after the on-demand screen has gone.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask runnables are collected here instead of being run, so the refresh's load stays
        // pending while the screen changes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.findViewById(R.id.refresh_button).performClick();
        // Switches to the guide before the held load is allowed to finish.
        activity.showMainProgram();
        waitFor(() -> activity.findViewById(R.id.ondemand_converflow) == null);
        // The index loop re-reads held.size() on each pass, so runnables queued while earlier ones
        // run are also run.
        for (int i = 0; i < held.size(); i++)
            held.get(i).run();
        settle();
        // The late load must leave the guide in place, not bring the on-demand screen back.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainProgramFragment);
    }

    @Test
    public void satelliteShowsThisAndNextWeekWithChannelRentalAndGuide() throws Exception {
        CoverFlow coverFlow = openOnDemand(2, "Midnight Harbour");
        assertEquals(3, coverFlow.getAdapter().getCount());
        assertEquals(View.VISIBLE, visibility(R.id.ondemand_week_buttons_group));
        // This week is the selected week when the screen opens.
        assertTrue(activity.findViewById(R.id.ondemand_now_week).isSelected());
        // DC1041 is the first title's rental code; the rental tests expect this same code in the
        // SMS body.
        assertTrue(text(R.id.ondemand_details2).contains("DC1041"));
        assertEquals(View.VISIBLE, visibility(R.id.moreinfo_programme_button_rental));

        // A title of this week that starts after today can't be rented yet; the guide still shows.
        for (String title : new String[]{"The Glass Garden", "Harbour Lights Return"}) {
            // Two steps right reach the third title of this week.
            coverFlow.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            waitFor(() -> title.equals(text(R.id.ondemand_title)));
        }
        // The rental button is hidden for a title that starts later, while the guide help button
        // stays visible.
        assertEquals(View.GONE, visibility(R.id.moreinfo_programme_button_rental));
        assertEquals(View.VISIBLE, visibility(R.id.moreinfo_programme_button_guide_help));

        activity.findViewById(R.id.moreinfo_programme_button_guide_help).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.guide_panel));
        // The help panel shows the rental guide's title string.
        assertEquals(activity.getString(R.string.main_rental_guide_title), text(R.id.guide_title));
        activity.findViewById(R.id.guide_close).performClick();

        activity.findViewById(R.id.moreinfo_programme_button_programme).performClick();
        waitFor(() -> channelDayShown(panel()));
        // The programme button opens the title's own channel, id 104.
        assertEquals(104, ((Channel) panel().getArguments().getSerializable("channel")).getId());
        activity.onBackPressed();
        // Back closes the channel panel; the wait ends once panel_frame is empty.
        waitFor(() -> panel() == null);

        // Next week: the service's list for it, no rental, and the channel opens a week on.
        activity.findViewById(R.id.ondemand_next_week).performClick();
        waitFor(() -> "The Glass Garden".equals(text(R.id.ondemand_title)));
        assertEquals(3, coverFlow.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.ondemand_next_week).isSelected());
        assertFalse(activity.findViewById(R.id.ondemand_now_week).isSelected());
        assertEquals(View.GONE, visibility(R.id.moreinfo_programme_button_rental));
        assertEquals(View.GONE, visibility(R.id.moreinfo_programme_button_guide_help));
        activity.findViewById(R.id.moreinfo_programme_button_programme).performClick();
        waitFor(() -> channelDayShown(panel()));
        // Now in seconds plus 7 × 86400 = 604800 s, which is one week ahead.
        long weekOn = System.currentTimeMillis() / 1000 + 7 * 86400;
        // Allows 600 s of slack for the time that passes between the click and this check.
        assertTrue(Math.abs(panel().getArguments().getInt("timeEpoch") - weekOn) < 600);
    }

    @Test
    public void rentalAsksWithTheServersTextThenSendsTheCodeBySms() throws Exception {
        openOnDemand(2, "Midnight Harbour");
        activity.findViewById(R.id.moreinfo_programme_button_rental).performClick();
        // Waits for the dialog, its view and the expected text together, so the text is compared
        // only once it has been filled in.
        waitFor(() -> rentalDialog() != null && rentalDialog().getView() != null
                && SMS_TEXT.equals(((TextView) rentalDialog().getView().findViewById(R.id.rental_dialog_text)).getText().toString()));

        // Sent without "don't show again": the next rental asks again.
        rentalDialog().getView().findViewById(R.id.send_sms).performClick();
        assertSmsOpened("DC1041");
        settle();
        // Sending also dismisses the dialog.
        assertNull(rentalDialog());
        activity.findViewById(R.id.moreinfo_programme_button_rental).performClick();
        waitFor(() -> rentalDialog() != null && rentalDialog().getView() != null);
        // Without the stored choice, the second rental shows the same dialog text again.
        assertEquals(SMS_TEXT, ((TextView) rentalDialog().getView().findViewById(R.id.rental_dialog_text)).getText().toString());

        View doNotShow = rentalDialog().getView().findViewById(R.id.do_not_show_again);
        doNotShow.performClick();
        // Tapping the checkbox view toggles its selected state.
        assertTrue(doNotShow.isSelected());
        rentalDialog().getView().findViewById(R.id.send_sms).performClick();
        assertSmsOpened("DC1041");
        settle();
        // The choice is persisted through Cacher in configuration.dat and read back as
        // UserPreferences, not only held in memory.
        Object stored = Cacher.readObjectFromFile(activity, "configuration.dat");
        assertTrue(((UserPreferences) stored).doNotShowSms());

        // Stored: the rental opens the SMS app at once.
        activity.findViewById(R.id.moreinfo_programme_button_rental).performClick();
        // With the choice stored, no dialog appears: the SMS intent starts directly from the
        // button.
        assertSmsOpened("DC1041");
        settle();
        assertNull(rentalDialog());
    }

    @Test
    public void rentalDialogClosesWithoutSendingOrStoring() throws Exception {
        openOnDemand(2, "Midnight Harbour");
        activity.findViewById(R.id.moreinfo_programme_button_rental).performClick();
        waitFor(() -> rentalDialog() != null && rentalDialog().getView() != null);
        rentalDialog().getView().findViewById(R.id.do_not_show_again).performClick();
        rentalDialog().getView().findViewById(R.id.rental_close).performClick();
        settle();
        assertNull(rentalDialog());
        // Drains every started intent; none may be an SMS, since closing must not send.
        for (Intent started; (started = nextStarted(activity)) != null; )
            assertFalse(Intent.ACTION_SENDTO.equals(started.getAction()));
        // Closing drops the checkbox choice, so the model's preference stays false.
        assertFalse(app().getModel().getUserPreferences().doNotShowSms());
    }
}
