/*
 * Drives the main screen's side menu through simulated clicks and checks what each item opens: the
 * menu panel itself, the screens shown in the panel frame, the content screens and the banner.
 * Each test starts the main screen, then uses menu() and open() to reach a screen. row(), tap()
 * and position() scroll a ListView until a row has a view before reading or clicking it, because a
 * list only creates views for rows in sight. Assertions read the fragment in the panel frame
 * through panel() and compare its texts with the model held by app() and with the favourites and
 * alarms recorded by the service object.
 */
package com.lorlerex.otetvgrhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.fragments.MainProgramFragment;
import com.lorlerex.otetvgrhd.fragments.OnDemandFragment;
import com.lorlerex.otetvgrhd.fragments.ProgramFragment;
import com.lorlerex.otetvgrhd.fragments.SearchFragment;
import com.lorlerex.otetvgrhd.fragments.SettingsMoreFragment;
import com.lorlerex.otetvgrhd.model.Alarm;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.Suggestion;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Side menu and the screens it opens: suggestions, favourites, reminders, updates; banners.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends AppTestBase {

    /**
     * Set by each test from startMainScreen; every helper below reads it, so they can only be
     * called after that.
     */
    private OteTvActivity activity;

    /**
     * The fragment now in the panel frame, or null once a panel is closed; tests wait on this
     * turning null after close or back.
     */
    private Fragment panel() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.panel_frame);
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Reads a TextView of the current panel, so it throws if no panel or view is there; callers
     * wait for the panel first.
     */
    private String text(int id) {
        return ((TextView) panel().getView().findViewById(id)).getText().toString();
    }

    /** Opens the menu with the menu button and taps one of its items. */
    private void menu(int item) throws Exception {
        // The first click opens the side menu; settling between the clicks lets the menu lay out
        // its items before one is clicked.
        activity.findViewById(R.id.menu_button).performClick();
        settle();
        activity.findViewById(item).performClick();
        settle();
    }

    /** Opens a screen of the menu and gives its list once it holds rows. */
    private ListView open(int item, int listId) throws Exception {
        menu(item);
        // Waits for the list to hold rows as well as for the panel, since the rows arrive after
        // the panel shows; the lookup is then repeated so the returned list belongs to the panel
        // that passed the check.
        waitFor(() -> panel() instanceof SettingsMoreFragment && panel().getView() != null
                && ((ListView) panel().getView().findViewById(listId)).getAdapter().getCount() > 0);
        return (ListView) panel().getView().findViewById(listId);
    }

    /** The list's view of a row, scrolled into sight. */
    private static View row(ListView list, int position) throws Exception {
        // setSelection only asks for a scroll, and the wait covers the layout pass that makes the
        // row a child. Children are indexed from the first visible position, so with first visible
        // 3 and position 5 the child at index 2 is returned.
        list.setSelection(position);
        waitFor(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() <= position
                && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) throws Exception {
        // Passes the row's own view and id, so the list's click listener gets the same arguments
        // as from a real tap.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** The position of the row that shows that title. */
    private static int position(ListView list, String title) throws Exception {
        // Scrolls each row into sight in turn; the row's joined text must begin with the title
        // followed by a newline, so a row whose title merely starts with the searched one is
        // skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(row(list, i)).startsWith(title + "\n"))
                return i;
        }
        // Fails the test instead of returning -1, so a missing row is reported with its title.
        throw new AssertionError("no row " + title);
    }

    /** Waits until the view shows another image than its placeholder, the one from the service. */
    private void waitForImage(int id) throws Exception {
        ImageView view = (ImageView) panel().getView().findViewById(id);
        // Comparing constant states tells the placeholder apart from a loaded bitmap, since
        // drawables from the same resource share one state.
        Drawable.ConstantState placeholder = activity.getResources().getDrawable(R.drawable.empty_poster).getConstantState();
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable && view.getDrawable().getConstantState() != placeholder);
    }

    @Test
    public void menuButtonSlidesTheMenuOpenAndClosed() throws Exception {
        activity = startMainScreen(1);
        View menuButton = activity.findViewById(R.id.menu_button);
        // The button toggles the menu, and its selected state follows whether the menu is open.
        menuButton.performClick();
        settle();
        assertTrue(menuButton.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_frame).getVisibility());
        // No refresh while the menu is open
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.refresh_button).getVisibility());
        // The program screen is active at start, so its menu item is shown selected.
        assertTrue(activity.findViewById(R.id.settings_program).isSelected());
        // IPTV has no on-demand info.
        assertNull(activity.findViewById(R.id.settings_ondemand_info));

        menuButton.performClick();
        settle();
        assertFalse(menuButton.isSelected());
        // Closed, the frame is GONE rather than INVISIBLE, and refresh shows again.
        assertEquals(View.GONE, activity.findViewById(R.id.settings_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_button).getVisibility());

        // Back closes an open menu the same way.
        menuButton.performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertFalse(menuButton.isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_button).getVisibility());
        // The back press is used up by the menu, so the activity must not finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        activity = startMainScreen(2);
        // Items and titles are parallel arrays, entry i of one paired with entry i of the other;
        // the index also sets the expected refresh visibility, so the first three entries must
        // stay the ones with something to reload.
        int[] items = {R.id.settings_suggestions, R.id.settings_reminder, R.id.settings_updates, R.id.settings_favorites,
                R.id.settings_settings, R.id.settings_ondemand_info, R.id.settings_info, R.id.settings_terms};
        int[] titles = {R.string.tab_suggestions, R.string.other_reminder, R.string.other_updates, R.string.other_favorite,
                R.string.other_settings, R.string.other_ote_cinema, R.string.other_info, R.string.other_terms};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            waitFor(() -> panel() instanceof SettingsMoreFragment && panel().getView() != null);
            assertEquals(activity.getString(titles[i]), text(R.id.settings_more_header_text));
            assertEquals(View.GONE, activity.findViewById(R.id.settings_frame).getVisibility());
            // Refresh only where there is something to load again.
            assertEquals(i < 3 ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.refresh_button).getVisibility());
            if (i == 0) {
                // Suggestions may not be loaded yet, so the wait comes before the copy taken for
                // comparison.
                waitFor(() -> app().getModel().getSuggestions() != null);
                ArrayList<Suggestion> before = app().getModel().getSuggestions();
                activity.findViewById(R.id.refresh_button).performClick();
                // Compares by reference: the refresh must replace the suggestions list, not just
                // leave one in place.
                waitFor(() -> app().getModel().getSuggestions() != null && app().getModel().getSuggestions() != before);
            }
            panel().getView().findViewById(R.id.settings_more_close).performClick();
            // Close removes the panel fragment entirely, so panel() turns null and refresh is
            // visible again.
            waitFor(() -> panel() == null);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_button).getVisibility());
        }

        // On-demand and program replace the content frame instead of opening a panel, and
        // getActiveScreen reports the id of the chosen menu item.
        menu(R.id.settings_ondemand);
        waitFor(() -> content() instanceof OnDemandFragment);
        assertEquals(R.id.settings_ondemand, activity.getActiveScreen());
        menu(R.id.settings_program);
        waitFor(() -> content() instanceof MainProgramFragment);
        assertEquals(R.id.settings_program, activity.getActiveScreen());

        menu(R.id.settings_newsletter);
        // The newsletter item starts a browser view intent; only its scheme is checked.
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://"));

        // The search button opens the search over the screen.
        activity.findViewById(R.id.search_button).performClick();
        waitFor(() -> panel() instanceof SearchFragment);
    }

    @Test
    public void suggestionsShowTheirDetailAndOpenTheChannelOrTheProgram() throws Exception {
        activity = startMainScreen(1);
        ListView list = open(R.id.settings_suggestions, R.id.suggestion_list);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is cast to TextView, so the first row is a single text view showing the title.
        assertEquals("Football tonight", ((TextView) row(list, 0)).getText().toString());

        // Tapping a row hides the list and fills the detail views inside the same panel.
        tap(list, position(list, "Football tonight"));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Football tonight", text(R.id.moreinfo_programme_name));
        assertEquals("Gamma Sport", text(R.id.more_info_details));
        assertEquals("The big match of the week, live.", text(R.id.abstract_text));
        assertEquals(activity.getString(R.string.suggestion_channel_program_button), text(R.id.suggestion_moreinfo));
        waitForImage(R.id.more_info_cinema_poster);
        // A suggestion tied to a channel opens that channel's day in the panel, and the channel
        // passed in its arguments has id 103.
        panel().getView().findViewById(R.id.suggestion_moreinfo).performClick();
        waitFor(() -> channelDayShown(panel()));
        assertEquals(103, ((Channel) panel().getArguments().getSerializable("channel")).getId());
        // Back returns from the channel day to the menu screen, not to the main screen.
        activity.onBackPressed();
        waitFor(() -> panel() instanceof SettingsMoreFragment);

        // Close goes back from the detail to the list.
        panel().getView().findViewById(R.id.settings_more_close).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // A suggestion for a program shows the other button label and opens the program screen,
        // recognised by its description text.
        tap(list, position(list, "The Long Road"));
        assertEquals(activity.getString(R.string.suggestion_program_button), text(R.id.suggestion_moreinfo));
        panel().getView().findViewById(R.id.suggestion_moreinfo).performClick();
        waitFor(() -> panel() instanceof ProgramFragment && panel().getView() != null
                && texts(panel().getView()).contains("Two brothers cross the country to find their father."));
    }

    @Test
    public void favouritesListEveryChannelFavouritesFirstAndATapTogglesOne() throws Exception {
        activity = startMainScreen(1);
        ListView list = open(R.id.settings_favorites, R.id.suggestion_list);
        assertEquals(app().getModel().getChannels().size(), list.getAdapter().getCount());
        // The starting order is alphabetical by title.
        assertEquals(Arrays.asList("Alpha One", "Beta News", "Epsilon Kids", "Gamma Sport", "Zeta Info"), titles(list));

        // Each tap toggles a channel and the list is sorted again with favourites first and each
        // group alphabetical, so after Zeta Info and then Beta News, both lead in title order.
        tap(list, position(list, "Zeta Info"));
        waitFor(() -> titles(list).get(0).equals("Zeta Info"));
        tap(list, position(list, "Beta News"));
        waitFor(() -> titles(list).get(0).equals("Beta News"));
        assertEquals(Arrays.asList("Beta News", "Zeta Info", "Alpha One", "Epsilon Kids", "Gamma Sport"), titles(list));
        // The service keeps favourite ids under the device code; 102 and 106 are the two channels
        // tapped.
        assertEquals(new HashSet<>(Arrays.asList(102, 106)), service.getFavourites(DataDownloader.uuidCode));
        // Row 1 is Zeta Info, a favourite, so its favorites_item view is selected; row 2 is Alpha
        // One, which is not.
        assertTrue(row(list, 1).findViewById(R.id.favorites_item).isSelected());
        assertFalse(row(list, 2).findViewById(R.id.favorites_item).isSelected());

        // A second tap removes Zeta Info, which drops to the end of the alphabetical rest, leaving
        // only 102 at the service.
        tap(list, position(list, "Zeta Info"));
        waitFor(() -> titles(list).get(4).equals("Zeta Info"));
        assertEquals(new HashSet<>(Arrays.asList(102)), service.getFavourites(DataDownloader.uuidCode));
        assertFalse(row(list, 4).findViewById(R.id.favorites_item).isSelected());
    }

    /**
     * Reads titles from the adapter's items rather than from row views, so no scrolling is needed;
     * each item must be a Channel.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((Channel) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    @Test
    public void remindersListTheAlarmsOfTheServiceAndOpenOrDeleteThem() throws Exception {
        activity = startMainScreen(1);
        // Takes the program behind the first program item of the main grid from that view's tag.
        Program program = (Program) find(activity.findViewById(R.id.main_program_horizontal_wrapper), R.id.main_program_prog_item).getTag();
        // Adds the alarm through the app and waits until the service has recorded it, so the
        // reminder list has exactly one row.
        app().addRemoveAlarm(activity, new Alarm(program), true, 300, null);
        waitFor(() -> service.getAlarmProgramIds(DataDownloader.uuidCode).contains(program.getId()));

        ListView list = open(R.id.settings_reminder, R.id.suggestion_list);
        assertEquals(1, list.getAdapter().getCount());
        Locale locale = activity.getResources().getConfiguration().locale;
        // The program start is in seconds, hence the factor 1000 for Date; both expected formats
        // use the device locale.
        Date start = new Date(program.getStart() * 1000L);
        View row = row(list, 0);
        assertEquals(new SimpleDateFormat("HH:mm", locale).format(start), ((TextView) row.findViewById(R.id.reminder_row_time)).getText().toString());
        assertEquals(new SimpleDateFormat("EEE dd/MM", locale).format(start), ((TextView) row.findViewById(R.id.reminder_row_date)).getText().toString());
        assertEquals(app().getModel().getChannelById(program.getChannelId()).getTitle(),
                ((TextView) row.findViewById(R.id.reminder_row_channel_name)).getText().toString());
        assertEquals(program.getTitle(), ((TextView) row.findViewById(R.id.reminder_row_program_name)).getText().toString());

        // Tapping a reminder opens its program, recognised by the description text.
        tap(list, 0);
        waitFor(() -> panel() instanceof ProgramFragment && panel().getView() != null
                && texts(panel().getView()).contains(program.getDescription()));
        activity.onBackPressed();
        waitFor(() -> panel() instanceof SettingsMoreFragment);

        // Deleting through the row's button empties both the adapter and the service, and the
        // empty-list message appears.
        row(list, 0).findViewById(R.id.reminder_row_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(service.getAlarmProgramIds(DataDownloader.uuidCode).isEmpty());
        assertEquals(activity.getString(R.string.no_reminders_found), text(R.id.suggestion_emptylist));
    }

    @Test
    public void updatesShowTheOfferAndItsButtonOpensItsAddress() throws Exception {
        activity = startMainScreen(1);
        ListView list = open(R.id.settings_updates, R.id.offer_list);
        // Three offers; the detail follows the same pattern as suggestions, hiding the list and
        // filling the detail views.
        assertEquals(3, list.getAdapter().getCount());

        tap(list, position(list, "Double speed internet"));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Double speed internet", text(R.id.moreinfo_offers_title));
        assertEquals("Twice the speed for the same price for three months.", text(R.id.moreinfo_offers_details));
        assertEquals("Learn more", text(R.id.moreinfo_offers_button));
        waitForImage(R.id.moreinfo_offers_pic);
        // The button opens the offer's address in a browser.
        panel().getView().findViewById(R.id.moreinfo_offers_button).performClick();
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.tv-provider.example/offers/speed", browser.getDataString());

        // An offer without an action has no button.
        panel().getView().findViewById(R.id.settings_more_close).performClick();
        tap(list, position(list, "Weekend cinema"));
        assertEquals("Weekend cinema", text(R.id.moreinfo_offers_title));
        assertEquals(View.GONE, panel().getView().findViewById(R.id.moreinfo_offers_button).getVisibility());
        waitForImage(R.id.moreinfo_offers_pic);

        // Left before its image task runs: the task runs afterwards all the same.
        panel().getView().findViewById(R.id.settings_more_close).performClick();
        // Collecting tasks instead of running them holds back the image task, so back can close
        // the panel before the image is loaded.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap(list, position(list, "Double speed internet"));
        activity.onBackPressed();
        waitFor(() -> panel() == null);
        assertFalse(held.isEmpty());
        // Running the held tasks only after the panel is gone makes any failure on the removed
        // views surface in this test.
        for (Runnable task : held)
            task.run();
        settle();
    }

    @Test
    public void bannerFollowsTheScreenAndOpensItsSuggestionOrOffer() throws Exception {
        activity = startMainScreen(2);
        ImageView banner = (ImageView) activity.findViewById(R.id.banner_image);
        // The banner's tag is compared by reference with the model's banner, so the wait ends only
        // once the main banner is bound and shown.
        waitFor(() -> banner.getTag() == app().getModel().getMainBanner() && banner.getVisibility() == View.VISIBLE);
        assertTrue(banner.getDrawable() instanceof BitmapDrawable);

        // The main banner points at a suggestion; the suggestions then show their own banner.
        banner.performClick();
        waitFor(() -> panel() instanceof SettingsMoreFragment && panel().getView() != null
                && panel().getView().findViewById(R.id.settings_more_suggestions_wrapper).getVisibility() == View.VISIBLE);
        assertEquals("The Long Road", text(R.id.moreinfo_programme_name));
        // The non-null check keeps the wait from passing while both the tag and the model's
        // suggestions banner are still null.
        waitFor(() -> banner.getTag() != null && banner.getTag() == app().getModel().getSuggestionsBanner());
        activity.onBackPressed();
        waitFor(() -> panel() == null);

        // The on-demand banner points at an offer.
        menu(R.id.settings_ondemand);
        // Same null guard, here for the on-demand banner that follows the content screen.
        waitFor(() -> banner.getTag() != null && banner.getTag() == app().getModel().getOnDemandBanner());
        banner.performClick();
        waitFor(() -> panel() instanceof SettingsMoreFragment && panel().getView() != null
                && panel().getView().findViewById(R.id.settings_more_offer_wrapper).getVisibility() == View.VISIBLE);
        assertEquals("Double speed internet", text(R.id.moreinfo_offers_title));
        waitForImage(R.id.moreinfo_offers_pic);
    }
}
