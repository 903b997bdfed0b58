/*
 * Stand-in for the TV-guide HTTP service that the app talks to, which cannot be had here.
 * It answers what DataDownloader, the push registration and the image loaders send to the fixed
 * hosts (epg.example, api.example, images.example, media.example, static.example), reached through
 * the JVM proxy settings http.proxyHost=127.0.0.1 / http.proxyPort=<port>. Every answer is computed
 * from guide-data.json, the request and the state kept per uuid. json_time.asp (the app's expiry
 * check) is always refused.
 */
package servicestub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import servicestub.GuideData.*;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class GuideService implements HttpHandler {

    /**
     * Search answers carry at most this many programs, and next_offset moves on by this many.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Size in pixels of every generated image.
     */
    private static final int IMAGE_WIDTH = 64;
    private static final int IMAGE_HEIGHT = 40;

    /** What the service keeps for one uuid. */
    private static class UserState {
        /**
         * Defaults until start or prefs store others: Greek and satellite. These are also what
         * getPreferences reports for an unknown uuid.
         */
        int lang = 1;
        int program = 2;
        boolean subscribed;
        /**
         * Null until push registration, and set back to null by an unregister.
         */
        String pushToken;
        /**
         * Insertion-ordered, so a channel added twice stays once, in its first place.
         */
        final Set<Integer> favourites = new LinkedHashSet<>();
        final List<AlarmEntry> alarms = new ArrayList<>();
        /**
         * Notification ids in the order update_notification reported them, duplicates kept.
         */
        final List<String> notificationResponses = new ArrayList<>();
    }

    /** An alarm, its fields named as the alarms answer names them. */
    private static class AlarmEntry {
        /**
         * Gson turns these field names into the JSON keys of the alarms answer, so renaming one
         * changes that answer.
         */
        int id, programid, channel;
        String title;
        long time, time_before;
    }

    private final Gson gson = new Gson();
    private final GuideData data;
    private final ZoneId zone = ZoneId.systemDefault();
    /**
     * Guarded by the service's monitor. An entry is made the first time a request uses a uuid, and
     * none is ever removed.
     */
    private final Map<String, UserState> users = new HashMap<>();
    /**
     * One counter for all users, so alarm ids are unique across uuids.
     */
    private int nextAlarmId = 1;
    /**
     * Null at first, so the first schedule call lays the days out.
     */
    private LocalDate laidOutDay;
    /**
     * The layOut result for laidOutDay. Only schedule replaces it, under the request lock.
     */
    private List<Slot> schedule;
    private HttpServer server;
    private ExecutorService executor;

    private GuideService(GuideData data) {
        this.data = data;
    }

    /** Starts the service on 127.0.0.1; port 0 takes a free port. */
    public static GuideService start(int port) throws IOException {
        GuideService service = new GuideService(GuideData.load());
        // Bound to the loopback address only. A backlog of 0 leaves the system default.
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.createContext("/", service);
        // Daemon threads, so handler threads do not keep the JVM alive once the caller's own
        // threads end.
        service.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "guide-service");
            t.setDaemon(true);
            return t;
        });
        service.server.setExecutor(service.executor);
        service.server.start();
        return service;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // Stops at once without waiting for open exchanges, then interrupts handler threads still
        // running.
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the first argument, else 8089. A non-number throws before anything
        // starts.
        GuideService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("TV-guide service stand-in listening on 127.0.0.1:" + service.getPort());
        // The latch is never counted down, so the main thread waits forever; the daemon server
        // threads alone would not keep the process running.
        new CountDownLatch(1).await();
    }

    //region Read accessors for tests

    private synchronized UserState known(String uuid) {
        // An unknown uuid gets a fresh default state that is not stored, so a test that reads
        // never creates a user.
        return users.containsKey(uuid) ? users.get(uuid) : new UserState();
    }

    public synchronized String getPushToken(String uuid) {
        return known(uuid).pushToken;
    }

    public synchronized List<String> getNotificationResponses(String uuid) {
        // Returns a copy, so the caller's list does not follow later requests.
        return new ArrayList<>(known(uuid).notificationResponses);
    }

    public synchronized Set<Integer> getFavourites(String uuid) {
        return new LinkedHashSet<>(known(uuid).favourites);
    }

    /** Program ids of the uuid's alarms, in the order they were added. */
    public synchronized List<Integer> getAlarmProgramIds(String uuid) {
        List<Integer> ids = new ArrayList<>();
        for (AlarmEntry alarm : known(uuid).alarms)
            ids.add(alarm.programid);
        return ids;
    }

    /** The uuid's stored lang (1 Greek, 2 English), program (1 IPTV, 2 satellite) and subscribed (0, 1). */
    public synchronized int[] getPreferences(String uuid) {
        UserState user = known(uuid);
        // Subscribed comes out as 1 or 0, so all three values fit one int array.
        return new int[]{user.lang, user.program, user.subscribed ? 1 : 0};
    }

    //endregion

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            // A request sent through the proxy setting carries an absolute URI that names the
            // host. Otherwise the Host header names it, with any port cut off.
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') >= 0)
                    host = host.substring(0, host.indexOf(':'));
            }
            // Lower case, so host comparisons ignore case. A request with neither a URI host nor a
            // Host header gets an empty host and is routed by path alone.
            host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();

            // Checked first, so the expiry check gets 403 on any host.
            if (path.endsWith("/json_time.asp")) {
                sendJson(exchange, 403, error("refused"));
            } else if (path.endsWith("/json.asp") || path.endsWith("/info2.asp")) {
                Map<String, List<String>> params = new LinkedHashMap<>();
                // Query values go in before body values, so where a name is in both, param takes
                // the query's value.
                parseParams(uri.getRawQuery(), params);
                parseParams(readBody(exchange.getRequestBody()), params);
                JsonObject answer;
                // Answers read and change shared state, so only one request at a time builds its
                // answer. Sending happens outside the lock.
                synchronized (this) {
                    // info2.asp wins on any host. json.asp on api.example is push registration,
                    // and on any other host it runs the guide actions.
                    if (path.endsWith("/info2.asp"))
                        answer = info(params);
                    else if (host.equals("api.example"))
                        answer = push(params);
                    else
                        answer = action(params);
                }
                sendJson(exchange, 200, answer);
            } else if (host.equals("images.example") || host.equals("media.example") || host.equals("static.example")
                    || path.matches("(?i).*\\.(png|jpe?g|gif)")) {
                // Any path on the image hosts, and any png, jpg, jpeg or gif path on other hosts,
                // gives a PNG coloured by the path. The content type is image/png whatever the
                // extension.
                send(exchange, 200, "image/png", png(path));
            } else {
                sendJson(exchange, 404, error("not found"));
            }
        } catch (NumberFormatException e) {
            // NumberFormatException is caught before RuntimeException, its superclass, so a bad
            // number gives 400 rather than 500.
            sendJson(exchange, 400, error("bad number: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, error(e.toString()));
        } finally {
            // Closes the exchange on every path, also after a failed send.
            exchange.close();
        }
    }

    //region Requests

    private JsonObject action(Map<String, List<String>> params) {
        String uuid = param(params, "uuid");
        // Every guide action needs a uuid, and the first use of a uuid creates its state.
        if (uuid == null)
            return error("missing uuid");
        UserState user = user(uuid);
        String action = param(params, "action");
        // A missing action falls through to the unknown action error.
        if (action == null)
            action = "";
        switch (action) {
            case "start":
                return start(user, params);
            case "prefs":
                return prefs(user, params);
            case "prog":
                return prog(user, params);
            case "now": case "next": case "nownext":
                return nowNext(user, action);
            case "search":
                return search(user, params);
            case "alarms":
                return alarms(user, params);
            case "offers":
                return offers(params);
            case "suggestions":
                return suggestions(user, params);
            case "vod": case "ppv":
                return onDemand(user, action, params);
            case "update_notification":
                String notificationId = param(params, "notification_id");
                if (notificationId == null)
                    return error("missing notification_id");
                // Every response is kept, so the same id sent twice appears twice.
                user.notificationResponses.add(notificationId);
                return status(1);
            default:
                return error("unknown action");
        }
    }

    /** Push registration: action=start with notificationtoken, or notificationtoken=unregister. */
    private JsonObject push(Map<String, List<String>> params) {
        String uuid = param(params, "uuid");
        String token = param(params, "notificationtoken");
        // The action is checked before uuid and token, so a request without action=start gets
        // unknown action even when both are missing.
        if (!"start".equals(param(params, "action")))
            return error("unknown action");
        if (uuid == null || token == null)
            return error("missing uuid or notificationtoken");
        // The token unregister clears the stored token. Any other token replaces the old one.
        user(uuid).pushToken = token.equals("unregister") ? null : token;
        return status(1);
    }

    private JsonObject info(Map<String, List<String>> params) {
        String uuid = param(params, "uuid");
        if (uuid == null)
            return error("missing uuid");
        // what names a key of the texts map. The text comes back in the user's stored language.
        Names text = data.texts.get(param(params, "what"));
        if (text == null)
            return error("unknown text");
        JsonObject answer = new JsonObject();
        answer.addProperty("text", text.get(user(uuid).lang));
        return answer;
    }

    private JsonObject start(UserState user, Map<String, List<String>> params) {
        // Preferences sent with start are stored first, so the channel list below already follows
        // a new program type. A bad value stops start with an error and stores nothing.
        String error = storePreferences(user, params);
        if (error != null)
            return error(error);
        JsonObject answer = new JsonObject();
        JsonArray channels = new JsonArray();
        Set<Integer> channelGenres = new LinkedHashSet<>();
        for (ChannelData c : data.channels) {
            // Only channels carried by the user's program type: IPTV for 1, satellite otherwise.
            if (!c.carries(user.program))
                continue;
            JsonObject o = gson.toJsonTree(c).getAsJsonObject();
            // The types and programs lists serve the service alone and are left out of the answer.
            o.remove("types");
            o.remove("programs");
            o.addProperty("favorite", user.favourites.contains(c.id));
            channels.add(o);
            // Collects the genres of listed channels, so the genres list names only genres that
            // some listed channel has.
            channelGenres.add(c.genre);
        }
        answer.add("channels", channels);
        answer.add("genres", genres(data.channel_genres, channelGenres, user.lang));
        // Program genres are sent in full, hidden ones included with their flag.
        answer.add("program_genres", genres(data.program_genres, null, user.lang));
        // Program days turn at 06:00, so at 03:00 today is still the previous calendar day.
        LocalDate today = GuideData.programDay(now(), zone);
        JsonObject days = new JsonObject();
        // since is noon of the first day, so the day picker's since + n * 86400 stays inside each
        // program day also across a clock change; until is the last second of the last day.
        days.addProperty("since", GuideData.dayStart(today.minusDays(GuideData.DAYS_BEFORE), zone) + 6 * 3600);
        // Example: with today's program day D, until is 05:59:59 on the morning after D+7, the end
        // of the last available day.
        days.addProperty("until", GuideData.dayStart(today.plusDays(GuideData.DAYS_AFTER + 1), zone) - 1);
        answer.add("available_days", days);
        // Adds the main banner only if the data has one.
        addBanner(answer, "main");
        return answer;
    }

    private JsonObject prefs(UserState user, Map<String, List<String>> params) {
        String favourite = param(params, "favchannel");
        if (favourite != null) {
            // A positive id adds the channel and a negative one removes it. The channel must be
            // known either way, so -7 removes channel 7 only if channel 7 exists.
            int id = Integer.parseInt(favourite);
            if (data.channel(Math.abs(id)) == null)
                return error("unknown channel");
            if (id > 0)
                user.favourites.add(id);
            else
                user.favourites.remove(-id);
            // A favourite change answers at once, and any lang, program or subscribed sent with it
            // is not stored.
            return status(1);
        }
        // With none of the three given, nothing would change, so the answer is an error rather
        // than a success.
        if (param(params, "lang") == null && param(params, "program") == null && param(params, "subscribed") == null)
            return error("nothing to set");
        String error = storePreferences(user, params);
        return error != null ? error(error) : status(1);
    }

    /** Checks and stores lang (1, 2), program (1, 2) and subscribed (0, 1); gives an error text or null. */
    private String storePreferences(UserState user, Map<String, List<String>> params) {
        String lang = param(params, "lang");
        String program = param(params, "program");
        String subscribed = param(params, "subscribed");
        // All three values are checked before any is stored. For example, lang=2&program=3 gives
        // unknown program and leaves lang as it was.
        if (lang != null && !lang.equals("1") && !lang.equals("2"))
            return "unknown lang";
        if (program != null && !program.equals("1") && !program.equals("2"))
            return "unknown program";
        if (subscribed != null && !subscribed.equals("0") && !subscribed.equals("1"))
            return "unknown subscribed";
        if (lang != null)
            user.lang = Integer.parseInt(lang);
        if (program != null)
            user.program = Integer.parseInt(program);
        if (subscribed != null)
            user.subscribed = subscribed.equals("1");
        return null;
    }

    private JsonObject prog(UserState user, Map<String, List<String>> params) {
        List<Slot> found = new ArrayList<>();
        String dayTime = param(params, "day_time");
        int channelId = intParam(params, "channel", 0);
        // A single program looked up by id is filtered by program_type when that names iptv or
        // sat, else by the user's program type. An id outside the laid-out days gives an empty
        // list.
        if (param(params, "id") != null) {
            String type = param(params, "program_type");
            int programType = "iptv".equals(type) ? 1 : "sat".equals(type) ? 2 : user.program;
            Slot slot = slot(intParam(params, "id", 0));
            if (slot != null && slot.channel.carries(programType))
                found.add(slot);
        } else if (dayTime != null) {
            LocalDate day = GuideData.programDay(Long.parseLong(dayTime), zone);
            // A day's answer runs on into the next morning until 09:00 (the last program cut
            // there), as the guide's hour strip and its next-day edge at 23.7 hour cells expect.
            long from = GuideData.dayStart(day, zone);
            // Example: for a day_time on day D, from is 06:00 on D and to is 09:00 on D+1. A slot
            // starting at 08:00 and lasting 120 minutes is sent as 08:00 to 09:00.
            long to = GuideData.dayStart(day.plusDays(1), zone) + 3 * 3600;
            // The schedule is ordered by day and then by channel, and the answer keeps that order.
            for (Slot slot : schedule()) {
                if (slot.start >= from && slot.start < to
                        && slot.channel.carries(user.program) && (channelId == 0 || slot.channel.id == channelId))
                    found.add(slot.end <= to ? slot : cut(slot, to));
            }
        } else if (channelId != 0) {
            // Without maxrows, every program of the channel in the laid-out days comes back, past
            // ones included. With it, only programs not yet ended come back, at most maxrows of
            // them, in time order.
            int maxRows = intParam(params, "maxrows", -1);
            long now = now();
            for (Slot slot : schedule()) {
                if (slot.channel.id == channelId && slot.channel.carries(user.program)
                        && (maxRows < 0 || (slot.end > now && found.size() < maxRows)))
                    found.add(slot);
            }
        } else {
            return error("missing id, day_time or channel");
        }
        return progAnswer(found, user);
    }

    private JsonObject nowNext(UserState user, String action) {
        // One instant is used for all channels, so now and next agree across them.
        long now = now();
        List<Slot> nowSlots = new ArrayList<>();
        List<Slot> nextSlots = new ArrayList<>();
        for (ChannelData c : data.channels) {
            if (!c.carries(user.program))
                continue;
            // A channel's programs come in time order: the first not ended is now, the one after it next.
            Slot current = null;
            // Scans the whole schedule for each channel. A channel whose last laid-out program has
            // ended gets neither entry, and one that is in its last laid-out program gets no next.
            for (Slot slot : schedule()) {
                if (slot.channel != c || slot.end <= now)
                    continue;
                if (current != null) {
                    nextSlots.add(slot);
                    break;
                }
                current = slot;
                nowSlots.add(slot);
            }
        }
        // For nownext, both lists are sent, each as a prog answer, under now and next.
        if (action.equals("now"))
            return progAnswer(nowSlots, user);
        if (action.equals("next"))
            return progAnswer(nextSlots, user);
        JsonObject answer = new JsonObject();
        answer.add("now", progAnswer(nowSlots, user));
        answer.add("next", progAnswer(nextSlots, user));
        return answer;
    }

    /** Programs not yet ended whose title holds the text, on the channels and genres given, a page at a time. */
    private JsonObject search(UserState user, Map<String, List<String>> params) {
        String text = param(params, "search");
        // An empty or missing text matches every title, since every string contains the empty one.
        text = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // channels and program_genres may repeat. No values means no filter.
        List<Integer> channels = ints(params.get("channels"));
        List<Integer> genres = ints(params.get("program_genres"));
        // A negative offset counts as 0.
        int offset = Math.max(0, intParam(params, "offset", 0));
        long now = now();
        List<Slot> found = new ArrayList<>();
        for (Slot slot : schedule()) {
            if (slot.end > now && slot.channel.carries(user.program)
                    && (channels.isEmpty() || channels.contains(slot.channel.id))
                    && (genres.isEmpty() || genres.contains(slot.template.genre))
                    && slot.template.title.toLowerCase(Locale.ROOT).contains(text))
                found.add(slot);
        }
        // Sorted by start time, then by the channel's place in the data, so a page boundary falls
        // at the same program on every request.
        found.sort((a, b) -> a.start != b.start ? Long.compare(a.start, b.start)
                : Integer.compare(data.channels.indexOf(a.channel), data.channels.indexOf(b.channel)));
        // Example: with 25 found, offset 10 sends items 10 to 19 with next_offset 20. Offset 20
        // sends the last 5 without next_offset, and offset 30 sends an empty page.
        boolean hasMore = offset + PAGE_SIZE < found.size();
        JsonObject answer = progAnswer(found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size())), user);
        answer.addProperty("has_more", hasMore);
        if (hasMore)
            answer.addProperty("next_offset", offset + PAGE_SIZE);
        return answer;
    }

    private JsonObject alarms(UserState user, Map<String, List<String>> params) {
        String command = param(params, "alarm");
        if (command == null) {
            // This list is sorted by program start time. The stored list keeps the order of
            // adding, which getAlarmProgramIds reports.
            List<AlarmEntry> sorted = new ArrayList<>(user.alarms);
            sorted.sort((a, b) -> Long.compare(a.time, b.time));
            JsonObject answer = new JsonObject();
            answer.add("alarms", gson.toJsonTree(sorted));
            return answer;
        }
        if (command.equals("add")) {
            Slot slot = slot(intParam(params, "pid", 0));
            // Alarm errors carry status 0 as well as the error text.
            if (slot == null)
                return error("unknown program", 0);
            // Adding a program that already has an alarm keeps that alarm and its id, and only
            // updates time_before.
            AlarmEntry alarm = alarm(user, slot.id);
            if (alarm == null) {
                alarm = new AlarmEntry();
                alarm.id = nextAlarmId++;
                alarm.programid = slot.id;
                alarm.channel = slot.channel.id;
                alarm.title = slot.template.title;
                alarm.time = slot.start;
                user.alarms.add(alarm);
            }
            // A missing time_before sets 0.
            alarm.time_before = intParam(params, "time_before", 0);
            JsonObject answer = status(1);
            answer.addProperty("alarmid", alarm.id);
            return answer;
        }
        if (command.equals("remove")) {
            int id = intParam(params, "id", 0);
            for (AlarmEntry alarm : user.alarms) {
                if (alarm.id == id) {
                    // Returns right after the removal, so the loop does not go on over the changed
                    // list.
                    user.alarms.remove(alarm);
                    return status(1);
                }
            }
            return error("unknown alarm", 0);
        }
        return error("unknown alarm command", 0);
    }

    private JsonObject offers(Map<String, List<String>> params) {
        int id = intParam(params, "id", 0);
        // Start of today's program day, at 06:00.
        long today = GuideData.dayStart(GuideData.programDay(now(), zone), zone);
        JsonArray offers = new JsonArray();
        for (OfferData offer : data.offers) {
            if (id != 0 && offer.id != id)
                continue;
            JsonObject o = gson.toJsonTree(offer).getAsJsonObject();
            o.remove("days");
            // Example: days 3 gives today's 06:00 plus 259200 seconds. That is 06:00 three days
            // on, unless a clock change lies between.
            o.addProperty("end", today + offer.days * 86400L);
            offers.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("offers", offers);
        return answer;
    }

    private JsonObject suggestions(UserState user, Map<String, List<String>> params) {
        int id = intParam(params, "id", 0);
        long today = GuideData.dayStart(GuideData.programDay(now(), zone), zone);
        JsonArray suggestions = new JsonArray();
        for (SuggestionData suggestion : data.suggestions) {
            if (id != 0 && suggestion.id != id)
                continue;
            JsonObject o = gson.toJsonTree(suggestion).getAsJsonObject();
            o.remove("days");
            // program stays on the service's side. The client gets progid instead: the id of the
            // current or next showing, or 0.
            o.remove("program");
            // The Names objects for title, subtitle and desc are replaced by their text in the
            // user's language.
            o.addProperty("title", suggestion.title.get(user.lang));
            o.addProperty("subtitle", suggestion.subtitle.get(user.lang));
            o.addProperty("desc", suggestion.desc.get(user.lang));
            o.addProperty("end", today + suggestion.days * 86400L);
            if (suggestion.program != null)
                o.addProperty("progid", nextShowing(suggestion.program.channel, suggestion.program.title));
            suggestions.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("suggestions", suggestions);
        addBanner(answer, "suggestions");
        return answer;
    }

    /** vod (IPTV): the titles licensed now; ppv (satellite): those licensed in this or the next week. */
    private JsonObject onDemand(UserState user, String action, Map<String, List<String>> params) {
        int id = intParam(params, "id", 0);
        boolean nextWeek = "1".equals(param(params, "next_week"));
        LocalDate today = GuideData.programDay(now(), zone);
        long now = now();
        // next_week=1 moves the week window from program days today to today+7 over to today+7 to
        // today+14.
        long weekStart = GuideData.dayStart(today.plusDays(nextWeek ? 7 : 0), zone);
        long weekEnd = GuideData.dayStart(today.plusDays(nextWeek ? 14 : 7), zone);
        JsonArray items = new JsonArray();
        for (OnDemandData item : action.equals("vod") ? data.vod : data.ppv) {
            long from = GuideData.dayStart(today.plusDays(item.from_day), zone);
            long to = GuideData.dayStart(today.plusDays(item.to_day), zone);
            // An id picks that item whatever its licence dates. Otherwise vod keeps items licensed
            // at this moment, and ppv keeps those whose licence overlaps the week window; for
            // example, from_day 5 and to_day 9 falls in both this week and the next.
            if (id != 0 ? item.id != id
                    : action.equals("vod") ? !(from <= now && now < to) : !(from < weekEnd && to > weekStart))
                continue;
            JsonObject o = gson.toJsonTree(item).getAsJsonObject();
            o.remove("from_day");
            o.remove("to_day");
            // The genre id is sent as its name in the user's language, or null when the id is
            // unknown.
            o.addProperty("genre", genreName(item.genre, user.lang));
            o.addProperty("license_startt", from);
            o.addProperty("license_endt", to);
            items.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add(action, items);
        addBanner(answer, "ondemand");
        return answer;
    }

    //endregion

    //region Building answers

    private JsonObject progAnswer(List<Slot> slots, UserState user) {
        JsonArray prog = new JsonArray();
        for (Slot slot : slots) {
            // The template's fields are the base object. genre and length are then replaced;
            // length comes from the slot's own times in minutes, so a cut slot reports its shorter
            // length.
            JsonObject o = gson.toJsonTree(slot.template).getAsJsonObject();
            o.addProperty("id", slot.id);
            o.addProperty("channel", slot.channel.id);
            o.addProperty("genre", genreName(slot.template.genre, user.lang));
            o.addProperty("start", slot.start);
            o.addProperty("end", slot.end);
            o.addProperty("length", (slot.end - slot.start) / 60);
            AlarmEntry alarm = alarm(user, slot.id);
            // The alarm id if the user has an alarm on this program, else 0.
            o.addProperty("notification", alarm != null ? alarm.id : 0);
            prog.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("prog", prog);
        return answer;
    }

    /** The genres, in the language given; only those of the ids given when ids is not null. */
    private JsonArray genres(List<GenreData> genres, Set<Integer> ids, int lang) {
        JsonArray array = new JsonArray();
        for (GenreData g : genres) {
            if (ids != null && !ids.contains(g.id))
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("genre", g.name.get(lang));
            o.addProperty("hidden", g.hidden);
            array.add(o);
        }
        return array;
    }

    private void addBanner(JsonObject answer, String name) {
        BannerData banner = data.banners.get(name);
        if (banner != null) {
            JsonObject o = gson.toJsonTree(banner).getAsJsonObject();
            // action says which of the two ids the banner leads to, with suggestion winning when
            // both are set. With neither set, there is no action.
            if (banner.suggestionid != 0 || banner.offerid != 0)
                o.addProperty("action", banner.suggestionid != 0 ? "suggestion" : "offer");
            answer.add("banner", o);
        }
    }

    private String genreName(int id, int lang) {
        GenreData genre = data.programGenre(id);
        // An unknown id gives null.
        return genre != null ? genre.name.get(lang) : null;
    }

    private static JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static JsonObject error(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", text);
        return answer;
    }

    private static JsonObject error(String text, int status) {
        // Built on status, so the answer holds both status and error.
        JsonObject answer = status(status);
        answer.addProperty("error", text);
        return answer;
    }

    //endregion

    //region State and schedule

    private synchronized UserState user(String uuid) {
        // Creates the state on first use. The method is synchronized like the accessors, and the
        // lock is reentrant when it is called under the request lock.
        return users.computeIfAbsent(uuid, k -> new UserState());
    }

    private AlarmEntry alarm(UserState user, int programId) {
        for (AlarmEntry alarm : user.alarms) {
            if (alarm.programid == programId)
                return alarm;
        }
        return null;
    }

    private static long now() {
        // Whole seconds, the unit of all times in answers and of a Slot's start and end.
        return System.currentTimeMillis() / 1000;
    }

    /** The laid-out programs around the current program day, laid out again when the day turns. */
    private List<Slot> schedule() {
        LocalDate today = GuideData.programDay(now(), zone);
        // Lays out again only when the program day turns at 06:00. A day laid out again gets the
        // same slots and ids, since its layout depends only on the day, but at the turn the
        // earliest day drops out and its ids are no longer found.
        if (!today.equals(laidOutDay)) {
            schedule = data.layOut(today, zone);
            laidOutDay = today;
        }
        return schedule;
    }

    private Slot slot(int id) {
        // Linear search. An id from a day outside the laid-out range gives null.
        for (Slot slot : schedule()) {
            if (slot.id == id)
                return slot;
        }
        return null;
    }

    /** A copy of the slot that ends at the given time. */
    private static Slot cut(Slot slot, long end) {
        // A new Slot, so the laid-out one keeps its full end for other requests.
        Slot cut = new Slot();
        cut.id = slot.id;
        cut.channel = slot.channel;
        cut.template = slot.template;
        cut.start = slot.start;
        cut.end = end;
        return cut;
    }

    /** Id of the current or next showing of a title on a channel, 0 when there is none. */
    private int nextShowing(int channelId, String title) {
        long now = now();
        for (Slot slot : schedule()) {
            // For one channel the schedule is in time order, so the first match is the earliest
            // showing not yet ended, the current one included.
            if (slot.channel.id == channelId && slot.end > now && slot.template.title.equals(title))
                return slot.id;
        }
        return 0;
    }

    //endregion

    //region HTTP

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        // Only the first value counts. A name given without = yields an empty string, not null.
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    private static int intParam(Map<String, List<String>> params, String name, int otherwise) {
        String value = param(params, name);
        // The value is trimmed first. A missing value gives the default, and a non-number throws
        // NumberFormatException, which handle answers with 400.
        return value != null ? Integer.parseInt(value.trim()) : otherwise;
    }

    private static List<Integer> ints(List<String> values) {
        List<Integer> ints = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                // Empty values are skipped, so channels= with nothing after it adds no filter.
                if (!value.isEmpty())
                    ints.add(Integer.parseInt(value.trim()));
            }
        }
        return ints;
    }

    private static void parseParams(String encoded, Map<String, List<String>> params) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            // URLDecoder also turns + into a space, as form encoding does. A pair without = gets
            // the empty value.
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
            // Values of a repeated name are kept in order of arrival.
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream, so a request without a body gives the empty string.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The exact length is sent as Content-Length. Every body here is non-empty, which matters
        // because HttpServer takes a length of 0 to mean chunked encoding.
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A solid-colour PNG whose colour comes from the path, so different images look different. */
    static byte[] png(String path) throws IOException {
        int hash = path.hashCode();
        // Each colour channel is 64 plus 8 masked bits of the hash, at most 64 + 191 = 255, so no
        // colour is very dark and none overflows the byte.
        byte[] rgb = {(byte) (64 + ((hash >> 16) & 0xbf)), (byte) (64 + ((hash >> 8) & 0xbf)), (byte) (64 + (hash & 0xbf))};
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // The try closes the deflater, which finishes the zlib stream before its bytes are read
        // below.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            // Each of the 40 rows is one filter byte followed by 64 three-byte pixels, 193 bytes
            // in all, and the rows are deflated together as one stream.
            for (int y = 0; y < IMAGE_HEIGHT; y++) {
                deflater.write(0);  // no filter
                for (int x = 0; x < IMAGE_WIDTH; x++)
                    deflater.write(rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        // The fixed eight-byte PNG signature.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // width, height, 8 bits a sample, RGB, default compression, filter and no interlace
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(IMAGE_WIDTH).putInt(IMAGE_HEIGHT).put(new byte[]{8, 2, 0, 0, 0}).array());
        // All pixel data fits one IDAT chunk. IEND closes the file with an empty body.
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC covers the type and body but not the length, as PNG requires.
        crc.update(typeBytes);
        crc.update(body);
        out.writeInt(body.length);
        out.write(typeBytes);
        out.write(body);
        // writeInt keeps the low 32 bits of the CRC, written big-endian like the length.
        out.writeInt((int) crc.getValue());
    }

    //endregion
}
