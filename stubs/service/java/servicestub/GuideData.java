/*
 * Stand-in for the TV-guide HTTP service that the app talks to, which cannot be had here.
 * This class holds the guide data read from guide-data.json (on the class path) and lays the
 * channels' program templates out as schedules around the current day.
 */
package servicestub;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class GuideData {

    /** Program days shown before and after the current one. */
    static final int DAYS_BEFORE = 1;
    static final int DAYS_AFTER = 7;

    /** A text in both languages of the app: 1 = Greek, 2 = English. */
    static class Names {
        String el, en;

        String get(int lang) {
            return lang == 2 ? en : el;
        }
    }

    static class GenreData {
        int id;
        Names name;
        boolean hidden;
    }

    /** One program of a channel; the schedule repeats a channel's templates one after another. */
    static class Template {
        String title, subtitle, desc, director, actors, copyright, rating, movieID;
        int genre;
        int length;     // minutes
        boolean live, catchup, replay;
    }

    static class ChannelData {
        int id;
        String title, logo, zapping;
        int genre;
        List<String> types;     // "iptv" and/or "sat"
        List<Template> programs;

        boolean carries(int programType) {
            return types.contains(programType == 1 ? "iptv" : "sat");
        }
    }

    static class Action {
        String button_text, url;
    }

    static class OfferData {
        int id;
        String title, desc, thumb, image;
        int days;       // valid for this many days from today
        Action action;
    }

    /** Points at the next showing of a title on a channel. */
    static class ProgramRef {
        int channel;
        String title;
    }

    static class SuggestionData {
        int id;
        Names title, subtitle, desc;
        String thumb, image;
        int days, channel;
        ProgramRef program;
    }

    static class OnDemandData {
        int id;
        String title, summary, director, actors, rating, length, rentalperiod, screen, audio, poster, country, movieID;
        int year, genre, channel;
        float price;
        int from_day, to_day;   // licence, in days from today
    }

    static class BannerData {
        int id;
        String image;
        int suggestionid, offerid;
    }

    /** One laid-out program: a template shown on a channel at a time. */
    static class Slot {
        int id;
        ChannelData channel;
        Template template;
        long start, end;    // epoch seconds
    }

    List<GenreData> channel_genres, program_genres;
    List<ChannelData> channels;
    List<OfferData> offers;
    List<SuggestionData> suggestions;
    List<OnDemandData> vod, ppv;
    Map<String, BannerData> banners;
    Map<String, Names> texts;

    static GuideData load() throws IOException {
        InputStream in = GuideData.class.getResourceAsStream("guide-data.json");
        if (in == null)
            throw new IOException("servicestub/guide-data.json is not on the class path");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, GuideData.class);
        }
    }

    ChannelData channel(int id) {
        for (ChannelData c : channels) {
            if (c.id == id)
                return c;
        }
        return null;
    }

    GenreData programGenre(int id) {
        for (GenreData g : program_genres) {
            if (g.id == id)
                return g;
        }
        return null;
    }

    /** The program day (06:00 to 06:00) that holds the given time. */
    static LocalDate programDay(long epochSecond, ZoneId zone) {
        ZonedDateTime time = Instant.ofEpochSecond(epochSecond).atZone(zone);
        LocalDate day = time.toLocalDate();
        return time.getHour() < 6 ? day.minusDays(1) : day;
    }

    static long dayStart(LocalDate day, ZoneId zone) {
        return day.atTime(6, 0).atZone(zone).toEpochSecond();
    }

    /**
     * All channels' programs from the first to the last available day, day by day and channel by
     * channel, each channel's in time order. Every day starts a channel's templates at another
     * place, so days differ; the last program of a day is cut at 06:00.
     */
    List<Slot> layOut(LocalDate today, ZoneId zone) {
        List<Slot> slots = new ArrayList<>();
        for (int d = -DAYS_BEFORE; d <= DAYS_AFTER; d++) {
            LocalDate day = today.plusDays(d);
            long dayEnd = dayStart(day.plusDays(1), zone);
            for (int c = 0; c < channels.size(); c++) {
                ChannelData channel = channels.get(c);
                int count = channel.programs.size();
                int first = (int) Math.floorMod(day.toEpochDay() + c, (long) count);
                long start = dayStart(day, zone);
                for (int n = 0; start < dayEnd; n++) {
                    Slot slot = new Slot();
                    slot.id = (int) (day.toEpochDay() * 1000 + c * 100 + n);
                    slot.channel = channel;
                    slot.template = channel.programs.get((first + n) % count);
                    slot.start = start;
                    slot.end = Math.min(start + slot.template.length * 60L, dayEnd);
                    slots.add(slot);
                    start = slot.end;
                }
            }
        }
        return slots;
    }
}
