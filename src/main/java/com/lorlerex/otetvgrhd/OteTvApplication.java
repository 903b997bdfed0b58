package com.lorlerex.otetvgrhd;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.lorlerex.otetvgrhd.model.Alarm;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.model.NetworkAction;
import com.lorlerex.otetvgrhd.model.NetworkException;
import com.lorlerex.otetvgrhd.model.Offer;
import com.lorlerex.otetvgrhd.model.OnDemandProgram;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.SearchResults;
import com.lorlerex.otetvgrhd.model.Suggestion;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.Cacher;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The application: holds the one OteTvModel and runs every network call of the screens. Each call
 * runs its DataDownloader method through CustomAsyncTask (loading dialog; on failure the error
 * dialog, whose retry runs the same call again) and runs the caller's runnable on success.
 */
public class OteTvApplication extends Application {

    /**
     * The service's names of the app texts: 0 rental SMS pop-up, 1 on-demand info, 2 info, 3 terms.
     */
    public static final String[] STRING_CODE_NAMES = {"sms_popup", "ondemand_info", "info", "terms"};

    private static final String CONFIGURATION_FILE = "configuration.dat";

    private static OteTvApplication instance;

    private final OteTvModel model = new OteTvModel();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static OteTvApplication getInstance() {
        return instance;
    }

    public OteTvModel getModel() {
        return model;
    }

    //region Preferences and language

    /**
     * Reads the stored preferences into the model. Returns false when none were stored, and the
     * model keeps its defaults.
     */
    public boolean loadOrInitPreferences(Context context) {
        Object userPreferences = Cacher.readObjectFromFile(context, CONFIGURATION_FILE);
        if (userPreferences instanceof UserPreferences) {
            model.setUserPreferences((UserPreferences) userPreferences);
            return true;
        }
        return false;
    }

    public void saveConfiguration(Context context) {
        Cacher.writeObjectToFile(context, model.getUserPreferences(), CONFIGURATION_FILE);
    }

