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
     * Loads the start data and the termination date.
     */
    public void startOte(final FragmentActivity activity, final Runnable successRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.startOTE(model, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                startOte(activity, successRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    public void sendNotificationResponse(final FragmentActivity activity, final Runnable successRunnable,
                                         final String notificationId) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.postNotifcationResponse(notificationId, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                sendNotificationResponse(activity, successRunnable, notificationId);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    public void getProgram(FragmentActivity activity, Program program, Runnable successRunnable) {
        getProgram(activity, program, null, successRunnable);
    }

    /**
     * Fills the program (which carries only its id) and links it to its channel in the model.
     * programType "iptv" or "sat" asks for that program list; anything else is not sent.
     */
    public void getProgram(final FragmentActivity activity, final Program program, final String programType,
                           final Runnable successRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getProgram(program.getId(), program, programType, activity);
                program.setChannel(model.getChannelById(program.getChannelId()));
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getProgram(activity, program, programType, successRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    /**
     * A null offer loads the list into the model; otherwise the given offer is filled.
     */
    public void getOffers(final FragmentActivity activity, final Runnable successRunnable, final Offer offer) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getOffers(OteTvApplication.this, offer, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getOffers(activity, successRunnable, offer);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    /**
     * A null suggestion loads the list into the model; otherwise the given suggestion is filled.
     */
    public void getSuggestions(final FragmentActivity activity, final Runnable successRunnable,
                               final Suggestion suggestion) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getSuggestions(OteTvApplication.this, suggestion, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getSuggestions(activity, successRunnable, suggestion);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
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
                              final Runnable successRunnable, final int channelId, final Runnable failureRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.downloadDayProgram(timeEpoch, programs, channelId, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getDayProgram(activity, timeEpoch, programs, successRunnable, channelId, failureRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry, failureRunnable).execute();
    }

    public void getNowNext(final FragmentActivity activity, final ArrayList<Program> nowPrograms,
                           final ArrayList<Program> nextPrograms, final Runnable successRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getNowNextProgram(nowPrograms, nextPrograms, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getNowNext(activity, nowPrograms, nextPrograms, successRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    /**
     * add true adds the channel to the favourites, false removes it.
     */
    public void addRemoveFromFavorites(final FragmentActivity activity, final Channel channel, final boolean add,
                                       final Runnable successRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.addRemoveChannelFromFavorites(channel, add, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                addRemoveFromFavorites(activity, channel, add, successRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    public void getSearchPrograms(final FragmentActivity activity, final Runnable successRunnable,
                                  final SearchResults searchResults, final String searchText,
                                  final ArrayList<Channel> channels, final ArrayList<Genre> genres, final int offset) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getSearchPrograms(model, searchResults, searchText, channels, genres, offset, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getSearchPrograms(activity, successRunnable, searchResults, searchText, channels, genres, offset);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    /**
     * A null program loads this or next week's list into the model; otherwise the given program is
     * filled.
     */
    public void getOnDemand(final FragmentActivity activity, final Runnable successRunnable,
                            final OnDemandProgram onDemandProgram, final boolean nextWeek) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.downloadOnDemandProgram(model, onDemandProgram, nextWeek, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getOnDemand(activity, successRunnable, onDemandProgram, nextWeek);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    /**
     * Fills string with the app text stringCode (see STRING_CODE_NAMES) and keeps it in the model.
     */
    public void getAppString(final FragmentActivity activity, final int stringCode, final StringBuilder string,
                             final Runnable successRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getAppString(stringCode, string, activity);
            }
        };
        Runnable success = new Runnable() {
            @Override
            public void run() {
                model.setAppString(stringCode, string.toString());
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getAppString(activity, stringCode, string, successRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, success, retry).execute();
    }

    public void getAlarms(final FragmentActivity activity, final ArrayList<Alarm> alarms,
                          final Runnable successRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.getAlarms(alarms, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                getAlarms(activity, alarms, successRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    /**
     * add true adds a reminder timeBefore seconds before the program; false removes the alarm.
     */
    public void addRemoveAlarm(final FragmentActivity activity, final Alarm alarm, final boolean add,
                               final int timeBefore, final Runnable successRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.addRemoveAlarm(alarm, add, timeBefore, activity);
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                addRemoveAlarm(activity, alarm, add, timeBefore, successRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, successRunnable, retry).execute();
    }

    /**
     * Sends the model's preferences; once the server has them they are also stored.
     */
    public void uploadUserPreferences(final FragmentActivity activity, final Runnable successRunnable) {
        NetworkAction action = new NetworkAction() {
            @Override
            public void run() throws NetworkException {
                DataDownloader.setUserPreferences(model.getUserPreferences(), activity);
            }
        };
        Runnable success = new Runnable() {
            @Override
            public void run() {
                saveConfiguration(activity);
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }
        };
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                uploadUserPreferences(activity, successRunnable);
            }
        };
        CustomAsyncTask.createAsyncTask(activity, action, success, retry).execute();
    }

    //endregion
}
