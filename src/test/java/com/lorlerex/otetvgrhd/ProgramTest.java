/*
 * Robolectric tests for the program details panel and the channel programme, both opened from the
 * guide, along with unit checks of Program, Alarm, Channel and ListViewPositionScroller. guide()
 * starts the main screen with program type 2 and waits until today's grid is drawn, using
 * GuideTest's static grid helpers. open() taps the first guide cell whose Program matches a
 * predicate. panel() then returns whatever panel_frame holds, usually a ProgramFragment or a
 * ChannelProgramFragment. Favourites and reminders are checked against the test service under
 * DataDownloader.uuidCode, and reminders are also read back through the app's own getAlarms.
 */
package com.lorlerex.otetvgrhd;

import static com.lorlerex.otetvgrhd.GuideTest.cells;
import static com.lorlerex.otetvgrhd.GuideTest.day6am;
import static com.lorlerex.otetvgrhd.GuideTest.drawn;
import static com.lorlerex.otetvgrhd.GuideTest.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.fragments.ChannelProgramFragment;
import com.lorlerex.otetvgrhd.fragments.ProgramFragment;
import com.lorlerex.otetvgrhd.fragments.RentalDialogFragment;
import com.lorlerex.otetvgrhd.fragments.ReminderChoiceFragment;
import com.lorlerex.otetvgrhd.model.Alarm;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.utils.ListViewPositionScroller;
import com.lorlerex.otetvgrhd.widget.ChannelProgramAdapter;
import com.sugree.twitter.Twitter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Program details and the channel programme, opened from the guide, with the rule
 * of the reminder choices.
 */
public class ProgramTest extends AppTestBase {

    @Test
    public void programCellOpensItsDetailsAndItsChannelsProgramme() throws Exception {
        OteTvActivity a = guide();
        // The program must start more than 60 s ahead, so it is not on now and shows no progress
        // bar. rating >= 0 keeps the RATING_RESOURCES index valid.
        Program p = open(a, q -> q.getChannelId() == 101 && q.getStart() > now() + 60 && q.getRating() >= 0);
        View v = panel(a).getView();

        assertEquals("Alpha One (1)", text(v, R.id.channel_title_name));
        ImageView rating = (ImageView) v.findViewById(R.id.moreinfo_programme_rating_icon);
        assertEquals(View.VISIBLE, rating.getVisibility());
        // The icon must come from the resource at the program's rating index.
        assertEquals(Program.RATING_RESOURCES[p.getRating()], shadowOf(rating.getDrawable()).getCreatedFromResId());
        // Start is in seconds, hence the × 1000. The pattern has two spaces between date and time
        // and uses the configured locale.
        assertEquals(new SimpleDateFormat("E dd MMMM  HH:mm", a.getResources().getConfiguration().locale)
                .format(new Date(p.getStart() * 1000)), text(v, R.id.moreinfo_programme_time));
        assertTrue(text(v, R.id.moreinfo_programme_director).contains(p.getDirector()));
        // The director field carries the description as well.
        assertTrue(text(v, R.id.moreinfo_programme_director).contains(p.getDescription()));
        assertEquals(View.GONE, v.findViewById(R.id.moreinfo_progressbar).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.moreinfo_programme_button_rental_sameline).getVisibility());

        v.findViewById(R.id.moreinfo_programme_button_programme).performClick();
        waitFor(() -> panel(a) instanceof ChannelProgramFragment && programs(a).size() > 0);
        assertEquals("Alpha One (1)", text(panel(a).getView(), R.id.channel_title_name));
        // The channel programme opens on the program's own day: its first row has the same 6 am
        // start of day.
        assertEquals(p.getDay6amToEpoch(), programs(a).get(0).getDay6amToEpoch());

