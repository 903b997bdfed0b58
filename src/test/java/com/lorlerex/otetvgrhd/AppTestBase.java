package com.lorlerex.otetvgrhd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.fragments.ChannelProgramFragment;
import com.lorlerex.otetvgrhd.model.UserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import servicestub.GuideService;

/**
 * Runs each test against the TV-guide service stand-in, which the app reaches through the JVM proxy
 * settings, and gives the host's part: running the main looper while the app's network tasks run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public abstract class AppTestBase {
    private static final TimeZone HOST_ZONE = TimeZone.getDefault();

    protected GuideService service;

    @Before
    public void startService() throws Exception {
        // The app and the service run at local midday: early in a program day the guide's now
        // position lies at the grid's left edge, where scrolling steps to the previous day.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        service = GuideService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
        DataDownloader.uuidCode = null;
    }

    @After
    public void stopService() {
        service.stop();
        TimeZone.setDefault(HOST_ZONE);
    }

    protected static OteTvApplication app() {
        return OteTvApplication.getInstance();
    }

    /** Runs the main looper (moving its clock on) until the condition holds, for 20 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** Lets the main looper run for a while, for steps with no visible end. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Stores the preferences the first-run page stores (English, the given program). */
    protected static void storePreferences(int program, boolean showGuide) {
        UserPreferences preferences = app().getModel().getUserPreferences();
        preferences.setLang(2);
        preferences.setProgram(program);
        preferences.setShowStartupGuide(RuntimeEnvironment.getApplication(), showGuide);
        app().saveConfiguration(RuntimeEnvironment.getApplication());
    }

    /**
     * A later start: InitialActivity loads the start data and, the app being terminated, opens the
     * termination screen. Returns that activity.
     */
    protected static InitialActivity startApp() throws Exception {
        final InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        waitFor(() -> shadowOf(initial).peekNextStartedActivity() != null);
        return initial;
    }

    /** The main screen, started directly behind the expiry check once the start data is loaded. */
    protected OteTvActivity startMainScreen(int program) throws Exception {
        storePreferences(program, false);
        startApp();
        final OteTvActivity activity = Robolectric.buildActivity(OteTvActivity.class).setup().get();
        waitFor(() -> find(activity.findViewById(R.id.main_program_horizontal_wrapper), R.id.main_program_prog_item) != null);
        return activity;
    }

    /** Whether the panel is the channel programme with its day's rows shown, its load over. */
    protected static boolean channelDayShown(Fragment panel) {
        return panel instanceof ChannelProgramFragment && panel.getView() != null
                && ((ListView) panel.getView().findViewById(R.id.channel_program_list)).getAdapter().getCount() > 0;
    }

    /** The first view with that id under root, or null. */
    protected static View find(View root, int id) {
        if (root == null)
            return null;
        if (root.getId() == id)
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The visible text under root, joined with new lines. */
    protected static String texts(View root) {
        StringBuilder builder = new StringBuilder();
        collectTexts(root, builder);
        return builder.toString();
    }

    private static void collectTexts(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            builder.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), builder);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
