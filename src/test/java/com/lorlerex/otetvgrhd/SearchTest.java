/*
 * Drives the search panel of the main screen through its views and checks the adapter it fills,
 * then tests GenericSearchAdapter on its own. `openSearch` starts the main screen and waits for
 * the SearchFragment in the panel frame. `search` types text and taps the search action, `choose`
 * ticks rows in a spinner's dialog, and `row` scrolls a list position into view. The adapter mixes
 * three kinds of item: date strings as day headers, Program rows, and a trailing Boolean for the
 * load more row. `programs` and `rows` separate these out.
 */
package com.lorlerex.otetvgrhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorlerex.otetvgrhd.fragments.ProgramFragment;
import com.lorlerex.otetvgrhd.fragments.SearchFragment;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.widget.CheckboxSpinner;
import com.lorlerex.widget.GenericSearchAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Search: text and channel/genre choices, the messages that refuse a search, results by day
 * with headers, load more, clear, and the rows that open a program or a channel.
 */
public class SearchTest extends AppTestBase {

    /**
     * Set by openSearch and read by panel and search, so each test must call openSearch before
     * using them.
     */
    private OteTvActivity activity;

    /** Opens the search with the search button. */
    private ListView openSearch(int program) throws Exception {
        activity = startMainScreen(program);
        activity.findViewById(R.id.search_button).performClick();
        // The fragment transaction and its view creation finish later than the click, so the test
        // waits before looking up the list.
        waitFor(() -> panel() instanceof SearchFragment && panel().getView() != null);
        return (ListView) activity.findViewById(R.id.search_list);
    }

    private Fragment panel() {
        // The fragment in the panel frame, or null once the search is closed again.
        return activity.getSupportFragmentManager().findFragmentById(R.id.panel_frame);
    }

    private void search(String text) throws Exception {
        ((EditText) activity.findViewById(R.id.search_text)).setText(text);
        activity.findViewById(R.id.search_action).performClick();
        // Lets the search request and its results, or its refusal toast, come through before the
        // test checks them.
        settle();
    }