        // Closing the channel programme goes back to the program details; a second close empties
        // the panel.
        panel(a).getView().findViewById(R.id.close_button).performClick();
        assertTrue(panel(a) instanceof ProgramFragment);
        panel(a).getView().findViewById(R.id.close_button).performClick();
        assertNull(panel(a));
        // the program on now that is furthest from its start and end
        List<Program> shown = new ArrayList<>();
        for (int r = 0; r < grid(a).getChildCount(); r++)
            for (View cell : cells((ViewGroup) grid(a).getChildAt(r)))
                shown.add((Program) cell.getTag());
        // Picks the running program with the largest margin, meaning the most time both since its
        // start and until its end. This keeps it on now through the checks below. For example, 10
        // min in with 50 min left gives a margin of 600 s.
        Program current = shown.stream().filter(Program::isNowProgram).max(Comparator.comparingLong(ProgramTest::margin)).get();
        open(a, q -> q == current);
        ProgressBar progress = (ProgressBar) panel(a).getView().findViewById(R.id.moreinfo_progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Expected percent is elapsed × 100 / length, truncated. A delta of 1 covers the second
        // ticking over.
        assertEquals((int) ((now() - current.getStart()) * 100f / (current.getEnd() - current.getStart())), progress.getProgress(), 1);
        // A program already running offers no reminder.
        assertEquals(View.GONE, panel(a).getView().findViewById(R.id.moreinfo_programme_button_reminder).getVisibility());
    }

    @Test
    public void favouriteStarTogglesTheChannelOnTheService() throws Exception {
        OteTvActivity a = guide();
        open(a, q -> q.getChannelId() == 103);
        View star = panel(a).getView().findViewById(R.id.channel_title_favorite);

        star.performClick();
        waitFor(() -> star.isSelected());
        // After a tap, the service holds exactly channel 103 as a favourite for this device code.
        assertEquals(Collections.singleton(103), service.getFavourites(DataDownloader.uuidCode));
        star.performClick();
        waitFor(() -> !star.isSelected());
        assertTrue(service.getFavourites(DataDownloader.uuidCode).isEmpty());
    }

