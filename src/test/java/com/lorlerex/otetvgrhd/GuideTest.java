/*
 * Robolectric tests of the main screen's programme guide, driven by views and the shared model
 * through AppTestBase. Most tests start the main screen with program 2, wait until the grid of the
 * current program day is drawn, then click categories, scroll, or use the day picker and now/next
 * panel. Changes that load data are waited for with waitFor, while category clicks are asserted at
 * once. The helpers at the end read the grid, logo list and day button, and compute each program
 * day's 06:00 in the default time zone, which the base class sets.
 */
package com.lorlerex.otetvgrhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.fragments.MainProgramDaysFragment;
import com.lorlerex.otetvgrhd.fragments.MainProgramFragment;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.DayProgramItem;
import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.model.NowNextGroup;
import com.lorlerex.otetvgrhd.model.Program;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The programme guide and now/next, with the rules they rest on: the category
 * filter and the bounds of the available days.
 */
public class GuideTest extends AppTestBase {

    /** Satellite channels of the stand-in's data, in the model's order. */
    private static final List<Integer> ALL = Arrays.asList(101, 102, 103, 104, 105, 106);

    /**
     * Checks the first drawn day: channel order, hour header, the now line, the size and position
     * of every cell, and the category bar.
     */
    @Test
    public void guideDrawsOneDayOfAllChannelsByTimeScrolledToNow() throws Exception {
        OteTvActivity a = startMainScreen(2);
        waitFor(() -> drawn(a, day6am(0)));

        assertEquals(ALL, ids(logos(a)));
        // Children 1 and 19 are eighteen apart, matching the eighteen hours from 06:00 to
        // midnight.
        TextView six = (TextView) ((ViewGroup) a.findViewById(R.id.hour_wrapper)).getChildAt(1);
        TextView midnight = (TextView) ((ViewGroup) a.findViewById(R.id.hour_wrapper)).getChildAt(19);
        assertEquals("06:00", six.getText().toString());
        assertEquals("00:00", midnight.getText().toString());
        View line = a.findViewById(R.id.main_program_now_line);
        assertEquals(View.VISIBLE, line.getVisibility());
        // The now line spans the whole grid height, and its left edge lines up with the now marker
        // on the hour strip.
        assertEquals(grid(a).getHeight(), line.getHeight());
        assertEquals(line.getLeft(), a.findViewById(R.id.main_program_hours_now_line).getLeft());
        LinearLayout grid = grid(a);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            assertEquals((int) ALL.get(r), ((DayProgramItem) row.getTag()).getChannel().getId());
            View nowCell = null;
            for (View cell : cells(row)) {
                Program p = (Program) cell.getTag();
                assertEquals((int) ALL.get(r), p.getChannelId());
                // placed by its start under the hour header, as wide as it lasts
                assertEquals(six.getLeft() + (p.getStart() - day6am(0)) * six.getWidth() / 3600f, cell.getLeft(), 1.5);
                assertEquals((p.getEnd() - p.getStart()) * six.getWidth() / 3600f, cell.getWidth(), 1.5);
                // The first selected cell in a row is taken as that channel's now cell.
                if (nowCell == null && cell.isSelected())
                    nowCell = cell;
            }
            assertTrue(((Program) nowCell.getTag()).isNowProgram());
            // The cell and the now line must overlap horizontally, which holds when each interval
            // starts before the other ends.
            assertTrue(nowCell.getLeft() <= line.getRight() && line.getLeft() <= nowCell.getRight());
        }
        // Scrolling to now happens after the draw, so the day button is checked once the line is
        // in view.
        waitFor(() -> nowInView(a));
        assertEquals(format(a, day6am(0)), dayButton(a).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_program_nownext).getVisibility());
        // All, the server's genres but the hidden "Service", Favourites; All selected
        assertEquals("All\nGeneral\nSports\nMovies\nFavourites\n", texts(a.findViewById(R.id.categories_layout)));
        assertTrue(category(a, "All").isSelected());
    }

    /**
     * Category clicks filter the grid rows and the logo list at once, with no wait; opening
     * now/next under a category lists only its channels.
     */
    @Test
    public void categoryFilterShowsItsChannelsInRowsLogosAndNowNext() throws Exception {
        OteTvActivity a = startMainScreen(2);
        waitFor(() -> drawn(a, day6am(0)));
        // Set on the model before the click, so the Favourites filter must read the flag at the
        // time of the click.
        app().getModel().getChannelById(105).setFavorite(true);

        category(a, "Sports").performClick();
        assertEquals(Arrays.asList(103), visibleRows(a));
        assertEquals(Arrays.asList(103), ids(logos(a)));
        assertTrue(category(a, "Sports").isSelected() && !category(a, "All").isSelected());
        category(a, "General").performClick();
        assertEquals(Arrays.asList(101, 102, 105), visibleRows(a));
        category(a, "Favourites").performClick();
        assertEquals(Arrays.asList(105), visibleRows(a));
        assertEquals(Arrays.asList(105), ids(logos(a)));
        category(a, "All").performClick();
        assertEquals(ALL, visibleRows(a));
        assertEquals(ALL, ids(logos(a)));

        category(a, "Movies").performClick();
        a.findViewById(R.id.main_program_nownext).performClick();
        ListView now = (ListView) a.findViewById(R.id.main_program_now_list);
        // The now/next list fills asynchronously, so the test waits before counting its rows.
        waitFor(() -> now.isShown() && now.getAdapter().getCount() > 0);
        assertEquals(1, now.getAdapter().getCount());
        assertEquals(104, ((NowNextGroup) now.getAdapter().getItem(0)).getChannel().getId());
        assertEquals(Arrays.asList(104), ids(logos(a)));
    }

    /**
     * Works on a bare model: initial data with no genres leaves the list empty, and a later call
     * with null genres keeps the genres already held.
     */
    @Test
    public void startDataWithoutGenresKeepsTheCategoriesHeld() {
        OteTvModel model = new OteTvModel();
        model.initApplicationData(RuntimeEnvironment.getApplication(), null, null, null);
        assertTrue(model.getGenres().isEmpty());
        model.initApplicationData(RuntimeEnvironment.getApplication(), new Genre[]{new Genre("Sports", 3)}, null, null);
        model.initApplicationData(RuntimeEnvironment.getApplication(), null, null, null);
        List<Integer> ids = new ArrayList<>();
        for (Genre genre : model.getGenres())
            ids.add(genre.getId());
        // The server's genre sits between the special All and Favourites entries.
        assertEquals(Arrays.asList(Genre.SPECIAL_ALL_ID, 3, Genre.SPECIAL_FAVORITE_ID), ids);
    }

    /**
     * Scrolling to the grid's right end loads the next day, and scrolling back to the left edge
     * returns to the current day.
     */
    @Test
    public void scrollingPastTheGridsEdgesLoadsTheNextAndThePreviousDay() throws Exception {
        OteTvActivity a = startMainScreen(2);
        waitFor(() -> drawn(a, day6am(0)));
        HorizontalScrollView scroll = (HorizontalScrollView) a.findViewById(R.id.day_program_horizontal);

        scroll.scrollTo(grid(a).getWidth(), 0);
        waitFor(() -> drawn(a, day6am(1)));
        assertEquals(format(a, day6am(1)), dayButton(a).getText().toString());
        // On a day other than the current one the now line is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.main_program_now_line).getVisibility());

        scroll.scrollTo(0, 0);
        waitFor(() -> drawn(a, day6am(0)));
        assertEquals(format(a, day6am(0)), dayButton(a).getText().toString());
        // Returning to the current day scrolls the grid back to the now line.
        waitFor(() -> nowInView(a));
    }

    /**
     * The picker lists nine days, from the day before the current one through seven days after it,
     * with the current day selected.
     */
    @Test
    public void dayPickerListsTheAvailableDaysAndNow() throws Exception {
        OteTvActivity a = startMainScreen(2);
        waitFor(() -> drawn(a, day6am(0)));

        List<TextView> days = openDayPicker(a);
        assertEquals(9, days.size());
        for (int i = 0; i < days.size(); i++) {
            // Row i shows day i - 1, so row 1 is the current day.
            assertEquals(format(a, day6am(i - 1)), days.get(i).getText().toString());
            assertEquals(i == 1, days.get(i).isSelected());
        }
        // Row 3 is day 2; choosing it closes the picker.
        days.get(3).performClick();
        waitFor(() -> drawn(a, day6am(2)));
        assertNull(a.getSupportFragmentManager().findFragmentByTag(MainProgramDaysFragment.TAG));

        // The reopened picker marks the day now shown, not the current one.
        assertTrue(openDayPicker(a).get(3).isSelected());
        View dialog = a.getSupportFragmentManager().findFragmentByTag(MainProgramDaysFragment.TAG).getView();
        dialog.findViewById(R.id.main_program_days_now).performClick();
        waitFor(() -> drawn(a, day6am(0)) && nowInView(a));
    }

    /**
     * At the first and last available day a step beyond them is ignored; as the test shows,
     * loadDayPrograms(true) steps back a day and false steps forward.
     */
    @Test
    public void dayStepsStayWithinTheAvailableDays() throws Exception {
        OteTvActivity a = startMainScreen(2);
        waitFor(() -> drawn(a, day6am(0)));
        MainProgramFragment guide = (MainProgramFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        openDayPicker(a).get(0).performClick();
        waitFor(() -> drawn(a, day6am(-1)));
        Object first = dayButton(a).getTag(R.id.date_epoch);
        guide.loadDayPrograms(true);
        // A refused step changes nothing visible, so the looper is just run for a while before the
        // day button's epoch tag is compared.
        settle();
        assertEquals(first, dayButton(a).getTag(R.id.date_epoch));
        assertTrue(drawn(a, day6am(-1)));

        openDayPicker(a).get(8).performClick();
        waitFor(() -> drawn(a, day6am(7)));
        Object last = dayButton(a).getTag(R.id.date_epoch);
        guide.loadDayPrograms(false);
        settle();
        assertEquals(last, dayButton(a).getTag(R.id.date_epoch));
        assertTrue(drawn(a, day6am(7)));
        guide.loadDayPrograms(true);
        // Stepping back from the last day still works, which shows the refusal applies only at the
        // bound.
        waitFor(() -> drawn(a, day6am(6)));
    }

    /**
     * Checks each channel's now and next pair, the progress bar, a row without a next program, and
     * that the close button and the first back press hide the panel.
     */
    @Test
    public void nowNextShowsEachChannelsCurrentAndNextProgramUntilClosedOrBack() throws Exception {
        OteTvActivity a = startMainScreen(2);
        waitFor(() -> drawn(a, day6am(0)));
        View group = a.findViewById(R.id.main_program_nownext_group);
        ListView list = (ListView) a.findViewById(R.id.main_program_now_list);

        a.findViewById(R.id.main_program_nownext).performClick();
        waitFor(() -> list.isShown() && list.getChildCount() > 0);
        assertEquals(ALL.size(), list.getAdapter().getCount());
        for (int i = 0; i < ALL.size(); i++) {
            NowNextGroup g = (NowNextGroup) list.getAdapter().getItem(i);
            assertEquals((int) ALL.get(i), g.getChannel().getId());
            assertTrue(g.getNowProgram().isNowProgram());
            // The next program starts exactly when the current one ends.
            assertEquals(g.getNowProgram().getEnd(), g.getNextProgram().getStart());
        }
        NowNextGroup first = (NowNextGroup) list.getAdapter().getItem(0);
        View now = list.getChildAt(0).findViewById(R.id.main_program_now_wrapper);
        View next = list.getChildAt(0).findViewById(R.id.main_program_next_wrapper);
        assertEquals(first.getNowProgram().getTitle(), title(now));
        assertEquals(first.getNextProgram().getTitle(), title(next));
        Program p = first.getNowProgram();
        // Whole points, as the bar shows them; the second may change between the two.
        int expected = (int) ((System.currentTimeMillis() / 1000 - p.getStart()) * 100f / (p.getEnd() - p.getStart()));
        // For example, a program from 1000 to 4600 seen at 2800 gives 1800 * 100 / 3600 = 50.
        assertEquals(expected, ((ProgressBar) now.findViewById(R.id.main_program_now_progressbar)).getProgress(), 1);
        // A row drawn again for a channel with no next program shows none.
        first.setNextProgram(null);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // The rebound row is drawn on a later layout pass, so its visibility is waited for.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.main_program_next_wrapper).getVisibility() != View.VISIBLE);
        assertEquals(first.getNowProgram().getTitle(), title(list.getChildAt(0).findViewById(R.id.main_program_now_wrapper)));

        a.findViewById(R.id.nownext_close_button).performClick();
        assertEquals(View.GONE, group.getVisibility());
        a.findViewById(R.id.main_program_nownext).performClick();
        waitFor(() -> group.isShown());
        // The first back press only hides the open panel; the second one finishes the activity.
        a.onBackPressed();
        assertEquals(View.GONE, group.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    //region Helpers

    /** 06:00 of the program day offset days from the current one, in epoch seconds. */
    static long day6am(int offset) {
        // Uses the default time zone, so the program day follows the base class's zone setting.
        Calendar c = Calendar.getInstance();
        // Before 06:00 the program day is still the previous day; at 03:00, offset 0 gives 06:00
        // of the day before and offset 1 gives 06:00 of today.
        if (c.get(Calendar.HOUR_OF_DAY) < 6)
            c.add(Calendar.DAY_OF_YEAR, -1);
        c.add(Calendar.DAY_OF_YEAR, offset);
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    static LinearLayout grid(Activity a) {
        return (LinearLayout) a.findViewById(R.id.main_program_horizontal_wrapper);
    }

    /** The programme cells of a grid row. */
    static List<View> cells(ViewGroup row) {
        // Rows also hold children that are not programme cells, and hidden cells are skipped too.
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getId() == R.id.main_program_prog_item && child.getVisibility() == View.VISIBLE)
                cells.add(child);
        }
        return cells;
    }

    /** True once every channel's row of that day is drawn with its closing gap (the draw's end). */
    static boolean drawn(Activity a, long day6am) {
        LinearLayout grid = grid(a);
        // A grid still being built has fewer rows than the model has channels.
        if (grid.getChildCount() != app().getModel().getChannels().size())
            return false;
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            // A row needs at least three children, a last child that is not a LinearLayout, and
            // child 1's program in the given day; child 0 is not read.
            if (row.getChildCount() < 3 || row.getChildAt(row.getChildCount() - 1) instanceof LinearLayout
                    || ((Program) row.getChildAt(1).getTag()).getDay6amToEpoch() != day6am)
                return false;
        }
        return true;
    }

    /** True once the grid and hour strip have scrolled (drawing frames, which run smooth scrolls) to the now line. */
    private static boolean nowInView(Activity a) {
        // Drawing the window into a 1x1 bitmap runs a frame, so pending smooth scrolls advance
        // between checks.
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        HorizontalScrollView scroll = (HorizontalScrollView) a.findViewById(R.id.day_program_horizontal);
        View line = a.findViewById(R.id.main_program_now_line);
        // The line must lie strictly inside the visible part of the grid, and the hour strip must
        // be scrolled to the same x.
        return line.getVisibility() == View.VISIBLE && scroll.getScrollX() < line.getLeft()
                && line.getRight() < scroll.getScrollX() + scroll.getWidth()
                && a.findViewById(R.id.hour_wrapper_scrollview).getScrollX() == scroll.getScrollX();
    }

    private static TextView dayButton(Activity a) {
        return (TextView) a.findViewById(R.id.main_program_select_day);
    }

    private static String format(Activity a, long epoch) {
        // Uses the configuration locale and the day button's pattern; epoch seconds are turned
        // into milliseconds for Date.
        return new SimpleDateFormat("EEEE d/M", a.getResources().getConfiguration().locale).format(new Date(epoch * 1000));
    }

    private static View category(Activity a, String name) {
        ViewGroup bar = (ViewGroup) a.findViewById(R.id.categories_layout);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(name))
                return bar.getChildAt(i);
        }
        // Throwing instead of returning null makes a missing category fail with its name.
        throw new AssertionError("no category " + name);
    }

    /**
     * Rows hidden by a filter stay in the grid, so only visible rows are collected, in grid order.
     */
    private static List<Integer> visibleRows(Activity a) {
        List<Integer> ids = new ArrayList<>();
        LinearLayout grid = grid(a);
        for (int r = 0; r < grid.getChildCount(); r++) {
            if (grid.getChildAt(r).getVisibility() == View.VISIBLE)
                ids.add(((DayProgramItem) grid.getChildAt(r).getTag()).getChannel().getId());
        }
        return ids;
    }

    private static ListView logos(Activity a) {
        return (ListView) a.findViewById(R.id.main_program_channels_list);
    }

    /**
     * Reads the adapter's items, not the drawn children, so rows outside the visible area are
     * counted too.
     */
    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((Channel) list.getAdapter().getItem(i)).getId());
        return ids;
    }

    private static String title(View wrapper) {
        return ((TextView) wrapper.findViewById(R.id.main_program_nownext_title)).getText().toString();
    }

    /** Opens the day picker from the day button; gives its day rows. */
    private static List<TextView> openDayPicker(OteTvActivity a) throws Exception {
        dayButton(a).performClick();
        // The dialog fragment is added asynchronously and its view comes later, so the test waits
        // for both.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(MainProgramDaysFragment.TAG) != null
                && a.getSupportFragmentManager().findFragmentByTag(MainProgramDaysFragment.TAG).getView() != null);
        ViewGroup root = (ViewGroup) a.getSupportFragmentManager().findFragmentByTag(MainProgramDaysFragment.TAG).getView();
        List<TextView> days = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Keeps the day rows in layout order, leaving out the now button and any child that is
            // not a TextView.
            if (child instanceof TextView && child.getId() != R.id.main_program_days_now)
                days.add((TextView) child);
        }
        return days;
    }

    //endregion
}
