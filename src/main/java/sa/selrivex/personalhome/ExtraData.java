/*
 * Fetches and caches the home screen's extra data: stock quotes from the Yahoo Finance chart API,
 * football fixtures from the ESPN site API, and club logo PNGs stored under the app's files/clubs
 * folder. refresh is the entry point; it reads the effective config, updates each stock symbol
 * with per-symbol throttling, then rebuilds the fixture list for a single club, several clubs or a
 * whole league. It writes the combined JSON back to the "home" preferences under "extras". All
 * network reads go through download, which allows only https to three hosts and caps the body
 * size. liveBoards holds scoreboards for one refresh pass and is cleared before fixtures are
 * fetched.
 */
package sa.selrivex.personalhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; liveBoards is the one piece of state shared between calls.
 */
final class ExtraData {
    private static final String extrasKey = "extras";
    /**
     * 15 × 60,000 = 900,000 ms; a stored quote older than this is fetched again unless throttled.
     */
    private static final long stockInterval = 15 * 60_000L;
    /**
     * Maps a league code to its parsed scoreboard; liveBoard fills it lazily and refresh clears
     * it on every pass.
     */
    static final Map<String, JSONObject> liveBoards = new HashMap<>();

    /**
     * Returns the stored extras, or an empty object when nothing is stored or the text does not
     * parse; refresh mutates the returned object and writes it back.
     */
    static JSONObject cache(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("home", Context.MODE_PRIVATE).getString(extrasKey, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Rejects a non-https URL or a host outside the list before any connection is opened.
     */
    static byte[] download(String url, int limit) throws Exception {
        URL target = new URL(url);
        if (!"https".equals(target.getProtocol()) || !java.util.Arrays.asList("site.api.espn.com", "query1.finance.yahoo.com", "a.espncdn.com").contains(target.getHost())) throw new IOException("host");
        HttpsURLConnection connection = (HttpsURLConnection) target.openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below instead of
        // reaching a host outside the list.
        connection.setConnectTimeout(9000); connection.setReadTimeout(9000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 x3TV/4.0");
        try {
            // Any status other than 200 fails, including redirects and 204.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int length;
                // The size check runs after each chunk, so the download stops as soon as more than
                // limit bytes have arrived rather than buffering the whole body.
                while ((length = stream.read(buffer)) > 0) { output.write(buffer, 0, length); if (output.size() > limit) throw new IOException("size"); }
            }
            return output.toByteArray();
        } finally { connection.disconnect(); }
    }

    /**
     * Allows bodies up to 2,000,000 bytes; the top-level JSON must be an object or the constructor
     * throws.
     */
    static JSONObject get(String url) throws Exception { return new JSONObject(new String(download(url, 2_000_000), "UTF-8")); }

    /**
     * Looks the id up in the bundled clubs43.json array and returns that entry's name; no match, a
     * missing name or any read or parse error gives fallbackName. The asset is read again on every
     * call.
     */
    static String teamName(Context context, String clubId, String fallbackName) {
        try {
            InputStream input = context.getAssets().open("clubs43.json");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length);
            input.close();
            JSONArray clubs = new JSONArray(output.toString("UTF-8"));
            for (int i = 0; i < clubs.length(); i++) if (clubId.equals(clubs.getJSONObject(i).optString("id"))) return clubs.getJSONObject(i).getString("name");
        } catch (Exception ignored) { }
        return fallbackName;
    }

    /**
     * Only ids of 1 to 9 digits are used, so the id cannot add path segments to the file name or
     * the URL; league and multi keys are skipped here.
     */
    static void logo(Context context, String clubId) {
        if (!clubId.matches("[0-9]{1,9}")) return;
        File directory = new File(context.getFilesDir(), "clubs"), target = new File(directory, clubId + ".png");
        // A cached logo younger than 7 days (604,800,000 ms) is kept without a download.
        if (target.exists() && System.currentTimeMillis() - target.lastModified() < 7L * 24 * 60 * 60_000L) return;
        try {
            byte[] data = download("https://a.espncdn.com/i/teamlogos/soccer/500/" + clubId + ".png", 400_000);
            // A bounds-only decode reads the size without allocating pixels, so images with a zero
            // side or a side over 4096 are dropped cheaply.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 4096 || options.outHeight > 4096) return;
            // The sample size shrinks big images while decoding; for 500×500, 500 / 128 = 3, which
            // BitmapFactory rounds down to a power of two, 2, giving 250×250.
            BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 128);
            Bitmap logo = BitmapFactory.decodeByteArray(data, 0, data.length, decode); if (logo == null) return;
            if (Math.max(logo.getWidth(), logo.getHeight()) > 128) {
                // Continuing the example, 128 / 250 = 0.512, so the 250×250 bitmap is scaled to
                // 128×128; the longer side always ends at 128.
                float scale = 128f / Math.max(logo.getWidth(), logo.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(logo, Math.max(1, Math.round(logo.getWidth() * scale)), Math.max(1, Math.round(logo.getHeight() * scale)), true);
                // createScaledBitmap can return its input, so the source is recycled only when a
                // new bitmap was made.
                if (scaled != logo) logo.recycle(); logo = scaled;
            }
            // The PNG is written to a .tmp file and renamed, so readers of the .png never see a
            // half-written file; if the rename fails the temporary file is removed and the logo is
            // not updated.
            directory.mkdirs(); File temporary = new File(directory, clubId + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temporary)) { logo.compress(Bitmap.CompressFormat.PNG, 100, out); }
            logo.recycle(); if (!temporary.renameTo(target)) temporary.delete();
        } catch (Exception ignored) { }
    }

