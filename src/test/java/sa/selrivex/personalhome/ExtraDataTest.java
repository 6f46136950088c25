/*
 * The rules that stocks and matches rest on: the match key, the symbol list, how long matches stay
 * fresh, which fixtures parse, which logos may be fetched, and the per-symbol retry limit.
 */
package sa.selrivex.personalhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric, so ExtraData gets a real Application, its "home" SharedPreferences and
 * Android's org.json, which both the parse and the refresh calls need.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraDataTest {
    /**
     * Setup for a test writes the "config" and "extras" keys of this application's "home"
     * preferences, and it must do so before ExtraData is called, since those calls read the stored
     * values.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an event shaped as parseMatches reads it: an id, a date in UTC ISO-8601 text ending
     * in Z, and one competition with a status and two competitors. The home side takes the given
     * team id and score, which may be plain text or an object with displayValue and value. The
     * away side is always team 55 with score "1". For example, event("1", "pre", now + 3_600_000L,
     * "929", "-") is a match that starts in one hour.
     */
    static JSONObject event(String id, String state, long at, String home, Object homeScore) throws Exception {
        JSONObject status = new JSONObject().put("displayClock", "12'").put("type", new JSONObject().put("state", state).put("shortDetail", "x"));
        JSONArray sides = new JSONArray()
                .put(new JSONObject().put("team", new JSONObject().put("id", home).put("displayName", "Home")).put("score", homeScore))
                .put(new JSONObject().put("team", new JSONObject().put("id", "55").put("displayName", "Away")).put("score", "1"));
        return new JSONObject().put("id", id).put("date", java.time.Instant.ofEpochMilli(at).toString())
                .put("competitions", new JSONArray().put(new JSONObject().put("status", status).put("competitors", sides)));
    }

    /**
     * An empty config gives the key "929". League mode gives "league:" plus clubLeague. Multi mode
     * drops the repeated "3" and the id containing a slash, so ["3","12","3","x/1"] becomes
     * "12,3", which is not the order given. It falls back to clubId when clubIds is absent, and an
     * empty list still yields the bare "multi:".
     */
    @Test
    public void matchKeyFollowsTheMode() throws Exception {
        assertEquals("929", ExtraData.matchKey(new JSONObject()));
        assertEquals("league:eng.1", ExtraData.matchKey(new JSONObject("{\"matchMode\":\"league\",\"clubLeague\":\"eng.1\"}")));
        assertEquals("multi:12,3", ExtraData.matchKey(new JSONObject("{\"matchMode\":\"multi\",\"clubIds\":[\"3\",\"12\",\"3\",\"x/1\"]}")));
        assertEquals("multi:86", ExtraData.matchKey(new JSONObject("{\"matchMode\":\"multi\",\"clubId\":\"86\"}")));
        assertEquals("multi:", ExtraData.matchKey(new JSONObject("{\"matchMode\":\"multi\",\"clubIds\":[]}")));
    }

    /**
     * With stockRotate51 on, entries are trimmed and upper-cased, entries with a space or "!" are
     * dropped, and "AAPL" is kept once, in first-seen order. If no entry survives, stockSymbol is
     * used instead. Without stockRotate51 the list is ignored and the result is "2222.SR". A
     * single invalid stockSymbol gives an empty list rather than that default.
     */
    @Test
    public void stockSymbolsAreCleanedAndFallBack() throws Exception {
        assertEquals(List.of("AAPL", "2222.SR"), ExtraData.stockSymbols(new JSONObject("{\"stockRotate51\":true,\"stockSymbols51\":[\" aapl \",\"bad symbol!\",\"AAPL\",\"2222.sr\"]}")));
        assertEquals(List.of("1120.SR"), ExtraData.stockSymbols(new JSONObject("{\"stockRotate51\":true,\"stockSymbols51\":[\"?\"],\"stockSymbol\":\"1120.SR\"}")));
        assertEquals(List.of("2222.SR"), ExtraData.stockSymbols(new JSONObject("{\"stockSymbols51\":[\"AAPL\"]}")));
        assertTrue(ExtraData.stockSymbols(new JSONObject("{\"stockSymbol\":\"no way\"}")).isEmpty());
    }

    @Test
    public void matchesStayFreshLongerWhenNothingIsClose() throws Exception {
        // A live "in" fixture sets 60 s even when another fixture is a day away. A "pre" fixture
        // two hours out sets 5 minutes. A fixture only a day away sets 30 minutes, and null input
        // also gives 30 minutes.
        long now = System.currentTimeMillis();
        assertEquals(60_000L, ExtraData.matchInterval(new JSONObject().put("fixtures", new JSONArray().put(new JSONObject().put("state", "pre").put("at", now + 86_400_000L)).put(new JSONObject().put("state", "in")))));
        assertEquals(300_000L, ExtraData.matchInterval(new JSONObject().put("fixtures", new JSONArray().put(new JSONObject().put("state", "pre").put("at", now + 7_200_000L)))));
        assertEquals(1_800_000L, ExtraData.matchInterval(new JSONObject().put("fixtures", new JSONArray().put(new JSONObject().put("state", "pre").put("at", now + 86_400_000L)))));
        assertEquals(1_800_000L, ExtraData.matchInterval(null));
    }

    @Test
    public void fixturesKeepLiveAndComingMatchesOnly() throws Exception {
        long now = System.currentTimeMillis();
        // Only events 1 (starts in an hour) and 2 (live) should survive. Event 3 is still "pre"
        // although its start passed a minute ago. Event 4 is finished, event 5 is 40 days ahead,
        // and event 6 has nothing but an id.
        JSONArray events = new JSONArray()
                .put(event("1", "pre", now + 3_600_000L, "929", "-"))
                .put(event("2", "in", now - 1_800_000L, "7", new JSONObject().put("displayValue", "2").put("value", 2)))
                .put(event("3", "pre", now - 60_000L, "7", "0"))
                .put(event("4", "post", now - 9_000_000L, "7", "3"))
                .put(event("5", "pre", now + 40L * 86_400_000L, "7", "0"))
                .put(new JSONObject().put("id", "6"));
        JSONArray fixtures = ExtraData.parseMatches(app, new JSONObject().put("events", events), "league:eng.1").getJSONArray("fixtures");
        assertEquals(2, fixtures.length());
        // The live match comes first, and its score object is reduced to its displayValue "2".
        assertEquals("2", fixtures.getJSONObject(0).getString("id"));
        assertEquals("2", fixtures.getJSONObject(0).getJSONArray("teams").getJSONObject(0).getString("score"));
        JSONObject coming = fixtures.getJSONObject(1).getJSONArray("teams").getJSONObject(0);
        // The "-" score of a match that has not started becomes "0". Team 929 is shown as "الهلال"
        // instead of the feed's "Home".
        assertEquals("0", coming.getString("score"));
        assertEquals("الهلال", coming.getString("name"));

        assertEquals(0, ExtraData.parseMatches(app, new JSONObject().put("events", new JSONArray()), "x").getJSONArray("fixtures").length());
        // An event with no fields makes the whole call throw, while event 6 above, which has an
        // id, is dropped quietly. A body without "events" also throws.
        assertThrows(Exception.class, () -> ExtraData.parseMatches(app, new JSONObject().put("events", new JSONArray().put(new JSONObject())), "x"));
        assertThrows(Exception.class, () -> ExtraData.parseMatches(app, new JSONObject(), "x"));
    }

    @Test
    public void logosComeOnlyForShownOrChosenClubs() throws Exception {
        // Club 929 is the chosen club, and club 817 appears in the stored fixtures. Of the four
        // ids asked for, only these two are expected under "ready": "360" is neither chosen nor
        // shown, and "../1" is not a plain id.
        Harness.config(app, "{\"clubId\":\"929\"}");
        JSONObject fixture = new JSONObject().put("teams", new JSONArray().put(new JSONObject().put("id", "817")));
        app.getSharedPreferences("home", 0).edit().putString("extras", new JSONObject().put("matches", new JSONObject().put("fixtures", new JSONArray().put(fixture))).toString()).commit();
        JSONObject ready = ExtraData.ensureLogos(app, "[\"929\",\"817\",\"360\",\"../1\"]").getJSONObject("ready");
        assertEquals(2, ready.length());
        assertTrue(ready.has("929") && ready.has("817"));
    }

    @Test
    public void aSymbolIsRetriedAtMostEveryFiveMinutes() throws Exception {
        long now = System.currentTimeMillis();
        // The stored quote is 20 minutes old, and the last attempt for AAPL, kept under
        // stockAttempt58_AAPL, was 2 minutes ago. A normal refresh inside the five-minute limit
        // therefore marks AAPL as failed and keeps the old updatedAt in "stock".
        Harness.config(app, "{\"stocksEnabled\":true,\"stockSymbol\":\"AAPL\"}");
        JSONObject old = new JSONObject().put("symbol", "AAPL").put("price", 1).put("updatedAt", now - 20 * 60_000L);
        app.getSharedPreferences("home", 0).edit().putString("extras", new JSONObject().put("stocks51", new JSONObject().put("AAPL", old)).toString())
                .putLong("stockAttempt58_AAPL", now - 2 * 60_000L).commit();
        JSONObject extras = ExtraData.refresh(app, false);
        assertTrue(extras.getJSONObject("stockErrors51").getBoolean("AAPL"));
        assertEquals(old.getLong("updatedAt"), extras.getJSONObject("stock").getLong("updatedAt"));
        // A forced refresh ignores the limit, and the test expects the error flag for AAPL to be
        // false afterwards.
        extras = ExtraData.refresh(app, true);
        assertFalse(extras.getJSONObject("stockErrors51").getBoolean("AAPL"));
    }
}
