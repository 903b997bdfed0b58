/*
 * Represents one scheduled TV programme parsed from JSON, with helpers that relate it to the
 * current time. start and end are epoch seconds: getTimeProgress, getRemainingTimeMinutes and
 * isNowProgram compare them with the system clock, and the static formatters turn such seconds
 * into text. detectRating maps a rating name to an index that pairs RATING_NAMES with
 * RATING_RESOURCES; OnDemandProgram uses it too. getDay6amToEpoch groups programmes into broadcast
 * days that begin at 6am. The channel object is never filled by parsing and is set only through
 * setChannel.
 */
package com.lorlerex.otetvgrhd.model;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;

import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Program implements Serializable {
    private static final long serialVersionUID = -4407874372777231900L;

    private int id;                    // program id
    /**
     * -1 means unrated; values 0 to 4 index RATING_NAMES and RATING_RESOURCES.
     */
    private int rating = -1;            // program rating
    private int channelId;            // id of the channel it belongs to
    /**
     * Only setChannel fills this; parseJson reads only channelId.
     */
    private Channel channel;        // channel object

    // basic data of a program
    private String title;            // title
    private String subTitle;        // sub-title
    private String description;        // description
    private String director;        // director
    private String actors;            // list of actors
    private String copyright;        // product info

    private String genre;            // genre
    /**
     * Epoch seconds, compared with System.currentTimeMillis() / 1000 elsewhere in this class.
     */
    private long start;                // start
    private long end;                // end
    /**
     * getMoreInfo shows this number in parentheses followed by an apostrophe.
     */
    private int length;                // length
    private boolean live;            // live
    private boolean catchup;        // catchup
    private boolean replay;                // replay

    /**
     * Filled from the "notification" key.
     */
    private int alarmId = 0;        // the alarm id
    private String movieId;
    /**
     * Order matters: the name at index i pairs with RATING_RESOURCES[i], and both arrays have five
     * entries.
     */
    public static final String[] RATING_NAMES = new String[]{"G", "PG", "PG-13", "R", "NC-17"};
    public static final int[] RATING_RESOURCES = new int[]{R.drawable.rating_1,
            R.drawable.rating_2, R.drawable.rating_3, R.drawable.rating_4, R.drawable.rating_5};


    @SuppressWarnings("unused")
    public Program() {
        super();
    }

    @SuppressWarnings("unused")
    public Program(int id) {
        super();
        this.id = id;
    }

    /**
     * The element must be a JSON object, or Gson's getAsJsonObject throws IllegalStateException.
     */
    public Program(JsonElement jsonElement) {
        super();
        parseJson(jsonElement.getAsJsonObject());
    }

    public void parseJson(JsonObject jobj) {

        title = JsonHelper.getPrimitiveJsonStringValue(jobj, "title");
        subTitle = JsonHelper.getPrimitiveJsonStringValue(jobj, "subtitle");
        description = JsonHelper.getPrimitiveJsonStringValue(jobj, "desc");
        director = JsonHelper.getPrimitiveJsonStringValue(jobj, "director");
        actors = JsonHelper.getPrimitiveJsonStringValue(jobj, "actors");
        copyright = JsonHelper.getPrimitiveJsonStringValue(jobj, "copyright");

        genre = JsonHelper.getPrimitiveJsonStringValue(jobj, "genre");

        live = JsonHelper.getPrimitiveJsonBooleanValue(jobj, "live");
        catchup = JsonHelper.getPrimitiveJsonBooleanValue(jobj, "catchup");
        replay = JsonHelper.getPrimitiveJsonBooleanValue(jobj, "replay");

        start = JsonHelper.getPrimitiveJsonLongValue(jobj, "start");
        end = JsonHelper.getPrimitiveJsonLongValue(jobj, "end");
        length = JsonHelper.getPrimitiveJsonIntValue(jobj, "length");

        id = JsonHelper.getPrimitiveJsonIntValue(jobj, "id");
        channelId = JsonHelper.getPrimitiveJsonIntValue(jobj, "channel");

        String ratingName = JsonHelper.getPrimitiveJsonStringValue(jobj, "rating");
        // Unknown or missing rating names give -1.
        rating = detectRating(ratingName);

        alarmId = JsonHelper.getPrimitiveJsonIntValue(jobj, "notification");
        movieId = JsonHelper.getPrimitiveJsonStringValue(jobj, "movieID");
    }

    /**
     * Linear, exact, case-sensitive search over RATING_NAMES; "R" gives 3, while "r", null or an
     * unlisted name gives -1.
     */
    public static int detectRating(final String ratingName) {
        int rating = -1;
        for (int i = 0; i < RATING_NAMES.length; i++) {
            if (ratingName != null && ratingName.equals(RATING_NAMES[i])) {
                rating = i;
                break;
            }
        }
        return rating;
    }

    /**
     * Get the progression of the program in time.
     *
     * @return the progression of the program in time (expressed in percentage [0,100])
     */
    public int getTimeProgress() {
        // With start 1000, end 4600 and now 2800, this gives 1800 / 3600 * 100 = 50; with now 2799
        // it gives 49.97, which is truncated to 49. Before the start it stays 0.
        int progress = 0;
        long currentTime = System.currentTimeMillis() / 1000;

        // end != start prevents a division by zero, and currentTime > start keeps the result at 0
        // until the programme begins.
        if (currentTime > start && end != start) {
            progress = (int) (((float) (currentTime - start)) / ((float) (end - start)) * 100.0f);
        }

        // A negative value can only come from end being earlier than start. After the end the
        // progress stays at 100.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }

        return progress;
    }

    /**
     * Get the remaining time of the program (expressed in minutes).
     *
     * @return the remaining time of the program in minutes or -1 if it is an old, past program
     */
    public int getRemainingTimeMinutes() {
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        // Whole minutes are truncated: 150 seconds left gives 2.5, which becomes 2; exactly at
        // end, or after it, the result is -1.
        return (currentTime < end) ? (int) ((end - currentTime) / 60.0f) : -1;
    }

    /**
     * Gives 24-hour "HH:mm" text, or null for a zero or negative timestamp.
     */
    public static String getTimeFormatted(long timestamp, Locale locale) {
        String ret = null;
        // format only positive timestamps
        if (timestamp > 0) {
            // Converts seconds to milliseconds; timestamp is a long, so the product stays in long
            // arithmetic.
            Date dtgDate = new Date(timestamp * 1000);
            SimpleDateFormat dtgFormat = new SimpleDateFormat("HH:mm", locale);
            ret = dtgFormat.format(dtgDate);
        }
        return ret;
    }

    public static String getDateFormatted(long timestamp, Locale locale) {
        String ret = null;
        // format only positive timestamps
        if (timestamp > 0) {
            Date dtgDate = new Date(timestamp * 1000);
            // Short day name, then day number and full month name in the given locale; the double
            // space in the pattern appears as-is in the output.
            SimpleDateFormat dtgFormat = new SimpleDateFormat("E dd MMMM  HH:mm", locale);
            ret = dtgFormat.format(dtgDate);
        }
        return ret;
    }

    public static String getDateTimeFormatted(long timestamp, Locale locale) {
        String ret = null;
        // format only positive timestamps
        if (timestamp > 0) {
            Date dtgDate = new Date(timestamp * 1000);
            // Same as getDateFormatted, but with a numeric day/month instead of the month name.
            SimpleDateFormat dtgFormat = new SimpleDateFormat("E dd/MM  HH:mm", locale);
            ret = dtgFormat.format(dtgDate);
        }
        return ret;
    }

    @SuppressWarnings("unused")
    public boolean isNowProgram() {
        long currentTimestamp = System.currentTimeMillis() / 1000;
        return (start <= currentTimestamp) && (currentTimestamp <= end);
    }

    /**
     * Returns, in epoch seconds, 6:00 of the broadcast day the start falls in, using the default
     * time zone of Calendar.getInstance. A start at 02:30 maps to 06:00 of the previous calendar
     * day, while starts at 06:00 or 23:59 map to 06:00 of the same day.
     */
    public int getDay6amToEpoch() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start * 1000);

        // programs before 6am belong to the previous day
        int hourOfTheDay = cal.get(Calendar.HOUR_OF_DAY);
        if (hourOfTheDay < 6) {
            // Calendar.add also rolls the month and year when the day moves back past the first
            // day of a month or year.
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }

        // modify the time to represent 6am
        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // The result is stored in an int, so it is whole seconds.
        return (int) (cal.getTimeInMillis() / 1000);
    }

    public int getId() {
        return id;
    }

    /**
     * Null until setChannel is called.
     */
    public Channel getChannel() {
        return channel;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getRating() {
        return rating;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getGenre() {
        return genre;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getLength() {
        return length;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isCatchup() {
        return catchup;
    }

    public boolean isReplay() {
        return replay;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public static String[] getRatingNames() {
        return RATING_NAMES;
    }

    public static int[] getRatingResources() {
        return RATING_RESOURCES;
    }

    public String getDirector() {
        return director;
    }

    public String getActors() {
        return actors;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * The int argument is widened to the long field.
     */
    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setCatchup(boolean catchup) {
        this.catchup = catchup;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public String getMovieId() {
        return movieId;
    }

    public String getMoreInfo(Activity activity) {
        StringBuilder sb = new StringBuilder();
        // genre
        if (genre != null) {
            sb.append(activity.getString(R.string.genre)).append(": ").append(genre);
        }
        // copyright
        if (copyright != null) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(copyright);
        }
        // duration
        String lengthString = String.valueOf(length);
        if (sb.length() > 0)
            sb.append(", ");
        // length is not checked, so a missing length shows as "(0')".
        sb.append('(').append(lengthString).append('\'').append(')');
        if (director != null) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(activity.getString(R.string.director)).append(": ").append(director);
        }
        if (actors != null) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(activity.getString(R.string.actors)).append(": ").append(actors);
        }
        if (description != null) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(description);
        }
        return sb.toString();
    }

    public String getNowNextDetails(Locale locale) {
        StringBuffer sb = new StringBuffer();
        // The start > 0 check matches getTimeFormatted, which returns null for non-positive
        // values; without it, append(null) would add the text "null".
        if (start > 0)
            sb.append(getTimeFormatted(start, locale));
        if (genre != null) {
            if (sb.length() > 0)
                sb.append(", ");
            // With start 20:30 and genre "Drama" this gives "20:30, Drama".
            sb.append(genre);
        }
        if (description != null) {
            if (sb.length() > 0)
                sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Same time and genre as getNowNextDetails, with the description appended after a comma in
     * grey, then parsed as HTML.
     */
    public Spanned getNowNextDetailsSpanned(Locale locale) {
        StringBuffer sb = new StringBuffer();
        if (start > 0)
            sb.append(getTimeFormatted(start, locale));
        if (genre != null) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(genre);
        }
        if (description != null) {
            if (sb.length() > 0)
                sb.append(", ");
            // The description is placed inside a font tag, so Html.fromHtml shows it in the fixed
            // grey colour.
            sb.append("<font color='#999999'>").append(description).append("</font>");
        }
        return Html.fromHtml(sb.toString());
    }
}
