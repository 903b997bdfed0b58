/*
 * Holds one rentable on-demand movie read from a JSON object and builds localized display text
 * from it. The constructor runs parseJson and then records the isSat flag, which only affects the
 * poster cache file name. The rating name is mapped through Program.detectRating, so the stored
 * rating is an index shared with Program's rating tables, or -1. getMoreInfo and getMoreInfoPrice
 * assemble HTML fragments using label strings from the Activity's resources and return them as
 * Spanned text via Html.fromHtml.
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
import java.util.Date;
import java.util.Locale;

public class OnDemandProgram implements Serializable {
    private static final long serialVersionUID = 2343054926816112084L;

    /**
     * Part of the poster cache file name built by getPosterFileName.
     */
    private int id;
    /**
     * The 0 default is always replaced by parseJson with the result of Program.detectRating, which
     * is -1 for an unknown or missing name.
     */
    private int rating = 0;
    private String title;
    private String description;
    private String director;
    private String actors;
    private int year;
    private String genre;
    /**
     * Epoch seconds, filled from the license start key.
     */
    private long start;
    /**
     * Epoch seconds; getAvailableUntilFormatted multiplies by 1000 to get milliseconds.
     */
    private long end;
    /**
     * When null, getMoreInfo shows the upto48 resource string instead.
     */
    private String rentalPeriod;
    private String screen = null;
    private String audio = null;
    private String poster = null;
    private String country = null;
    private String length = null;
    /**
     * Shown by getMoreInfoPrice followed by a euro sign.
     */
    private float price = 0;
    private int channelId = 0;
    private String movieId = null;
    private int progId = 0;

    private boolean isSat; // If this program is Satellite

    /**
     * jsonElement must be a JSON object, because Gson's getAsJsonObject throws
     * IllegalStateException for any other element kind; isSat is assigned after parsing, and
     * parseJson does not read it.
     */
    public OnDemandProgram(JsonElement jsonElement, boolean isSat) {
        parseJson(jsonElement.getAsJsonObject());
        this.isSat = isSat;
    }

    /**
     * Every field except isSat is overwritten, so calling this again on an existing instance
     * replaces its whole content.
     */
    public void parseJson(JsonObject jobj) {
        id = JsonHelper.getPrimitiveJsonIntValue(jobj, "id");

        String ratingName = JsonHelper.getPrimitiveJsonStringValue(jobj, "rating");
        // Exact, case-sensitive match, for example "PG-13" gives 2 while "pg-13" or null gives -1.
        rating = Program.detectRating(ratingName);

        title = JsonHelper.getPrimitiveJsonStringValue(jobj, "title");
        description = JsonHelper.getPrimitiveJsonStringValue(jobj, "summary");
        director = JsonHelper.getPrimitiveJsonStringValue(jobj, "director");
        actors = JsonHelper.getPrimitiveJsonStringValue(jobj, "actors");
        year = JsonHelper.getPrimitiveJsonIntValue(jobj, "year");

        genre = JsonHelper.getPrimitiveJsonStringValue(jobj, "genre");

        start = JsonHelper.getPrimitiveJsonLongValue(jobj, "license_startt");
        end = JsonHelper.getPrimitiveJsonLongValue(jobj, "license_endt");

        rentalPeriod = JsonHelper.getPrimitiveJsonStringValue(jobj, "rentalperiod");
        length = JsonHelper.getPrimitiveJsonStringValue(jobj, "length");

        screen = JsonHelper.getPrimitiveJsonStringValue(jobj, "screen");
        audio = JsonHelper.getPrimitiveJsonStringValue(jobj, "audio");
        poster = JsonHelper.getPrimitiveJsonStringValue(jobj, "poster");

        country = JsonHelper.getPrimitiveJsonStringValue(jobj, "country");

        price = JsonHelper.getPrimitiveJsonFloatValue(jobj, "price");

        channelId = JsonHelper.getPrimitiveJsonIntValue(jobj, "channel");

        movieId = JsonHelper.getPrimitiveJsonStringValue(jobj, "movieID");

        progId = JsonHelper.getPrimitiveJsonIntValue(jobj, "progid");
    }

    public String getTitle() {
        // The only getter here that substitutes a default: a null title becomes "", so callers can
        // set text without a null check.
        return title == null ? "" : title;
    }

    /**
     * @return the full url to load movie poster, null if there is no movie poster url
     */
    public String getPosterUrl() {
        // The poster field holds a path relative to a fixed base; null means there is no poster to
        // load.
        return poster != null ? "http://media.example/widgets/otetv/" + poster : null;
    }

    public String getPosterFileName() {
        // For example, id 42 from satellite gives "poster_sat_42.jpg"; putting the source kind in
        // the name keeps satellite and IPTV posters with the same id apart.
        return poster != null ? "poster_" + (isSat ? "sat" : "iptv") + "_" + id + ".jpg" : null;
    }

    public String getAvailableUntilFormatted(Locale locale) {
        // end is in seconds; the long literal keeps the multiplication in long arithmetic.
        Date availableUntilDate = new Date(end * 1000L);
        // A new formatter per call, so no SimpleDateFormat instance is shared between calls; the
        // pattern is numeric day/month/two-digit year.
        SimpleDateFormat dtgFormat = new SimpleDateFormat("dd/MM/yy", locale);
        return dtgFormat.format(availableUntilDate);
    }

    /**
     * The deprecated single-argument Html.fromHtml is used below, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public Spanned getMoreInfo(Activity activity) {
        // Builds HTML lines joined by <br>: first genre, year and length joined by commas, then
        // director, actors and audio, each only when set, then the rental line and the
        // available-until line, which are always present. For example, genre "Drama", year 2010
        // and no length give the genre label, ": Drama, 2010" as the first line.
        StringBuilder sb = new StringBuilder();
        // genre, year, length
        if (genre != null || year != 0 || length != null) {
            if (genre != null) {
                sb.append(activity.getString(R.string.genre)).append(": ").append(genre);
            }
            // A year of 0 counts as unknown and is left out.
            if (year != 0) {
                if (sb.length() != 0)
                    sb.append(", ");
                sb.append(String.valueOf(year));
            }
            if (length != null) {
                if (sb.length() != 0)
                    sb.append(", ");
                sb.append(length);
            }
        }

        // director
        if (director != null) {
            // append the director info in a new line only if there some prevoius info has been appended
            if (sb.length() != 0)
                sb.append("<br>");
            // Written on its own line; the <br> is skipped when nothing came before, so the text
            // never starts with a blank line.
            sb.append(activity.getString(R.string.director)).append(": ").append(director);
        }

        // actors
        if (actors != null) {
            // append the actors info in a new line only if there some prevoius info has been appended
            if (sb.length() != 0)
                sb.append("<br>");
            sb.append(activity.getString(R.string.actors)).append(": ").append(actors);
        }

        // audio
        if (audio != null) {
            // append the audio info in a new line only if there some prevoius info has been appended
            if (sb.length() != 0)
                sb.append("<br>");
            sb.append(activity.getString(R.string.audio)).append(": ").append(audio);
        }

        // rental period
        if (rentalPeriod != null) {
            // append the rental info in a new line only if there some prevoius info has been appended
            if (sb.length() != 0)
                sb.append("<br>");
            // The rental value follows the label after a single space, with no colon, unlike the
            // other lines.
            sb.append(activity.getString(R.string.rental_time_until)).append(' ').append(rentalPeriod);
        } else {
            // append the rental info in a new line only if there some prevoius info has been appended
            if (sb.length() != 0)
                sb.append("<br>");
            // Without a rental period from the server, the fixed upto48 text is shown after the
            // same label.
            sb.append(activity.getString(R.string.rental_time_until)).append(' ').append(activity.getString(R.string.upto48));
        }

        // append the avaliable until info in a new line only if there some prevoius info has been appended
        if (sb.length() != 0)
            sb.append("<br>");
        // "Available Until"
        String currentLocaleTxt  = activity.getString(R.string.available_until);
        // The date is formatted with the locale of the activity's current configuration.
        sb.append(currentLocaleTxt).append(": ").append(getAvailableUntilFormatted(activity.getResources().getConfiguration().locale));

        // The available-until line was just written, so this condition always holds and the text
        // always ends with a line break.
        if (sb.length() != 0)
            sb.append("<br>");

        // Html.fromHtml turns the <br> separators into line breaks in the returned Spanned.
        return Html.fromHtml(sb.toString());
    }

    /**
     * One line with the movie code, when movieId is set, followed by a tab, and then the price,
     * both values in the colour resource. The float is appended through Float.toString, so 3.5f
     * shows as "3.5€" and 4f as "4.0€".
     */
    public Spanned getMoreInfoPrice(Activity activity) {
        StringBuilder sb = new StringBuilder();
        // colour resource string in "#aarrggbb" form; substring(3) keeps "rrggbb"
        String movieCodePriceColor = activity.getResources().getString(R.color.cosmote_green_dark);
        if (movieId != null) {
            sb.append(activity.getString(R.string.movie_code)).append(": ");
            // The code value is wrapped in a font tag coloured with the six hex digits left after
            // the substring.
            sb.append("<font color='#").append(movieCodePriceColor.substring(3)).append("'>").append(movieId).append("</font>").append("\t");
        }

        sb.append(activity.getString(R.string.movie_price)).append(": ");
        // The price is always shown, even when it is still the default 0, which gives "0.0€".
        sb.append("<font color='#").append(movieCodePriceColor.substring(3)).append("'>").append(price).append("\u20ac").append("</font>");

        return Html.fromHtml(sb.toString());
    }

    public boolean isSat() {
        return isSat;
    }

    public String getCountry() {
        return country;
    }

    public String getLength() {
        return length;
    }

    public float getPrice() {
        return price;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setStart(long start) {
        this.start = start;
    }

    /**
     * Seconds since the epoch, as getAvailableUntilFormatted expects.
     */
    public void setEnd(long end) {
        this.end = end;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getDescription() {
        return description;
    }

    public String getDirector() {
        return director;
    }

    public String getActors() {
        return actors;
    }

    public int getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }

    public long getStart() {
        return start;
    }

    /**
     * Seconds since the epoch, not milliseconds.
     */
    public long getEnd() {
        return end;
    }

    /**
     * Raw value, which may be null; only getMoreInfo substitutes the upto48 text.
     */
    public String getRentalPeriod() {
        return rentalPeriod;
    }

    public String getMovieId() {
        return movieId;
    }

    public String getScreen() {
        return screen;
    }

    public String getAudio() {
        return audio;
    }
}