    /** Ticks the row of that title in a spinner's dialog and closes the dialog. */
    private static void choose(CheckboxSpinner spinner, String title) {
        // Tapping the spinner opens a dialog that lists its choices.
        spinner.performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by exact toString equality; every match is clicked, and a title
            // with no match leaves the choices as they were.
            if (list.getAdapter().getItem(i).toString().equals(title))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // The ticks take effect as each row is clicked; dismissing only closes the dialog.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static List<Program> programs(ListAdapter adapter) {
        List<Program> programs = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Skips the day header strings and the trailing load more Boolean.
            if (adapter.getItem(i) instanceof Program)
                programs.add((Program) adapter.getItem(i));
        }
        return programs;
    }

    /** The list's view of a row, scrolled into sight, as the user taps it. */
    private static View row(ListView list, int position) throws Exception {
        // A ListView only has child views for its visible rows, so the row is scrolled into sight
        // before it is looked up.
        list.setSelection(position);
        waitFor(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() <= position
                && position <= list.getLastVisiblePosition());
        // Child indices count from the first visible row: if position 5 is first visible, position
        // 7 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void searchShowsResultsByDayAndLoadsMore() throws Exception {
        ListView list = openSearch(1);
        search("late news");
        ListAdapter adapter = list.getAdapter();
        // Results arrive after the search returns, so the test waits for the first rows.
        waitFor(() -> adapter.getCount() > 0);

        // A header before the first program and at each change of program day (06:00 to 06:00);
        // 10 programs of about 6 a day span at least two days.
        SimpleDateFormat format = new SimpleDateFormat("E dd/MM", activity.getResources().getConfiguration().locale);
        List<Object> expected = new ArrayList<>();
        String day = null;
        for (Program p : programs(adapter)) {
            assertEquals("Late News", p.getTitle());
            // Subtracting six hours moves the day boundary to 06:00, so a program at 03:00 on the
            // 5th falls under the header for the 4th.
            String programDay = format.format(new Date((p.getStart() - 6 * 3600) * 1000L));
            if (!programDay.equals(day))
                expected.add(day = programDay);
            expected.add(p);
        }
        // With more pages available, the adapter ends with a true marker for the load more row.
        expected.add(true);
        assertEquals(10, programs(adapter).size());
        // 10 programs, at least two headers and the marker add up to 13 or more items.
        assertTrue(expected.size() >= 13);
        for (int i = 0; i < expected.size(); i++)
            assertEquals(expected.get(i), adapter.getItem(i));

        // Load more asks the service for the next page and appends it after the first.
        Program last = programs(adapter).get(9);
        // The last row is the load more row, so its button is found through that row's view.
        row(list, adapter.getCount() - 1).findViewById(R.id.search_loadmore).performClick();
        waitFor(() -> programs(adapter).size() == 20);
        // The first page stays in place and the second page starts after its last program.
        assertEquals(last, programs(adapter).get(9));
        assertTrue(programs(adapter).get(10).getStart() > last.getStart());
        // A true marker still ends the list, so more pages remain.
        assertEquals(Boolean.TRUE, adapter.getItem(adapter.getCount() - 1));
    }

    @Test
    public void aLoadedPageGivesANewDayItsHeaderBeforeItsFirstProgram() {
        GenericSearchAdapter adapter = new GenericSearchAdapter(Robolectric.setupActivity(Activity.class), null);
        int day = (int) GuideTest.day6am(0);
        // From the 06:00 day start: 07:00, then 02:00 next calendar day (still the same program
        // day), then 12:00 next day, which starts a new program day.
        Program today = program(day + 3600), tonight = program(day + 20 * 3600), tomorrow = program(day + 30 * 3600);
        adapter.setPrograms(new ArrayList<>(Arrays.asList(today)), true, 10);
        // The same day goes on without a header; a new day starts with its header.
        adapter.appendPrograms(new ArrayList<>(Arrays.asList(tonight)), true, 20);
        // This page passes false, and the expected rows below have no trailing marker.
        adapter.appendPrograms(new ArrayList<>(Arrays.asList(tomorrow)), false, 0);
        SimpleDateFormat format = new SimpleDateFormat("E dd/MM", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
        // One header at the day start, none before tonight's program, and a second header a day
        // (86400 s) later before tomorrow's program.
        assertEquals(Arrays.asList(format.format(new Date(day * 1000L)), today, tonight, format.format(new Date((day + 86400) * 1000L)), tomorrow),
                rows(adapter));
    }

    /**
     * Only start and end are set: a 30-minute program with no title or channel.
     */
    private static Program program(int start) {
        Program program = new Program();
        program.setStart(start);
        program.setEnd(start + 1800);
        return program;
    }

    private static List<Object> rows(ListAdapter adapter) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i));
        return rows;
    }

    @Test
    public void rowsOpenTheProgramAndTheChannelAndClearEmptiesTheSearch() throws Exception {
        ListView list = openSearch(1);
        search("cartoon club");
        waitFor(() -> list.getAdapter().getCount() > 0);

        // Row 0 is a day header, so row 1 is the first program.
        row(list, 1).performClick();
        waitFor(() -> panel() instanceof ProgramFragment && panel().getView() != null
                && texts(panel().getView()).contains("Cartoons for the whole family."));
        activity.onBackPressed();
        waitFor(() -> panel() instanceof SearchFragment);

        // The left part of a program row opens its channel's day rather than the program.
        row(list, 1).findViewById(R.id.epg_programme_row_left).performClick();
        waitFor(() -> channelDayShown(panel()));
        // The channel panel gets its channel through the fragment arguments under "channel".
        Channel channel = (Channel) panel().getArguments().getSerializable("channel");
        assertEquals(105, channel.getId());
        activity.onBackPressed();
        waitFor(() -> panel() instanceof SearchFragment);

        CheckboxSpinner channels = (CheckboxSpinner) activity.findViewById(R.id.multispinner_channel);
        choose(channels, "Beta News");
        // Ticking one channel makes the spinner stop counting as all checked; clear below restores
        // all.
        assertFalse(channels.allChecked());
        activity.findViewById(R.id.search_clear).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", ((EditText) activity.findViewById(R.id.search_text)).getText().toString());
        assertTrue(channels.allChecked());

        // The search button again closes the search.
        activity.findViewById(R.id.search_button).performClick();
        // The search button toggles: with the search open it removes the panel fragment.
        waitFor(() -> panel() == null);
    }

    @Test
    public void searchNeedsThreeLettersOrAChoice() throws Exception {
        ListView list = openSearch(1);
        search("ab");
        assertEquals(activity.getString(R.string.search_error_stringlimit), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Surrounding spaces are not counted, so "  ab " is still too short.
        search("  ab ");
        assertEquals(activity.getString(R.string.search_error_stringlimit), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        search("   ");
        // Spaces alone count as no text, so with no channel or genre chosen the search is refused
        // for lacking criteria.
        assertEquals(activity.getString(R.string.search_no_criteria), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        ShadowToast.reset();
        search("no such title");
        // A valid search with no matches shows its own toast and leaves the list empty.
        assertEquals(activity.getString(R.string.search_no_results), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void channelAndGenreChoicesNarrowASearchWithoutText() throws Exception {
        ListView list = openSearch(1);
        choose((CheckboxSpinner) activity.findViewById(R.id.multispinner_channel), "Epsilon Kids");
        choose((CheckboxSpinner) activity.findViewById(R.id.multispinner_genre), "Documentary");
        ShadowToast.reset();
        search("");
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Empty text is accepted when a channel or genre is chosen, so no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());
        for (Program p : programs(list.getAdapter())) {
            assertEquals("Animal Friends", p.getTitle());
            assertEquals(105, p.getChannelId());
        }
    }
}
