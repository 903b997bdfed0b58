/*
 * Tests InitialActivity's first run and its settings page, the termination screen in both of its
 * forms, and whether the main screen shows its startup guide. In these tests the start sequence
 * ends by starting TerminationActivity, which several tests use to check that a start completed.
 * The termination tests either build that screen from the started intent or set a termination date
 * on the model directly. `addViewer` installs fake activities that view a link scheme, so the
 * store button's choice between a browser link and a store link can be seen.
 */
package com.lorlerex.otetvgrhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.Cacher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The start and first-run settings page, the termination screen and the startup guide.
 */
public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsSettingsPageStoresItAndStarts() throws Exception {
        final Application context = RuntimeEnvironment.getApplication();
        final InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        assertNotNull(initial.findViewById(R.id.initial_otelogo));
        // The logo shows at once and the settings page comes later, so the test waits for its next
        // button.
        waitFor(() -> initial.findViewById(R.id.settings_next) != null);
        // An English device: English and IPTV preset, the startup guide on
        assertTrue(initial.findViewById(R.id.settings_en).isSelected());
        assertFalse(initial.findViewById(R.id.settings_el).isSelected());
        assertTrue(initial.findViewById(R.id.settings_iptv).isSelected());
        assertTrue(initial.findViewById(R.id.settings_show_guide).isSelected());

        initial.findViewById(R.id.settings_el).performClick();
        initial.findViewById(R.id.settings_satelite).performClick();
        // Language and program type each act as a pair: selecting one side deselects the other.
        assertFalse(initial.findViewById(R.id.settings_en).isSelected());
        assertFalse(initial.findViewById(R.id.settings_iptv).isSelected());
        // Ends on Greek, IPTV, subscribed and no startup guide, the values checked below.
        initial.findViewById(R.id.settings_iptv).performClick();
        initial.findViewById(R.id.settings_subscriber).performClick();
        initial.findViewById(R.id.settings_show_guide).performClick();
        initial.findViewById(R.id.settings_next).performClick();
        waitFor(() -> shadowOf(initial).peekNextStartedActivity() != null);

        // The start data is loaded with the choice; the expiry check leads to the termination screen only
        assertEquals(TerminationActivity.class.getName(), nextStarted(initial).getComponent().getClassName());
        // Exactly one activity is started: the termination screen, and nothing after it.
        assertNull(nextStarted(initial));
        assertArrayEquals(new int[]{1, 1, 1}, service.getPreferences(DataDownloader.uuidCode));
        assertFalse(app().getModel().getChannels().isEmpty());
        UserPreferences stored = (UserPreferences) Cacher.readObjectFromFile(context, "configuration.dat");
        assertEquals(UserPreferences.LANGUAGE_EL, stored.getLang());
        assertEquals(UserPreferences.PROGRAM_IPTV, stored.getProgramType());
        assertTrue(stored.isSubscribed());
        // The guide was turned off on the page, so the stored preference is off.
        assertFalse(stored.showStartupGuide(context));
        // The strings follow the language chosen
        assertEquals("Ευχαριστούμε!", context.getString(R.string.termination_line_three));

        // A later start (a new process: the model holds the defaults) reads the page's choice and skips the page
        app().getModel().setUserPreferences(new UserPreferences());
        InitialActivity later = startApp();
        // With stored preferences the settings page is skipped.
        assertNull(later.findViewById(R.id.settings_next));
        assertEquals(TerminationActivity.class.getName(), nextStarted(later).getComponent().getClassName());
        assertEquals(UserPreferences.PROGRAM_IPTV, app().getModel().getUserPreferences().getProgramType());
        assertTrue(app().getModel().getUserPreferences().isSubscribed());
    }

    @Test
    @Config(qualifiers = "el-w1280dp-h800dp-land-mdpi")
    public void firstRunOnGreekDevicePresetsGreek() throws Exception {
        final InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        waitFor(() -> initial.findViewById(R.id.settings_next) != null);
        assertTrue(initial.findViewById(R.id.settings_el).isSelected());
        assertFalse(initial.findViewById(R.id.settings_en).isSelected());
    }

    @Test
    public void terminationScreenAfterTheDateOffersTheStoreAndBackLeaves() throws Exception {
        storePreferences(UserPreferences.PROGRAM_IPTV, false);
        // The intent the start sequence sends to the termination screen, replayed to build it.
        Intent intent = nextStarted(startApp());
        TerminationActivity termination = Robolectric.buildActivity(TerminationActivity.class, intent).setup().get();
        String texts = texts(termination.getWindow().getDecorView());
        assertTrue(texts.contains(termination.getString(R.string.termination_final)));
        assertTrue(texts.contains(termination.getString(R.string.termination_line_two)));
        assertTrue(texts.contains(termination.getString(R.string.termination_line_three)));
        // Past the date the close button is hidden.
        assertEquals(View.GONE, termination.findViewById(R.id.termination_close_activity).getVisibility());

        // No store app: the browser opens the store page
        Application context = RuntimeEnvironment.getApplication();
        // With activity checks on, starting an intent that no activity handles throws instead of
        // passing, so only the installed viewers decide what opens.
        shadowOf(context).checkActivities(true);
        addViewer("http", "browser");
        termination.findViewById(R.id.termination_open_playstore).performClick();
        // With only a browser installed, the store button opens an http link.
        assertEquals("http", nextStarted(termination).getData().getScheme());
        addViewer("market", "store");
        termination.findViewById(R.id.termination_open_playstore).performClick();
        // Once a market viewer exists, the store button opens the market link instead.
        assertEquals("market", nextStarted(termination).getData().getScheme());

        // Back closes the screen and sends InitialActivity the EXIT extra, on which it closes at once
        termination.onBackPressed();
        assertTrue(termination.isFinishing());
        Intent exit = nextStarted(termination);
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // CLEAR_TOP brings back the InitialActivity already running instead of stacking a new one.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        InitialActivity closing = Robolectric.buildActivity(InitialActivity.class, exit).setup().get();
        // Started with EXIT, InitialActivity finishes during setup and never builds its logo.
        assertTrue(closing.isFinishing());
        assertNull(closing.findViewById(R.id.initial_otelogo));
    }

    @Test
    public void terminationScreenBeforeTheDateShowsTheDateAndCloses() throws Exception {
        // A termination date 30 days ahead, in seconds since the epoch.
        long date = System.currentTimeMillis() / 1000 + 30 * 86400;
        // As if the expiry check had answered a date ahead
        app().getModel().setTerminationDate(date);
        TerminationActivity termination = Robolectric.buildActivity(TerminationActivity.class).setup().get();
        // Formatted in the default time zone with the pattern the screen's text uses.
        String day = new SimpleDateFormat("dd-MM-yyyy").format(new Date(date * 1000));
        assertTrue(texts(termination.getWindow().getDecorView()).contains(termination.getString(R.string.termination_line_one, day)));
        View close = termination.findViewById(R.id.termination_close_activity);
        // Before the date the screen can be closed.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(termination.isFinishing());
    }

    @Test
    public void startupGuideShowsUnlessTurnedOffOrSuppressed() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The second argument turns the startup guide on here; the other tests pass false.
        storePreferences(UserPreferences.PROGRAM_IPTV, true);
        startApp();
        OteTvActivity shown = Robolectric.buildActivity(OteTvActivity.class).setup().get();
        View guide = shown.findViewById(R.id.guide_panel);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertTrue(texts(guide).contains(shown.getString(R.string.main_startup_guide_title)));
        shown.findViewById(R.id.guide_close).performClick();
        assertEquals(View.GONE, guide.getVisibility());

        Intent suppressed = new Intent(context, OteTvActivity.class).putExtra(InitialActivity.EXTRA_DO_NOT_SHOW_GUIDE, true);
        // The extra hides the guide for this start even though the preference is still on.
        OteTvActivity restarted = Robolectric.buildActivity(OteTvActivity.class, suppressed).setup().get();
        assertEquals(View.GONE, restarted.findViewById(R.id.guide_panel).getVisibility());

        // Turning the preference off hides the guide on a normal start too.
        app().getModel().getUserPreferences().setShowStartupGuide(context, false);
        OteTvActivity turnedOff = Robolectric.buildActivity(OteTvActivity.class).setup().get();
        assertEquals(View.GONE, turnedOff.findViewById(R.id.guide_panel).getVisibility());
    }

    /** Installs an activity that views the scheme's links. */
    private static void addViewer(String scheme, String name) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A component in a made-up package that exists only in the shadow package manager.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Intents from startActivity always carry CATEGORY_DEFAULT, so the filter must include it
        // for the viewer to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