    /**
     * Reads chart.result[0].meta for the URL-encoded symbol; a missing path, a missing price or
     * time, or a negative or non-finite price throws.
     */
    static JSONObject stock(String symbol) throws Exception {
        JSONObject meta = get("https://query1.finance.yahoo.com/v8/finance/chart/" + URLEncoder.encode(symbol, "UTF-8") + "?interval=1d&range=1d")
            .getJSONObject("chart").getJSONArray("result").getJSONObject(0).getJSONObject("meta");
        double price = meta.getDouble("regularMarketPrice"), previous = meta.optDouble("chartPreviousClose", Double.NaN);
        if (!Double.isFinite(price) || (price < 0)) throw new IOException("price");
        JSONObject result = new JSONObject(); result.put("symbol", symbol); result.put("name", meta.optString("shortName", symbol));
        // regularMarketTime is in seconds and is stored in milliseconds.
        result.put("price", price); result.put("currency", meta.optString("currency", "")); result.put("quoteAt", meta.getLong("regularMarketTime") * 1000);
        // changePct is added only when the previous close is positive; price 30.6 with previous 30
        // gives (0.6 / 30) × 100 = 2.0.
        result.put("updatedAt", System.currentTimeMillis()); if (Double.isFinite(previous) && previous > 0) result.put("changePct", (price - previous) / previous * 100);
        return result;
    }