    @Test
    public void reminderIsAddedWithTheChosenTimeBeforeAndRemoved() throws Exception {
        OteTvActivity a = guide();
        // Starts more than 4000 s ahead; the test expects the full list of choices for this lead.
        Program p = open(a, q -> q.getStart() > now() + 4000);
        TextView reminder = (TextView) panel(a).getView().findViewById(R.id.moreinfo_programme_button_reminder);
        assertEquals("Reminder", reminder.getText().toString());

        reminder.performClick();
        List<TextView> choices = choices(a);
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.reminder_spinner)), texts(choices));
        // Index 2 must match REMINDER_BEFORE_TIMES[2] below, because choice rows and times share
        // their order.
        choices.get(2).performClick();
        waitFor(() -> reminder.isSelected());
        assertEquals("Remove reminder", reminder.getText().toString());
        // The service holds one alarm, for this program's id.
        assertEquals(Arrays.asList(p.getId()), service.getAlarmProgramIds(DataDownloader.uuidCode));
        assertEquals(OteTvConfiguration.REMINDER_BEFORE_TIMES[2], alarms(a).get(0).getTimeBefore());

        // Tapping an existing reminder removes it at once; the check below confirms no choice
        // dialog opens.
        reminder.performClick();
        waitFor(() -> !reminder.isSelected());
        assertNull(a.getSupportFragmentManager().findFragmentByTag(ReminderChoiceFragment.TAG));
        assertEquals("Reminder", reminder.getText().toString());
        assertTrue(service.getAlarmProgramIds(DataDownloader.uuidCode).isEmpty());
    }

    @Test
    public void reminderChoicesKeepTheTimesBeforeThatAreStillAhead() throws Exception {
        OteTvActivity a = guide();
        // Starts between 30 s and 1 h ahead, so the later choices can fall away.
        Program p = open(a, q -> q.getStart() > now() + 30 && q.getStart() <= now() + 3600);
        panel(a).getView().findViewById(R.id.moreinfo_programme_button_reminder).performClick();

        List<TextView> choices = choices(a);
        // Choice 0 is always kept. Each following index is kept while start minus its time before
        // still lies ahead. If index 1 passes and index 2 fails, kept ends at 2 and choices 0 and
        // 1 remain.
        int kept = 1;
        while (kept < OteTvConfiguration.REMINDER_BEFORE_TIMES.length
                && p.getStart() - OteTvConfiguration.REMINDER_BEFORE_TIMES[kept] > now())
            kept++;
        String[] titles = a.getResources().getStringArray(R.array.reminder_spinner);
        // At least one choice must be dropped, or the rule would go unchecked.
        assertTrue(kept < titles.length);
        assertEquals(Arrays.asList(titles).subList(0, kept), texts(choices));
        // Taps the last kept choice, the longest lead still possible.
        choices.get(kept - 1).performClick();
        waitFor(() -> !service.getAlarmProgramIds(DataDownloader.uuidCode).isEmpty());
        assertEquals(OteTvConfiguration.REMINDER_BEFORE_TIMES[kept - 1], alarms(a).get(0).getTimeBefore());
    }

    @Test
    public void rentalButtonOfAFilmOpensTheRentalDialog() throws Exception {
        OteTvActivity a = guide();
        // Channel 104 with a movie id is a film, which shows the same-line rental button.
        Program p = open(a, q -> q.getChannelId() == 104 && q.getMovieId() != null);

        panel(a).getView().findViewById(R.id.moreinfo_programme_button_rental_sameline).performClick();
        waitFor(() -> rental(a) != null && rental(a).getView() != null
                && text(rental(a).getView(), R.id.rental_dialog_text).startsWith("To rent the film"));
        // The dialog receives the film's movie id as its SMS code.
        assertEquals(p.getMovieId(), rental(a).getArguments().getString(RentalDialogFragment.KEY_SMSCODE));
    }

    @Test
    public void facebookAndTwitterShareTheProgram() throws Exception {
        OteTvActivity a = guide();
        Program p = open(a, q -> q.getChannelId() == 105);

        DebugHelper.setDebug(true);  // the app's log, where the share's completion shows
        panel(a).getView().findViewById(R.id.moreinfo_facebook).performClick();
        // The Facebook share reports its completion only through this log line.
        assertTrue(ShadowLog.getLogsForTag(DebugHelper.TAG).stream().anyMatch(l -> l.msg.startsWith("FB api completed")));

        panel(a).getView().findViewById(R.id.moreinfo_twitter).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String status = p.getTitle() + " - Epsilon Kids - http://www.tvprovider.example/";
        // Finds the dialog's input by searching its whole view tree.
        EditText input = editText(dialog.getWindow().getDecorView());
        assertEquals(status, input.getText().toString());
        // The user's edit is what is posted.
        input.setText("Watching " + status);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Twitter.getLastStatus() holds the status posted last; it must be the edited text, not
        // the suggested one.
        waitFor(() -> Twitter.getLastStatus() != null && ("Watching " + status).equals(Twitter.getLastStatus().getStatus()));
    }

    @Test
    public void progressAndRemainingTimeCountFromTheExactSecond() {
        // Program times are whole seconds held as int.
        int now = (int) now();
        Program p = new Program();
        p.setStart(now - 90);
        p.setEnd(now + 150);
        // 90 of 240 s is 37.5 %, 150 s left are 2 whole minutes; the second may change between.
        assertEquals(37, p.getTimeProgress(), 1);
        assertEquals(2, p.getRemainingTimeMinutes());
        // Once over, a program stays at 100 %.
        p.setEnd(now - 30);
        assertEquals(100, p.getTimeProgress());
    }

    @Test
    public void aReminderCanBeWrittenToAnObjectStream() throws Exception {
        Program p = new Program(7);
        p.setStart((int) now() + 3600);
        // Passes only if writing the Alarm throws nothing, such as NotSerializableException.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new Alarm(p));
    }

    @Test
    public void channelDaysRunOnFromTheLastOfDecemberIntoJanuary() {
        Calendar c = Calendar.getInstance();
        // The last evening of the year at 20:00 local time.
        c.set(2026, Calendar.DECEMBER, 31, 20, 0, 0);
        Program evening = new Program(1), night = new Program(2), morning = new Program(3);
        evening.setStart((int) (c.getTimeInMillis() / 1000));
        // 20:00 + 6 h is 02:00 and + 14 h is 10:00, both on the next calendar day.
        night.setStart((int) evening.getStart() + 6 * 3600);
        morning.setStart((int) evening.getStart() + 14 * 3600);
        Channel channel = new Channel();
        // setPrograms splits the programs into program days and names each day in the given
        // locale.
        channel.setPrograms(new Program[]{evening, night, morning}, Locale.ENGLISH);
        // 02:00 belongs to the 31st's program day; 10:00 on the 1st opens a day of its own.
        assertEquals(2, channel.getDays().length);
        assertEquals("Thu 31/12", channel.getDays()[0].getDayName());
        assertEquals("Fri 01/01", channel.getDays()[1].getDayName());
        assertEquals(Arrays.asList(evening, night), channel.getProgramsAsArrayList(0));
        assertEquals(Arrays.asList(morning), channel.getProgramsAsArrayList(1));
    }

    @Test
    public void channelProgrammeShowsOneChannelsDayAndStepsDays() throws Exception {
        OteTvActivity a = guide();
        // Frames as often as the app's list scroller steps (10 ms); at Robolectric's 15 ms each
        // step restarts the list's scroll before a frame moves it.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ((ViewGroup) ((ListView) a.findViewById(R.id.main_program_channels_list)).getChildAt(0))
                .findViewById(R.id.main_program_channel_item).performClick();
        waitFor(() -> panel(a) instanceof ChannelProgramFragment && programs(a).size() > 0);
        View v = panel(a).getView();
        ListView list = (ListView) v.findViewById(R.id.channel_program_list);

        assertEquals("Alpha One (1)", text(v, R.id.channel_title_name));
        assertDay(a, 0);
        // Index of the first row that is on now.
        int nowAt = -1;
        for (int i = 0; i < programs(a).size(); i++)
            if (nowAt < 0 && programs(a).get(i).isNowProgram())
                nowAt = i;
        final int now = nowAt;
        assertTrue(now >= 0);
        // The list scrolls itself so that this row comes into view.
        waitFor(() -> list.getFirstVisiblePosition() <= now && now <= list.getLastVisiblePosition());

        v.findViewById(R.id.channel_title_next).performClick();
        // next moves one day on; the first row's day start must equal tomorrow's 6 am.
        waitFor(() -> programs(a).get(0).getDay6amToEpoch() == day6am(1));
        assertDay(a, 1);
        v.findViewById(R.id.channel_title_previous).performClick();
        // Two steps back from tomorrow reach yesterday.
        v.findViewById(R.id.channel_title_previous).performClick();
        waitFor(() -> programs(a).get(0).getDay6amToEpoch() == day6am(-1));
        assertDay(a, -1);

        v.findViewById(R.id.channel_title_favorite).performClick();
        waitFor(() -> v.findViewById(R.id.channel_title_favorite).isSelected());
        // The star in the channel programme toggles the open channel, 101.
        assertEquals(Collections.singleton(101), service.getFavourites(DataDownloader.uuidCode));

        // Each row's tag is its Program, so the tapped row's title can be checked below.
        Program row = (Program) list.getChildAt(0).getTag();
        list.getChildAt(0).performClick();
        waitFor(() -> panel(a) instanceof ProgramFragment && text(panel(a).getView(), R.id.moreinfo_programme_name).equals(row.getTitle()));
    }

    @Test
    public void channelProgrammeFilterComesBackWhenClearedAndAClosedProgrammeLetsItsLoadGo() throws Exception {
        OteTvActivity a = guide();
        ((ViewGroup) ((ListView) a.findViewById(R.id.main_program_channels_list)).getChildAt(0))
                .findViewById(R.id.main_program_channel_item).performClick();
        waitFor(() -> channelDayShown(panel(a)));
        View v = panel(a).getView();
        ChannelProgramAdapter adapter = (ChannelProgramAdapter) ((ListView) v.findViewById(R.id.channel_program_list)).getAdapter();
        List<Program> day = programs(a);
        String title = day.get(0).getTitle();
        // A program without a title is passed over by a filter; clearing it shows the whole day.
        day.get(day.size() - 1).setTitle(null);
        // The text watcher filters the adapter as typed text would.
        adapter.getTextWatcher().onTextChanged(title, 0, 0, title.length());
        assertTrue(programs(a).size() < day.size());
        for (Program p : programs(a))
            assertTrue(p.getTitle().toLowerCase().contains(title.toLowerCase()));
        adapter.getTextWatcher().onTextChanged("", 0, title.length(), 0);
        // Cleared text restores the same day in the same order, the untitled program included.
        assertEquals(day, programs(a));

        // Closed while the next day loads: the load ends with nothing left to show.
        v.findViewById(R.id.channel_title_next).performClick();
        v.findViewById(R.id.close_button).performClick();
        assertNull(panel(a));
        // Waits until no fragment with that tag remains, then settles, so the load has run to its
        // end.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(CustomDialogFragment.FRAGMENT_TAG) == null);
        settle();
        // The finished load must not reopen the closed panel.
        assertNull(panel(a));
    }

    @Test
    public void listScrollerStopsPollingAListWithoutRowsAfterASecond() throws Exception {
        final int[] posts = {0};
        // Counts every message sent through this handler, which is how each scroller step gets
        // counted.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posts[0]++;
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };
        // A ListView with no adapter, so it has no rows, that hands out the counting handler.
        ListView empty = new ListView(RuntimeEnvironment.getApplication()) {
            @Override
            public Handler getHandler() {
                return handler;
            }
        };
        new ListViewPositionScroller().scrollTo(5, empty);
        // Runs three seconds of main looper time.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Steps of 10 ms for about a second, not for the whole 3 s
        assertTrue(posts[0] > 90 && posts[0] < 150);
    }

    //region Helpers

    private OteTvActivity guide() throws Exception {
        OteTvActivity a = startMainScreen(2);
        // Waits until today's grid, starting at 6 am, has been drawn.
        waitFor(() -> drawn(a, day6am(0)));
        return a;
    }

    private static long margin(Program p) {
        // The smaller of the seconds since start and the seconds until end; negative for a program
        // that is not on now.
        return Math.min(now() - p.getStart(), p.getEnd() - now());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Taps the first grid cell whose program matches and waits for its details. */
    private static Program open(OteTvActivity a, Predicate<Program> which) throws Exception {
        // Scans rows top to bottom and cells left to right, so the first match in that order is
        // tapped.
        for (int r = 0; r < grid(a).getChildCount(); r++) {
            for (View cell : cells((ViewGroup) grid(a).getChildAt(r))) {
                Program p = (Program) cell.getTag();
                if (which.test(p)) {
                    cell.performClick();
                    // Details are ready once the panel shows the tapped program's title.
                    waitFor(() -> panel(a) instanceof ProgramFragment
                            && text(panel(a).getView(), R.id.moreinfo_programme_name).equals(p.getTitle()));
                    return p;
                }
            }
        }
        // No cell matched, so the test data lacks the program the test needs.
        throw new AssertionError("no such program in the guide");
    }

    private static Fragment panel(OteTvActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.panel_frame);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views)
            texts.add(view.getText().toString());
        return texts;
    }

    /** The rows of the reminder choice dialog, once it shows. */
    private static List<TextView> choices(OteTvActivity a) throws Exception {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(ReminderChoiceFragment.TAG) != null
                && a.getSupportFragmentManager().findFragmentByTag(ReminderChoiceFragment.TAG).getView() != null);
        // Each child of the dialog's root view is one choice row.
        ViewGroup root = (ViewGroup) a.getSupportFragmentManager().findFragmentByTag(ReminderChoiceFragment.TAG).getView();
        List<TextView> choices = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++)
            choices.add((TextView) root.getChildAt(i));
        return choices;
    }

    /** The reminders the service holds, as the app reads them. */
    private static List<Alarm> alarms(OteTvActivity a) throws Exception {
        ArrayList<Alarm> alarms = new ArrayList<>();
        boolean[] done = {false};
        // getAlarms fills the list and then runs the callback, which sets the flag that waitFor
        // polls.
        app().getAlarms(a, alarms, () -> done[0] = true);
        waitFor(() -> done[0]);
        return alarms;
    }

    private static EditText editText(View root) {
        // Depth-first search of the tree; returns the first EditText found, or null when there is
        // none.
        if (root instanceof EditText)
            return (EditText) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static DialogFragment rental(OteTvActivity a) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(RentalDialogFragment.TAG);
    }

    /** The programs the open channel programme lists. */
    private static List<Program> programs(OteTvActivity a) {
        // Reads the adapter rather than the Channel, so an active filter is reflected in the
        // result.
        ListView list = (ListView) panel(a).getView().findViewById(R.id.channel_program_list);
        List<Program> programs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            programs.add((Program) list.getAdapter().getItem(i));
        return programs;
    }

    private static void assertDay(OteTvActivity a, int offset) {
        View v = panel(a).getView();
        // The date line shows the day's 6 am start in the "E d MMM" pattern.
        assertEquals(new SimpleDateFormat("E d MMM", a.getResources().getConfiguration().locale)
                .format(new Date(day6am(offset) * 1000)), text(v, R.id.channel_title_date));
        for (Program p : programs(a)) {
            assertEquals(101, p.getChannelId());
            // A program day runs from 6 am to 3 h past the next day's 6 am. For offset 0, starts
            // may fall from today at 06:00 up to tomorrow before 09:00.
            assertTrue(p.getStart() >= day6am(offset) && p.getStart() < day6am(offset + 1) + 3 * 3600);
        }
    }

    //endregion
}