    /**
     * 1 (Greek) when the device language is Greek, else 2 (English).
     */
    @SuppressWarnings("deprecation")
    public int detectLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale != null && "el".equals(locale.getLanguage())) {
            return UserPreferences.LANGUAGE_EL;
        }
        return UserPreferences.LANGUAGE_EN;
    }

    /**
     * Applies the stored language to the application's and the given context's resources, so
     * strings and dates follow it.
     */
    public void changeLanguage(Context context) {
        String language = (model.getUserPreferences().getLang() == UserPreferences.LANGUAGE_EL) ? "el" : "en";
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        updateLocale(getResources(), locale);
        if (context != null) {
            updateLocale(context.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Drops the loaded server data (see OteTvModel.resetData).
     */
    public void resetData() {
        model.resetData();
    }

    //endregion

    //region Network calls

    /**
     * Runs the action through CustomAsyncTask: the loading dialog, then successRunnable; on failure
     * the error dialog, whose retry runs the same action again and whose cancel runs
     * failureRunnable.
     */
    private void execute(final FragmentActivity activity, final NetworkAction action, final Runnable successRunnable,
                         final Runnable failureRunnable) {
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                execute(activity, action, successRunnable, failureRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry, failureRunnable).execute();
    }

    /**
     * Loads the start data and the termination date.
     */
    public void startOte(final FragmentActivity activity, Runnable successRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.startOTE(model, activity);
            }
        }, successRunnable, null);
    }

    public void sendNotificationResponse(final FragmentActivity activity, Runnable successRunnable,
                                         final String notificationId) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.postNotifcationResponse(notificationId, activity);
            }
        }, successRunnable, null);
    }

    public void getProgram(FragmentActivity activity, Program program, Runnable successRunnable) {
        getProgram(activity, program, null, successRunnable);
    }

    /**
     * Fills the program (which carries only its id) and links it to its channel in the model.
     * programType "iptv" or "sat" asks for that program list; anything else is not sent.
     */
    public void getProgram(final FragmentActivity activity, final Program program, final String programType,
                           Runnable successRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getProgram(program.getId(), program, programType, activity);
                program.setChannel(model.getChannelById(program.getChannelId()));
            }
        }, successRunnable, null);
    }

    /**
     * A null offer loads the list into the model; otherwise the given offer is filled.
     */
    public void getOffers(final FragmentActivity activity, Runnable successRunnable, final Offer offer) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getOffers(OteTvApplication.this, offer, activity);
            }
        }, successRunnable, null);
    }

    /**
     * A null suggestion loads the list into the model; otherwise the given suggestion is filled.
     */
    public void getSuggestions(final FragmentActivity activity, Runnable successRunnable,
                               final Suggestion suggestion) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getSuggestions(OteTvApplication.this, suggestion, activity);
            }
        }, successRunnable, null);
    }

    /**
     * The day's programs of all channels. failureRunnable runs when the user gives up.
     */
    public void getDayProgram(FragmentActivity activity, long timeEpoch, ArrayList<Program> programs,
                              Runnable successRunnable, Runnable failureRunnable) {
        getDayProgram(activity, timeEpoch, programs, successRunnable, 0, failureRunnable);
    }

    /**
     * The day's programs of one channel, or of all channels when channelId is 0.
     */
    public void getDayProgram(final FragmentActivity activity, final long timeEpoch, final ArrayList<Program> programs,
                              Runnable successRunnable, final int channelId, Runnable failureRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.downloadDayProgram(timeEpoch, programs, channelId, activity);
            }
        }, successRunnable, failureRunnable);
    }

    public void getNowNext(final FragmentActivity activity, final ArrayList<Program> nowPrograms,
                           final ArrayList<Program> nextPrograms, Runnable successRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getNowNextProgram(nowPrograms, nextPrograms, activity);
            }
        }, successRunnable, null);
    }

    /**
     * add true adds the channel to the favourites, false removes it.
     */
    public void addRemoveFromFavorites(final FragmentActivity activity, final Channel channel, final boolean add,
                                       Runnable successRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.addRemoveChannelFromFavorites(channel, add, activity);
            }
        }, successRunnable, null);
    }

    public void getSearchPrograms(final FragmentActivity activity, Runnable successRunnable,
                                  final SearchResults searchResults, final String searchText,
                                  final ArrayList<Channel> channels, final ArrayList<Genre> genres, final int offset) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getSearchPrograms(model, searchResults, searchText, channels, genres, offset, activity);
            }
        }, successRunnable, null);
    }

    /**
     * A null program loads this or next week's list into the model; otherwise the given program is
     * filled.
     */
    public void getOnDemand(final FragmentActivity activity, Runnable successRunnable,
                            final OnDemandProgram onDemandProgram, final boolean nextWeek) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.downloadOnDemandProgram(model, onDemandProgram, nextWeek, activity);
            }
        }, successRunnable, null);
    }

    /**
     * Fills string with the app text stringCode (see STRING_CODE_NAMES) and keeps it in the model.
     */
    public void getAppString(final FragmentActivity activity, final int stringCode, final StringBuilder string,
                             final Runnable successRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getAppString(stringCode, string, activity);
            }
        }, new Runnable() {
            @Override
            public void run() {
                model.setAppString(stringCode, string.toString());
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }
        }, null);
    }

    public void getAlarms(final FragmentActivity activity, final ArrayList<Alarm> alarms, Runnable successRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getAlarms(alarms, activity);
            }
        }, successRunnable, null);
    }

    /**
     * add true adds a reminder timeBefore seconds before the program; false removes the alarm.
     */
    public void addRemoveAlarm(final FragmentActivity activity, final Alarm alarm, final boolean add,
                               final int timeBefore, Runnable successRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.addRemoveAlarm(alarm, add, timeBefore, activity);
            }
        }, successRunnable, null);
    }

    /**
     * Sends the model's preferences; once the server has them they are also stored.
     */
    public void uploadUserPreferences(final FragmentActivity activity, final Runnable successRunnable) {
        execute(activity, new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.setUserPreferences(model.getUserPreferences(), activity);
            }
        }, new Runnable() {
            @Override
            public void run() {
                saveConfiguration(activity);
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }
        }, null);
    }

    //endregion
}