    /**
     * Turns an ESPN events array into at most 80 fixtures, each with id, time, state, clock, a
     * timeConfirmed flag and two teams carrying id, score and name.
     */
    static JSONObject parseMatches(Context context, JSONObject data, String clubId) throws Exception {
        JSONArray events = data.optJSONArray("events"); if (events == null) throw new IOException("events");
        ArrayList<JSONObject> fixtures = new ArrayList<>(); int malformed = 0; long now = System.currentTimeMillis();
        // Events that fail to parse are counted; a schedule made only of such events is rejected.
        for (int index = 0; index < events.length(); index++) try {
            JSONObject event = events.getJSONObject(index), competition = event.getJSONArray("competitions").getJSONObject(0);
            // A status without a type object throws here, so the event is counted as malformed.
            JSONObject status = competition.optJSONObject("status"); String state = status == null ? "" : status.optJSONObject("type").optString("state");
            long at = OffsetDateTime.parse(event.getString("date")).toInstant().toEpochMilli();
            // Keeps only upcoming ("pre") and live ("in") events, drops upcoming ones whose start
            // has passed, and in league mode drops events more than 30 days (2,592,000,000 ms)
            // ahead. Skipped events are not counted as malformed.
            if (!("pre".equals(state) || "in".equals(state)) || ("pre".equals(state) && at < now)
                || (clubId.startsWith("league:") && at > now + 30L * 24 * 3_600_000L)) continue;
            JSONArray competitors = competition.getJSONArray("competitors"); if (competitors.length() != 2) continue;
            // When the event has no id, its start time in milliseconds is used as the id.
            JSONObject match = new JSONObject(); match.put("id", event.optString("id", Long.toString(at))); match.put("at", at);
            // The clock is displayClock when present, otherwise the type's shortDetail text.
            match.put("state", state); match.put("clock", status == null ? "" : status.optString("displayClock", status.optJSONObject("type").optString("shortDetail")));
            match.put("timeConfirmed", competition.optBoolean("dateValid", true));
            JSONArray sides = new JSONArray();
            for (int side = 0; side < 2; side++) {
                JSONObject team = competitors.getJSONObject(side).getJSONObject("team"), item = new JSONObject(); String id = team.getString("id");
                item.put("id", id); JSONObject rawScore = competitors.getJSONObject(side).optJSONObject("score");
                // The score may be a plain value or an object; for an object, displayValue is
                // preferred over value.
                String score = rawScore == null ? competitors.getJSONObject(side).optString("score", "0") : rawScore.optString("displayValue", rawScore.optString("value", "0"));
                // Only 1 to 3 digit scores are kept; anything else, such as "-", becomes "0".
                item.put("score", score.matches("[0-9]{1,3}") ? score : "0");
                item.put("name", teamName(context, id, team.optString("displayName", team.optString("name"))));
                sides.put(item);
            }
            match.put("teams", sides); fixtures.add(match);
        } catch (Exception ignored) { malformed++; }
        // An empty events array gives an empty list; a non-empty one where every event failed is
        // rejected.
        if (events.length() > 0 && malformed == events.length()) throw new IOException("invalid schedule");
        // Live fixtures sort before upcoming ones, and fixtures in the same state sort by start
        // time.
        fixtures.sort((a, b) -> a.optString("state").equals(b.optString("state")) ? Long.compare(a.optLong("at"), b.optLong("at")) : a.optString("state").equals("in") ? -1 : 1);
        // Logos are fetched only for the teams in the first two fixtures, which limits downloads
        // per parse to four.
        JSONArray output = new JSONArray(); for (int index = 0; index < Math.min(80, fixtures.size()); index++) { JSONObject fixture = fixtures.get(index); output.put(fixture); JSONArray sides = fixture.getJSONArray("teams"); if (index < 2) for (int side = 0; side < sides.length(); side++) logo(context, sides.getJSONObject(side).getString("id")); }
        logo(context, clubId); JSONObject result = new JSONObject(); result.put("clubId", clubId); result.put("fixtures", output); result.put("updatedAt", now); return result;
    }

    /**
     * Builds the key that selects the fetch path and that refresh compares against the stored
     * matches to detect a changed selection.
     */
    static String matchKey(JSONObject config) {
        String mode = config.optString("matchMode", "single");
        // League mode keys on the league code, for example "league:ksa.1".
        if (mode.equals("league")) return "league:" + config.optString("clubLeague", "ksa.1");
        if (mode.equals("multi")) {
            java.util.TreeSet<String> ids = new java.util.TreeSet<>(); JSONArray values = config.optJSONArray("clubIds");
            // The TreeSet dedupes and sorts the first five valid ids, so config order does not
            // change the key; ["3","12","3"] gives "multi:12,3" because the ids are compared as
            // strings.
            if (values != null) for (int i = 0; i < values.length() && ids.size() < 5; i++) { String id = values.optString(i); if (id.matches("[0-9]{1,9}")) ids.add(id); }
            // A missing clubIds array falls back to the single clubId; a present array with no
            // valid ids gives "multi:".
            if (values == null) ids.add(config.optString("clubId", "929"));
            return "multi:" + String.join(",", ids);
        }
        return config.optString("clubId", "929");
    }

    /**
     * The first call per league in a pass fetches the scoreboard, and later calls reuse it until
     * refresh clears liveBoards.
     */
    static JSONObject liveBoard(String league) throws Exception { if (!liveBoards.containsKey(league)) liveBoards.put(league, get("https://site.api.espn.com/apis/site/v2/sports/soccer/" + league + "/scoreboard")); return liveBoards.get(league); }

