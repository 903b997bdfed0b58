/*
 * Talks to the TV guide server for the rest of the app. Each public static method builds a list of
 * form parameters, sends it to a JSON script (getAppString uses GET, the rest POST), parses the
 * reply with Gson, and writes the result into a caller-supplied list or object or into the shared
 * model. Every request carries a device identifier held in the static uuidCode, which is filled
 * lazily through initializeHttp before first use; that setup also gives HttpClientHelper its user
 * agent. Failures inside each request's try block reach the caller as a NetworkException with no
 * cause attached.
 */
package com.lorlerex.otetvgrhd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.lorlerex.otetvgrhd.model.Alarm;
import com.lorlerex.otetvgrhd.model.Banner;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.model.NetworkException;
import com.lorlerex.otetvgrhd.model.Offer;
import com.lorlerex.otetvgrhd.model.OnDemandProgram;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.SearchResults;
import com.lorlerex.otetvgrhd.model.Suggestion;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.HttpClientHelper;
import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.lorlerex.otetvgrhd.utils.MD5;
import com.lorlerex.otetvgrhd.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Never instantiated in the code shown; its only state is static and lasts for the process, so the
 * identifier worked out once is reused by every later request.
 */
public class DataDownloader {

    /**
     * Device identifier sent as the uuid parameter on every request. It is null until
     * initializeHttp runs, and nothing in this class sets it back to null afterwards.
     */
    public static String uuidCode = null;
    public static String customUserAgent = null;

