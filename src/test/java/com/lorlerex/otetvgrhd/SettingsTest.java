/*
 * Covers the settings page and the info pages of the main screen's side menu, both opened through
 * openMenuItem, which other tests in the package also use. The first test follows a full save: an
 * upload to the fake backend, the preferences cached in configuration.dat, and, for a language
 * change, the main screen finishing with a show-again result that InitialActivity answers by
 * loading the start data again in Greek. The second test opens each info page and checks that it
 * shows the service's text as rendered text.
 */
package com.lorlerex.otetvgrhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.Cacher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings page of the side menu and the info pages.
 */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsSaveUploadsChangeAndLanguageChangeStartsAgain() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        storePreferences(UserPreferences.PROGRAM_IPTV, false);
        InitialActivity initial = startApp();
        // Takes the termination intent that ends the start sequence, so later checks of started
        // activities begin with nothing queued.
        nextStarted(initial);
        final OteTvActivity activity = Robolectric.buildActivity(OteTvActivity.class).setup().get();
        // Suggestions are opened in English first so the Greek reload further down can be compared
        // with them.
        final View suggestions = openMenuItem(activity, R.id.settings_suggestions);
        waitFor(() -> texts(suggestions).contains("Football tonight"));
        final View panel = openMenuItem(activity, R.id.settings_settings);
        assertTrue(find(panel, R.id.settings_en).isSelected());
        assertTrue(find(panel, R.id.settings_iptv).isSelected());
        assertFalse(find(panel, R.id.settings_subscriber).isSelected());

        // A subscription change is uploaded and stored; the page stays
        find(panel, R.id.settings_subscriber).performClick();
        find(panel, R.id.save_settings).performClick();
        // The save is uploaded first and stored after, so the test waits for the cached file to
        // show the new subscription.
        waitFor(() -> ((UserPreferences) Cacher.readObjectFromFile(context, "configuration.dat")).isSubscribed());
        String uuid = DataDownloader.uuidCode;
        // Only the first value changes between this save and the language save below.
        assertArrayEquals(new int[]{2, 1, 1}, service.getPreferences(uuid));
        assertFalse(activity.isFinishing());

        // A language change finishes the main screen with result 101, the strings now Greek
        find(panel, R.id.settings_el).performClick();
        assertFalse(find(panel, R.id.settings_en).isSelected());
        find(panel, R.id.save_settings).performClick();
        // Saving a language change finishes the activity rather than staying on the page.
        waitFor(activity::isFinishing);
        assertEquals(InitialActivity.ACTIVITY_RESULT_SHOW_AGAIN, shadowOf(activity).getResultCode());
        assertArrayEquals(new int[]{1, 1, 1}, service.getPreferences(uuid));
        assertEquals(UserPreferences.LANGUAGE_EL,
                ((UserPreferences) Cacher.readObjectFromFile(context, "configuration.dat")).getLang());
        assertEquals("Πληροφορίες", context.getString(R.string.other_info));
        // The channels are dropped, so they are loaded again in the new language.
        assertNull(app().getModel().getChannels());

        // InitialActivity takes the result and starts again: the start data comes back in Greek
        initial.onActivityResult(InitialActivity.ACTIVITY_RESULT_OTE, InitialActivity.ACTIVITY_RESULT_SHOW_AGAIN, null);
        waitFor(() -> shadowOf(initial).peekNextStartedActivity() != null);
        assertEquals(TerminationActivity.class.getName(), nextStarted(initial).getComponent().getClassName());
        boolean greek = false;
        for (Genre genre : app().getModel().getGenres())
            greek |= "Γενικά".equals(genre.getName());
        assertTrue(greek);
        // The suggestions are loaded again, in Greek, with their banner
        final OteTvActivity greekActivity = Robolectric.buildActivity(OteTvActivity.class).setup().get();
        final View greekSuggestions = openMenuItem(greekActivity, R.id.settings_suggestions);
        waitFor(() -> texts(greekSuggestions).contains("Ποδόσφαιρο απόψε"));
        final View banner = greekActivity.findViewById(R.id.banner_image);
        // The banner view's tag must be the very banner object the model holds, compared by
        // identity.
        waitFor(() -> banner.getTag() != null && banner.getTag() == app().getModel().getSuggestionsBanner());
    }

    @Test
    public void infoPagesShowTheServiceTexts() throws Exception {
        OteTvActivity activity = startMainScreen(UserPreferences.PROGRAM_SAT);
        // The three arrays are read together by index, so they must stay the same length and in
        // the same order.
        int[] items = {R.id.settings_ondemand_info, R.id.settings_info, R.id.settings_terms};
        int[] titles = {R.string.other_ote_cinema, R.string.other_info, R.string.other_terms};
        String[] heads = {"Films on demand", "About", "Terms of use"};
        for (int i = 0; i < items.length; i++) {
            final View panel = openMenuItem(activity, items[i]);
            final String head = heads[i];
            waitFor(() -> texts(panel).contains(head));
            String text = texts(panel);
            assertTrue(text.contains(activity.getString(titles[i])));
            // No raw HTML tags in the shown text, so the service's HTML is rendered rather than
            // shown as source.
            assertFalse(text.contains("<h3>"));
        }
    }

    /** Opens the side menu, taps the item and returns the panel area it opens in. */
    static View openMenuItem(OteTvActivity activity, int item) throws Exception {
        activity.findViewById(R.id.menu_button).performClick();
        // Lets the side menu open before its item is tapped.
        settle();
        activity.findViewById(item).performClick();
        settle();
        // Returns the panel frame itself; the page opened in it may fill in later, so callers wait
        // on its text.
        return activity.findViewById(R.id.panel_frame);
    }
}