    /**
     * Gives the club's league from the bundled asset, or "ksa.1" when the club is not listed or
     * the asset cannot be read.
     */
    static String league(Context context, String clubId) {
        try {
            InputStream input = context.getAssets().open("clubs43.json"); ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int length;
            while ((length = input.read(buffer)) > 0) output.write(buffer, 0, length); input.close();
            JSONArray clubs = new JSONArray(output.toString("UTF-8"));
            for (int i = 0; i < clubs.length(); i++) if (clubId.equals(clubs.getJSONObject(i).optString("id"))) return clubs.getJSONObject(i).optString("league", "ksa.1");
        } catch (Exception ignored) { }
        return "ksa.1";
    }

    /**
     * Fetches the club's schedule, then swaps in any live scoreboard event that involves this
     * club, so live state and scores win over the schedule copy.
     */
    static JSONObject matches(Context context, String clubId) throws Exception {
        JSONObject schedule = get("https://site.api.espn.com/apis/site/v2/sports/soccer/all/teams/" + clubId + "/schedule?fixture=true");
        // schedules is the array inside schedule, so the edits below reach parseMatches.
        JSONArray schedules = schedule.getJSONArray("events");
        try {
            JSONArray live = liveBoard(league(context, clubId)).getJSONArray("events");
            for (int index = 0; index < live.length(); index++) {
                JSONObject event = live.getJSONObject(index), competition = event.getJSONArray("competitions").getJSONObject(0);
                JSONArray sides = competition.getJSONArray("competitors"); boolean matches = false;
                for (int side = 0; side < sides.length(); side++) if (clubId.equals(sides.getJSONObject(side).getJSONObject("team").optString("id"))) matches = true;
                // Removing every event with the same id before appending keeps each match only
                // once.
                if (matches) { String id = event.optString("id"); for (int i = schedules.length() - 1; i >= 0; i--) if (id.equals(schedules.getJSONObject(i).optString("id"))) schedules.remove(i); schedules.put(event); }
            }
        } catch (Exception ignored) { }
        return parseMatches(context, schedule, clubId);
    }

    /**
     * Chooses how long stored matches stay fresh: 60,000 ms if any fixture is live, 300,000 ms if
     * any starts within 3 hours (including ones already past), otherwise 1,800,000 ms. A fixture 2
     * hours away gives 300,000.
     */
    static long matchInterval(JSONObject storedMatches) { JSONArray fixtures = storedMatches == null ? null : storedMatches.optJSONArray("fixtures"); long now = System.currentTimeMillis(); if (fixtures != null) for (int i = 0; i < fixtures.length(); i++) { JSONObject fixture = fixtures.optJSONObject(i); if (fixture == null) continue; if (fixture.optString("state").equals("in")) return 60_000L; if (fixture.optLong("at") - now < 3L * 3_600_000L) return 300_000L; } return 30L * 60_000L; }