    //region Search
    public static void getSearchPrograms(@NonNull OteTvModel oteTvModel,
                                         @NonNull SearchResults searchResults,
                                         String searchNames,
                                         ArrayList<Channel> channels,
                                         ArrayList<Genre> genres,
                                         int offset,
                                         @NonNull Activity activity)
            throws NetworkException {
        // Must run before the uuid pair is added below, since that pair reads uuidCode at this
        // point.
        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(3);
        valList.add(new BasicNameValuePair("action", "search"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        valList.add(new BasicNameValuePair("search", searchNames));
        // A zero offset is left out of the request, so the first page is asked for without it; any
        // other value, such as one kept from a previous next_offset, is sent as decimal text.
        if (offset != 0)
            valList.add(new BasicNameValuePair("offset", String.valueOf(offset)));

        // Each selected channel adds its own pair under the same key, so channels with ids 3 and 7
        // send channels=3 and channels=7. A null or empty list adds nothing.
        if (channels != null && channels.size() > 0) {
            for (Channel c : channels)
                valList.add(new BasicNameValuePair("channels", String.valueOf(c.getId())));
        }
        // Same repeated-key scheme as channels, under program_genres; a null or empty list adds
        // nothing.
        if (genres != null && genres.size() > 0) {
            for (Genre g : genres)
                valList.add(new BasicNameValuePair("program_genres", String.valueOf(g.getId())));
        }
        try {
            DebugHelper.d("Params :  " + Utils.getHttpParamsList(valList));
            // Returns the reply body as a string; any transport error raised here falls into the
            // catch below and becomes a NetworkException.
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Rsponse ::\n" + json);

            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            // Gson returns null for a missing key and the call on it then throws, so a reply
            // without prog is reported as a NetworkException, not as an empty result.
            JsonArray prog = jsonObj.get("prog").getAsJsonArray();
            // The list inside searchResults is reused: it is cleared and refilled in place, so
            // anything holding a reference to it sees the new page.
            ArrayList<Program> programs = searchResults.getPrograms();
            programs.clear();
            for (JsonElement jsonElement : prog) {
                Program program = new Program(jsonElement);
                // Links each hit to the model's Channel object through its channel id; the stored
                // value is whatever getChannelById returns for that id.
                program.setChannel(oteTvModel.getChannelById(program.getChannelId()));
                programs.add(program);
            }
            // has_more is required and is read after the program list has already been replaced.
            // next_offset is optional, and when it is absent the earlier value in searchResults is
            // left as it was.
            searchResults.setHasMore(jsonObj.get("has_more").getAsBoolean());
            if (jsonObj.has("next_offset"))
                searchResults.setNextOffset(jsonObj.get("next_offset").getAsInt());


        } catch (Exception e) {
            e.printStackTrace();
            // Whatever went wrong, the caller gets a fresh NetworkException; the original
            // exception is only printed.
            throw new NetworkException();
        }
    }

    //endregion

    public static void downloadDayProgram(int daySinceEpoch, ArrayList<Program> programs, Activity activity)
            throws NetworkException {
        // channelId 0 selects the all_programs branch of the full overload, and the int is widened
        // to long and sent unchanged as day_time.
        downloadDayProgram(daySinceEpoch, programs, 0, activity);
    }

    public static void downloadDayProgram(long timeSinceEpoch, ArrayList<Program> programs, int channelId, Activity activity)
            throws NetworkException {
        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(3);
        valList.add(new BasicNameValuePair("action", "prog"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        // Sent as plain decimal text; the unit is whatever the caller passed.
        valList.add(new BasicNameValuePair("day_time", String.valueOf(timeSinceEpoch)));
        valList.add(new BasicNameValuePair("v", "2"));
        // 0 is the sentinel for every channel; any other value asks for that one channel only.
        if (channelId == 0)
            valList.add(new BasicNameValuePair("all_programs", "1"));
        else
            valList.add(new BasicNameValuePair("channel", String.valueOf(channelId)));
        try {
            DebugHelper.d("Params :  " + Utils.getHttpParamsList(valList));
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Response ::\n" + json);

            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            JsonArray prog = jsonObj.get("prog").getAsJsonArray();
            // Cleared only after the reply has parsed and prog was found, so a request that fails
            // earlier leaves the caller's list untouched; an exception inside the loop would leave
            // it partly filled.
            programs.clear();
            for (JsonElement jsonElement : prog) {
                programs.add(new Program(jsonElement));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    public static void postNotifcationResponse(String notificationId, Activity activity)
            throws NetworkException {
        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(3);
        valList.add(new BasicNameValuePair("action", "update_notification"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        valList.add(new BasicNameValuePair("notification_id", notificationId));

        try {
            DebugHelper.d("Params :  " + Utils.getHttpParamsList(valList));
            // The reply is only logged. Success means no exception was thrown; no field of the
            // body is checked.
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Response ::\n" + json);
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    //region On Demand
    public static void downloadOnDemandProgram(@NonNull OteTvModel oteTvModel,
                                               OnDemandProgram returnProgram,
                                               boolean next_week,
                                               @NonNull Activity activity)
            throws NetworkException {


        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(5);
        // The user's program type decides both the action sent and the reply key read below (ppv
        // for satellite, vod otherwise), and the same flag is passed to each OnDemandProgram.
        boolean sat = oteTvModel.getUserPreferences().getProgramType() == UserPreferences.PROGRAM_SAT;

        valList.add(new BasicNameValuePair("action", sat ? "ppv" : "vod"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        // next_week is sent only when true; the same flag picks which of the model's two on-demand
        // lists is read and stored.
        if (next_week)
            valList.add(new BasicNameValuePair("next_week", "1"));
        // A non-null returnProgram turns the call into a single-item refresh by id instead of a
        // list download.
        if (returnProgram != null)
            valList.add(new BasicNameValuePair("id", String.valueOf(returnProgram.getId())));

        try {
            DebugHelper.d("Request : " + Utils.getHttpParamsList(valList));
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Response : " + json);

            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();
            JsonArray sat_offers = sat ? jsonObj.get("ppv").getAsJsonArray() : jsonObj.get("vod").getAsJsonArray();
            if (returnProgram == null) {
                // The model's existing list is cleared and refilled when there is one, so other
                // holders of it see the update; a new list is made only when none exists yet, and
                // setOnDemandPrograms stores it either way.
                ArrayList<OnDemandProgram> onDemandPrograms = oteTvModel.getOnDemandPrograms(next_week);
                if (onDemandPrograms == null)
                    onDemandPrograms = new ArrayList<>(sat_offers.size());
                else
                    onDemandPrograms.clear();

                for (JsonElement je : sat_offers) {
                    onDemandPrograms.add(new OnDemandProgram(je, sat));
                }
                oteTvModel.setOnDemandPrograms(onDemandPrograms, next_week);
            } else {
                // An empty array leaves returnProgram as it was; when several entries come back,
                // only the first is used.
                if (sat_offers.size() > 0) {
                    JsonObject jo = sat_offers.get(0).getAsJsonObject();
                    returnProgram.parseJson(jo);
                }
            }
            // The banner is optional: when the key is missing, the model's current on-demand
            // banner stays in place.
            JsonElement jsonElementBanner = jsonObj.get("banner");
            if (jsonElementBanner != null) {
                Banner banner = new Banner(jsonElementBanner, oteTvModel.getUserPreferences().getProgramType());
                oteTvModel.setOnDemandBanner(banner);
            }


        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    //endregion

    //region Offers
    public static void getOffers(@NonNull OteTvApplication oteTvApplication, Offer returnOffer, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(2);
        valList.add(new BasicNameValuePair("action", "offers"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        // With an id the call refreshes that one offer in place; without it the whole offer list
        // is rebuilt.
        if (returnOffer != null)
            valList.add(new BasicNameValuePair("id", String.valueOf(returnOffer.getId())));
        try {
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Rsponse ::\n" + json);
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            JsonArray sat_offers = jsonObj.get("offers").getAsJsonArray();

            if (returnOffer == null) {
                // A new list is always built and handed to the model, unlike the on-demand path,
                // which reuses the existing list.
                ArrayList<Offer> offers = new ArrayList<>(sat_offers.size());
                for (JsonElement je : sat_offers) {
                    // The program type is read from the model for every element and passed into
                    // each Offer.
                    offers.add(new Offer(je, oteTvApplication.getModel().getUserPreferences().getProgramType()));
                }
                oteTvApplication.getModel().setOffers(offers);
            } else {
                if (sat_offers.size() > 0) {
                    JsonObject jo = sat_offers.get(0).getAsJsonObject();
                    returnOffer.parseJson(jo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    //endregion

    //region Program
    public static void getProgram(int programId, Program returnProgram, @NonNull Activity activity)
            throws NetworkException {
        // Passes a null program_type, so no program_type pair is sent.
        getProgram(programId, returnProgram, null, activity);
    }

    public static void getProgram(int programId, Program returnProgram, String program_type, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(3);
        valList.add(new BasicNameValuePair("action", "prog"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        valList.add(new BasicNameValuePair("id", String.valueOf(programId)));

        // Only the exact strings iptv and sat are passed on; any other value, null included, is
        // dropped without error.
        if ((program_type != null) && (program_type.equals("iptv") || program_type.equals("sat")))
            valList.add(new BasicNameValuePair("program_type", program_type));

        try {
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Rsponse ::\n" + json);
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            JsonArray programs = jsonObj.get("prog").getAsJsonArray();
            // Exactly one program must come back; zero or several are treated like a network
            // failure, and the caller receives a NetworkException either way.
            if (programs.size() != 1)
                throw new NetworkException();

            // returnProgram must be non-null; it is filled in place from the single element.
            returnProgram.parseJson(programs.get(0).getAsJsonObject());
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    //endregion

    //region Alarms
    public static void getAlarms(ArrayList<Alarm> returnAlarms, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(5);
        valList.add(new BasicNameValuePair("action", "alarms"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        try {
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Response : " + json);
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            JsonArray alarms = JsonHelper.getJsonArray(jsonObj, "alarms");
            // Cleared only after the reply has parsed, so a request that fails earlier leaves the
            // caller's alarms as they were.
            returnAlarms.clear();
            // Channel names come from the application-wide model rather than from a parameter; an
            // alarm whose channel id the model does not resolve gets no title from this loop.
            OteTvModel model = OteTvApplication.getInstance().getModel();
            for (JsonElement je : alarms) {
                JsonHelper.getPrimitiveJsonIntValue(jsonObj, "programid");

                Alarm alarm = new Alarm(je);
                Channel channel = model.getChannelById(alarm.getChannelId());
                if (channel != null)
                    alarm.setChannelTitle(channel.getTitle());
                returnAlarms.add(alarm);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    /**
     * Creates or removes a server-side alarm for the alarm's program, and reports the outcome by
     * updating the same Alarm object rather than through a return value.
     */
    public static void addRemoveAlarm(Alarm alarm, boolean add, int time_before, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);

        ArrayList<NameValuePair> valList = new ArrayList<>(5);
        valList.add(new BasicNameValuePair("action", "alarms"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        // pid is sent in both modes; removal additionally sends the alarm's own id, while adding
        // sends a fixed type of 1 with the alarm's time and the caller's time_before.
        valList.add(new BasicNameValuePair("pid", String.valueOf(alarm.getProgramId())));

        if (add) {
            valList.add(new BasicNameValuePair("alarm", "add"));
            valList.add(new BasicNameValuePair("type", "1"));
            valList.add(new BasicNameValuePair("time", String.valueOf(alarm.getTime())));
            valList.add(new BasicNameValuePair("time_before", String.valueOf(time_before)));


        } else {
            valList.add(new BasicNameValuePair("alarm", "remove"));
            valList.add(new BasicNameValuePair("id", String.valueOf(alarm.getId())));
        }

        try {
            DebugHelper.d("Params :  " + Utils.getHttpParamsList(valList));
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Response : " + json);
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            int status = JsonHelper.getPrimitiveJsonIntValue(jsonObj, "status");
            // Only status 1 counts as success. Any other value marks the alarm as failed without
            // throwing, so callers have to read the alarm's status rather than wait for an
            // exception.
            if (status != 1)
                alarm.setStatus(false);
            else {
                alarm.setStatus(true);
                if (add) {
                    // On a successful add, the server's alarmid replaces the local id; that id is
                    // what the remove branch later sends.
                    int alarmId = JsonHelper.getPrimitiveJsonIntValue(jsonObj, "alarmid");
                    alarm.setId(alarmId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    //endregion

    //region Suggestions
    public static void getSuggestions(@NonNull OteTvApplication oteTvApplication, Suggestion returnSuggestion, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);

        ArrayList<NameValuePair> valList = new ArrayList<>(3);
        valList.add(new BasicNameValuePair("action", "suggestions"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        // As with offers, an id switches the call to refreshing that one suggestion in place.
        if (returnSuggestion != null)
            valList.add(new BasicNameValuePair("id", String.valueOf(returnSuggestion.getId())));

        try {
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Response : " + json);

            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            JsonArray sat_suggestions = jsonObj.get("suggestions").getAsJsonArray();

            // Uses the model of the application passed in, whereas getAlarms reaches it through
            // the OteTvApplication singleton.
            OteTvModel model = oteTvApplication.getModel();

            if (returnSuggestion == null) {
                // A new list is built and stored in the model on each full download.
                ArrayList<Suggestion> suggestions = new ArrayList<>(sat_suggestions.size());
                int i = 0;
                for (JsonElement je : sat_suggestions) {
                    DebugHelper.d("Add programSat : " + i);
                    suggestions.add(new Suggestion(je, model.getUserPreferences().getProgramType()));
                }
                model.setSuggestions(suggestions);
            } else {
                if (sat_suggestions.size() > 0) {
                    JsonObject jo = sat_suggestions.get(0).getAsJsonObject();
                    returnSuggestion.parseJson(jo);
                }
            }

            // The banner is optional: when the key is missing, the model's current suggestions
            // banner stays in place.
            JsonElement jsonElementBanner = jsonObj.get("banner");
            if (jsonElementBanner != null) {
                Banner banner = new Banner(jsonElementBanner, model.getUserPreferences().getProgramType());
                model.setSuggestionsBanner(banner);
            }


        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }
    //endregion

    //region Channels
    public static void addRemoveChannelFromFavorites(Channel channel, boolean add, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);

        ArrayList<NameValuePair> valList = new ArrayList<>(5);
        valList.add(new BasicNameValuePair("action", "prefs"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        // A leading minus marks removal, so channel id 42 is sent as 42 to add and as -42 to
        // remove.
        String fav = (add ? "" : "-") + String.valueOf(channel.getId());

        valList.add(new BasicNameValuePair("favchannel", fav));
        DebugHelper.d("Request : " + Utils.getHttpParamsList(valList));
        try {
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Response : " + json);
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            // An error key leaves the channel's favorite flag unchanged without throwing, so the
            // channel object shows whether the change took effect.
            JsonElement error = jsonObj.get("error");
            if (error == null) {
                channel.setFavorite(add);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    public static void getChannelProgram(Channel channel, Locale locale, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(5);
        valList.add(new BasicNameValuePair("action", "prog"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        valList.add(new BasicNameValuePair("channel", String.valueOf(channel.getId())));
        valList.add(new BasicNameValuePair("maxrows", "-1"));

        // Stays null until every element has parsed; because the catch always throws, setPrograms
        // below only ever receives a complete array.
        Program[] programs = null;
        try {
            DebugHelper.d("Request : " + Utils.getHttpParamsList(valList));
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Response ::\n" + json);

            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            JsonArray prog = jsonObj.get("prog").getAsJsonArray();
            programs = new Program[prog.size()];
            for (int i = 0; i < programs.length; i++) {
                programs[i] = new Program();
                // The cast requires each element to be a JSON object; anything else throws and the
                // whole call fails.
                programs[i].parseJson((JsonObject) prog.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
        // Sits outside the try, so an exception from setPrograms reaches the caller as it is, not
        // as a NetworkException.
        channel.setPrograms(programs, locale);
    }

    public static void getNowNextProgram(boolean isNow, ArrayList<Program> programs, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(2);
        // isNow picks between the now and next actions; both replies are read the same way.
        valList.add(new BasicNameValuePair("action", isNow ? "now" : "next"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        try {
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Rsponse ::\n" + json);
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            JsonArray prog = jsonObj.get("prog").getAsJsonArray();
            // Results are appended without clearing programs first, so entries already in the list
            // stay; pass an empty list to get only this reply.
            for (JsonElement je : prog) {
                Program p = new Program();
                p.parseJson(je.getAsJsonObject());
                programs.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }

    }

    /**
     * Fetches both sets in one request under the nownext action; neither list is cleared before it
     * is filled.
     */
    public static void getNowNextProgram(ArrayList<Program> nowPrograms, ArrayList<Program> nextPrograms, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);

        ArrayList<NameValuePair> valList = new ArrayList<>(2);
        valList.add(new BasicNameValuePair("action", "nownext"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        try {
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Rsponse ::\n" + json);
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            // The reply nests each set under now and next, each holding its own prog array. The
            // now list is filled before next is read, so a reply missing next still leaves the now
            // entries added when the exception is thrown.
            JsonArray prog = jsonObj.get("now").getAsJsonObject().get("prog").getAsJsonArray();
            for (JsonElement je : prog) {
                Program p = new Program();
                p.parseJson(je.getAsJsonObject());
                nowPrograms.add(p);
            }

            JsonArray next = jsonObj.get("next").getAsJsonObject().get("prog").getAsJsonArray();
            for (JsonElement je : next) {
                Program p = new Program();
                p.parseJson(je.getAsJsonObject());
                nextPrograms.add(p);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    //endregion

    //region Settings
    public static void setUserPreferences(UserPreferences userPreferences, @NonNull Activity activity)
            throws NetworkException {
        ArrayList<NameValuePair> valList = new ArrayList<>(2);
        checkUuidCode(activity);
        valList.add(new BasicNameValuePair("action", "prefs"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        // The same three preferences are also sent by startOTE; this call pushes them on their
        // own.
        valList.add(new BasicNameValuePair("lang", String.valueOf(userPreferences.getLang())));
        valList.add(new BasicNameValuePair("subscribed", userPreferences.isSubscribedString()));
        valList.add(new BasicNameValuePair("program", String.valueOf(userPreferences.getProgramType())));

        String json = null;
        try {
            json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Rsponse ::\n" + json);

            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();
            // An error key turns the call into a NetworkException, unlike the favorite toggle,
            // which leaves its flag unchanged without throwing.
            String error = JsonHelper.getPrimitiveJsonStringValue(jsonObj, "error");
            if (error != null)
                throw new NetworkException();
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    public static void getAppString(int stringCode, StringBuilder string, @NonNull Activity activity)
            throws NetworkException {
        checkUuidCode(activity);

        ArrayList<NameValuePair> valList = new ArrayList<>(2);
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        // stringCode indexes OteTvApplication.STRING_CODE_NAMES. The lookup sits outside the try,
        // so an out-of-range code throws ArrayIndexOutOfBoundsException directly rather than
        // NetworkException.
        valList.add(new BasicNameValuePair("what", OteTvApplication.STRING_CODE_NAMES[stringCode]));

        try {
            // Uses GET on a different script, with the parameters appended as the query string
            // built by Utils.getHttpParamsList.
            String json = HttpClientHelper.executeHttpGet("http://epg.example/widgets/otetv/info2.asp?" + Utils.getHttpParamsList(valList), null);
            DebugHelper.d("Rsponse ::\n" + json);
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();

            String text = JsonHelper.getPrimitiveJsonStringValue(jsonObj, "text");
            // The builder's contents are replaced only when text is present; a reply without it
            // leaves the caller's previous contents.
            if (text != null) {
                string.delete(0, string.length());
                string.append(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    //endregion

    public static void startOTE(OteTvModel oteTvModel, @NonNull final Activity activity)
            throws NetworkException {
        UserPreferences userPreferences = oteTvModel.getUserPreferences();
        // Does the same lazy setup as checkUuidCode, written inline.
        if (uuidCode == null)
            initializeHttp(activity);
        ArrayList<NameValuePair> valList = new ArrayList<>(2);
        valList.add(new BasicNameValuePair("action", "start"));
        valList.add(new BasicNameValuePair("uuid", uuidCode));
        valList.add(new BasicNameValuePair("lang", String.valueOf(userPreferences.getLang())));
        valList.add(new BasicNameValuePair("program", String.valueOf(userPreferences.getProgramType())));
        valList.add(new BasicNameValuePair("subscribed", userPreferences.isSubscribedString()));
        try {

            DebugHelper.d("Request : http://epg.example/widgets/otetv/json.asp params :  " + Utils.getHttpParamsList(valList));
            // The start reply is kept as a string and parsed only after the termination-date
            // request, so oteTvModel.parseJson runs last.
            String json = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json.asp", valList, null);
            DebugHelper.d("Rsponse ::\n" + json);

            JsonParser jParser = new JsonParser();
            try {
                // A second request with the same parameters fetches the termination date. Its
                // failure is only logged and does not stop startup; the model's termination date
                // is then left unchanged.
                String json2 = HttpClientHelper.executeHttpPost("http://epg.example/widgets/otetv/json_time.asp", valList, null);
                DebugHelper.d("Rsponse ::\n" + json2);
                JsonObject termObj = jParser.parse(json2).getAsJsonObject();
                long t = termObj.get("date").getAsLong();
                oteTvModel.setTerminationDate(t);
            } catch (Exception ex) {
                DebugHelper.d(ex.getLocalizedMessage());
            }

            JsonObject jsonObj = jParser.parse(json).getAsJsonObject();
            oteTvModel.parseJson(jsonObj, activity);

        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException();
        }
    }

    /**
     * Sets the identifier and the user agent, skipping each one whose value already exists;
     * because callers enter only while uuidCode is null, both are normally set on that first call.
     */
    @SuppressLint("HardwareIds")
    static void initializeHttp(@NonNull final Activity activity) {
        if (uuidCode == null) {
            String imeiCode = null;
            // The device id is read only when READ_PHONE_STATE is granted; without the permission,
            // or when the telephony manager returns null, the stored-UUID path is used instead.
            if (ActivityCompat.checkSelfPermission(activity.getBaseContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                DebugHelper.d("Have permission to read phone state");
                TelephonyManager mngr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                imeiCode = mngr.getDeviceId();
            }
            if (imeiCode != null) {
                // The device id is not sent as it is: its MD5 result becomes the identifier, so a
                // given device id always maps to the same uuidCode.
                uuidCode = MD5.md5(imeiCode);
            } else {
                // Falls back to a UUID kept through OteTvConfiguration; a random one is created
                // and saved only when readUUID returns null.
                String uuid = OteTvConfiguration.readUUID(activity);
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                    DebugHelper.d("Creating and saving uuid :" + uuid);
                    OteTvConfiguration.saveUUID(activity, uuid);
                }
                uuidCode = uuid;
            }
        }
        // Runs only when HttpClientHelper has no user agent yet. The string joins SDK level, model
        // and, when found, the package name with its versionCode, for example Android/28;Pixel
        // 3;com.lorlerex.otetvgrhd/15.
        if (HttpClientHelper.customUserAgent == null) {
            String userAgentString = "Android/" + Build.VERSION.SDK_INT + ";" + Build.MODEL;
            DebugHelper.d("InitialActivity.class.getPackage(): " + InitialActivity.class.getPackage().getName());

            try {
                PackageInfo awinPkgInfo = activity.getPackageManager().getPackageInfo(InitialActivity.class.getPackage().getName(), 0);
                if (awinPkgInfo != null)
                    userAgentString += ";" + InitialActivity.class.getPackage().getName() + "/" + awinPkgInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A failed package lookup replaces the whole string, not just the version part.
                userAgentString = "UA Error - Android";
            }
            HttpClientHelper.customUserAgent = userAgentString;
        }
    }

    /**
     * Guard called by every request method except startOTE; overloads that delegate reach it
     * through the method they call.
     */
    private static void checkUuidCode(@NonNull final Activity activity) {
        if (uuidCode == null)
            initializeHttp(activity);
    }

    /**
     * Same prefix as the user agent built in initializeHttp, but with a fixed package name and no
     * versionCode; it reads no state and needs no setup.
     */
    public static String getCustomUserAgentNoVersion() {
        return "Android/" + Build.VERSION.SDK_INT + ";" + Build.MODEL + ";com.lorlerex.otetvgrhd";
    }
}