    static JSONObject matchesFor(Context context, JSONObject config) throws Exception {
        String clubId = matchKey(config);
        if (clubId.startsWith("league:")) {
            String league = config.optString("clubLeague", "ksa.1");
            // Only these six league codes are accepted, because the code goes straight into the
            // request path.
            if (!java.util.Arrays.asList("ksa.1", "eng.1", "esp.1", "ita.1", "ger.1", "fra.1").contains(league)) throw new IOException("league");
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM", Locale.US); monthFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            // Each UTC month after this one up to the month of now plus 30 days (February too, when
            // late January skips it) has its scoreboard fetched and its events appended, so the
            // 30-day window is covered.
            long now = System.currentTimeMillis(); java.util.Calendar cursor = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), Locale.US); cursor.setTimeInMillis(now); cursor.set(java.util.Calendar.DAY_OF_MONTH, 1);
            String month = monthFormat.format(new java.util.Date(now)), secondMonth = monthFormat.format(new java.util.Date(now + 30L * 24 * 3_600_000L));
            JSONObject schedule = get("https://site.api.espn.com/apis/site/v2/sports/soccer/" + league + "/scoreboard?dates=" + month + "&limit=150");
            for (String next = month; !next.equals(secondMonth); ) { cursor.add(java.util.Calendar.MONTH, 1); next = monthFormat.format(cursor.getTime()); JSONArray first = schedule.getJSONArray("events"), second = get("https://site.api.espn.com/apis/site/v2/sports/soccer/" + league + "/scoreboard?dates=" + next + "&limit=150").getJSONArray("events"); for (int i = 0; i < second.length(); i++) first.put(second.get(i)); }
            // Live scoreboard events replace schedule events with the same id; a scoreboard
            // failure is ignored.
            try { JSONArray all = schedule.getJSONArray("events"), live = liveBoard(league).getJSONArray("events"); for (int i = 0; i < live.length(); i++) { JSONObject event = live.getJSONObject(i); for (int j = all.length() - 1; j >= 0; j--) if (event.optString("id").equals(all.getJSONObject(j).optString("id"))) all.remove(j); all.put(event); } } catch (Exception ignored) { }
            return parseMatches(context, schedule, clubId);
        }
        // ok starts true only for "multi:" with no ids, so an empty selection gives an empty list,
        // while a non-empty one needs at least one club schedule to succeed.
        if (!clubId.startsWith("multi:")) return matches(context, clubId); ArrayList<JSONObject> fixtures = new ArrayList<>(); java.util.HashSet<String> seen = new java.util.HashSet<>(); boolean ok = clubId.equals("multi:");
        // Fixtures are deduped by id across clubs, so a match between two selected clubs appears
        // once.
        for (String id : clubId.substring(6).split(",")) if (id.matches("[0-9]{1,9}")) try { JSONArray current = matches(context, id).getJSONArray("fixtures"); ok = true; for (int i = 0; i < current.length(); i++) { JSONObject fixture = current.getJSONObject(i); if (seen.add(fixture.optString("id"))) fixtures.add(fixture); } } catch (Exception ignored) { }
        if (!ok) throw new IOException("schedules");
        // The merged list is sorted by start time only, with no live-first ordering, and then
        // capped at 80.
        fixtures.sort((a, b) -> Long.compare(a.optLong("at"), b.optLong("at")));
        JSONArray output = new JSONArray(); for (int i = 0; i < Math.min(80, fixtures.size()); i++) output.put(fixtures.get(i)); JSONObject result = new JSONObject(); result.put("clubId", clubId); result.put("fixtures", output); result.put("updatedAt", System.currentTimeMillis()); return result;
    }

    /**
     * Uses the rotation list only when stockRotate51 is true, keeping up to 5 distinct cleaned
     * symbols in config order; otherwise, or when none pass the pattern, it uses stockSymbol with
     * default "2222.SR". The result is empty if that symbol also fails.
     */
    static java.util.List<String> stockSymbols(JSONObject config) {
        java.util.LinkedHashSet<String> symbols = new java.util.LinkedHashSet<>(); JSONArray values = config.optBoolean("stockRotate51", false) ? config.optJSONArray("stockSymbols51") : null;
        if (values != null) for (int i = 0; i < values.length() && symbols.size() < 5; i++) { String symbol = values.optString(i).trim().toUpperCase(Locale.ROOT); if (symbol.matches("[A-Z0-9.^-]{1,18}")) symbols.add(symbol); }
        if (symbols.isEmpty()) { String symbol = config.optString("stockSymbol", "2222.SR").trim().toUpperCase(Locale.ROOT); if (symbol.matches("[A-Z0-9.^-]{1,18}")) symbols.add(symbol); }
        return new ArrayList<>(symbols);
    }

    /**
     * Takes a JSON array of ids and downloads logos only for ids found in the cached fixtures or
     * in the configured club ids, at most 5 distinct ones. It returns {"ready": {id:
     * lastModified}} for the logos now on disk; an error stops the loop and keeps what is already
     * ready.
     */
    static JSONObject ensureLogos(Context context, String idsJson) {
        JSONObject ready = new JSONObject(), status = new JSONObject();
        try {
            java.util.HashSet<String> allowed = new java.util.HashSet<>(); JSONObject extras = cache(context), matches = extras.optJSONObject("matches"); JSONArray fixtures = matches == null ? null : matches.optJSONArray("fixtures");
            if (fixtures != null) for (int index = 0; index < fixtures.length(); index++) { JSONArray teams = fixtures.getJSONObject(index).getJSONArray("teams"); for (int side = 0; side < teams.length(); side++) allowed.add(teams.getJSONObject(side).optString("id")); }
            String clubId = Data.config(context).optString("clubId"); if (clubId.matches("[0-9]{1,9}")) allowed.add(clubId);
            JSONArray configured = Data.config(context).optJSONArray("clubIds"); if (configured != null) for (int index = 0; index < Math.min(5, configured.length()); index++) { String id = configured.optString(index); if (id.matches("[0-9]{1,9}")) allowed.add(id); }
            JSONArray requested = new JSONArray(idsJson); java.util.HashSet<String> queued = new java.util.HashSet<>();
            for (int index = 0; index < requested.length() && queued.size() < 5; index++) { String id = requested.optString(index); if (id.matches("[0-9]{1,9}") && allowed.contains(id) && queued.add(id)) { logo(context, id); File file = new File(context.getFilesDir(), "clubs/" + id + ".png"); if (file.isFile() && file.length() > 0) ready.put(id, file.lastModified()); } }
        } catch (Exception ignored) { }
        try { status.put("ready", ready); } catch (Exception ignored) { }
        return status;
    }

    /**
     * synchronized keeps two refreshes from interleaving their read-modify-write of the stored
     * extras.
     */
    static synchronized JSONObject refresh(Context context, boolean force) {
        JSONObject config = ThemeProfiles.effective(Data.config(context)), extras = cache(context);
        long now = System.currentTimeMillis();
        try {
            // Stocks are skipped when the detail mode is "names".
            if (config.optBoolean("stocksEnabled", false) && !config.optString("stockDetails58", "change").equals("names")) {
                JSONObject stored = extras.optJSONObject("stocks51"), values = new JSONObject(), errors = new JSONObject(); SharedPreferences preferences = context.getSharedPreferences("home", Context.MODE_PRIVATE);
                for (String symbol : stockSymbols(config)) {
                    JSONObject current = stored == null ? null : stored.optJSONObject(symbol); boolean failed = false;
                    // A quote is refreshed when forced, missing or older than 15 minutes.
                    if (force || current == null || now - current.optLong("updatedAt") > stockInterval) {
                        // Unforced attempts are limited to one per 5 minutes per symbol, recorded
                        // before the request so failures also wait. For example, a 20-minute-old
                        // quote with an attempt 2 minutes ago is not fetched, is marked failed and
                        // is still shown.
                        if (force || now - preferences.getLong("stockAttempt58_" + symbol, 0) > 5L * 60_000L) { preferences.edit().putLong("stockAttempt58_" + symbol, now).apply(); try { current = stock(symbol); } catch (Exception ignored) { failed = true; } } else failed = true;
                    }
                    if (current != null) values.put(symbol, current); errors.put(symbol, failed);
                }
                // values holds only the current symbols, so removed symbols drop out; "stock"
                // mirrors the first symbol's quote.
                extras.put("stocks51", values); extras.put("stockErrors51", errors); java.util.List<String> all = stockSymbols(config); if (!all.isEmpty() && values.has(all.get(0))) extras.put("stock", values.get(all.get(0)));
            }
            // Clearing here makes every pass fetch each scoreboard once and never reuse one from
            // an earlier pass.
            liveBoards.clear();
            if (config.optBoolean("matchesEnabled", false)) {
                String clubId = matchKey(config); JSONObject current = extras.optJSONObject("matches");
                // After fetching, the key is recomputed from the stored config, and the result is
                // kept only if the selection has not changed meanwhile. A failure sets
                // matchesError and leaves the old matches in place.
                if (force || current == null || !clubId.equals(current.optString("clubId")) || now - current.optLong("updatedAt") > matchInterval(current)) try { JSONObject fetched = matchesFor(context, config); if (clubId.equals(matchKey(Data.config(context)))) { extras.put("matches", fetched); extras.put("matchesError", false); } } catch (Exception ignored) { extras.put("matchesError", true); }
            }
            // An exception anywhere above skips this write, but the partly updated extras are
            // still returned.
            context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString(extrasKey, extras.toString()).apply();
        } catch (Exception ignored) { }
        return extras;
    }
}
