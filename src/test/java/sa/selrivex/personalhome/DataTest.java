/*
 * The rules that prayer times, weather and the adhan alarms rest on: the place, the clock, when a
 * refresh fetches, fails or discards, what schedule arms, and the search bounds.
 */
package sa.selrivex.personalhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Captured once at class load, so online can put back the real selector after any test has
     * swapped it.
     */
    static final ProxySelector NETWORK = ProxySelector.getDefault();
    final Application app = RuntimeEnvironment.getApplication();

    /** Every connection goes through a proxy that nothing answers, as when the device is offline. */
    static void offline(Runnable onConnect) {
        // onConnect runs on each proxy lookup, so a test can react to every connection attempt,
        // for example by throwing to forbid one, before the request is sent to a local port where
        // nothing listens.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                onConnect.run();
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) { }
        });
    }

    @After
    public void online() {
        // Runs after every test, so a proxy installed by one test never reaches the next.
        ProxySelector.setDefault(NETWORK);
    }

    @Test
    public void placeFallsBackForInvalidValues() throws Exception {
        // Latitude 91 is outside -90 to 90, the longitude is NaN, the zone is unknown and method
        // 24 is not accepted, so the key is expected to fall back to 0.0, 0.0, UTC and method 4.
        Data.Place bad = new Data.Place(new JSONObject("{\"latitude\":91,\"longitude\":\"NaN\",\"timeZone\":\"Mars/Base\",\"prayerMethod\":24}"));
        assertEquals("0.0,0.0,UTC,4", bad.key());
        // A valid place keeps all four values, and cityName is not part of the key.
        Data.Place good = new Data.Place(new JSONObject("{\"cityName\":\"جدة\",\"latitude\":21.5,\"longitude\":-39.2,\"timeZone\":\"Asia/Riyadh\",\"prayerMethod\":0}"));
        assertEquals("21.5,-39.2,Asia/Riyadh,0", good.key());
    }

    @Test
    public void clockUsesItsFirstFiveCharactersStrictly() throws Exception {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Only the first five characters count, so the trailing zone note changes nothing.
        assertEquals(Data.at("16-12-2026", "05:12", utc), Data.at("16-12-2026", "05:12 (+03)", utc));
        // 20,803 days from the epoch to 16 Dec 2026 give 1,797,379,200,000 ms, and 05:12 adds
        // 18,720,000 ms.
        assertEquals(1797397920000L, Data.at("16-12-2026", "05:12", utc));
        assertThrows(Exception.class, () -> Data.at("16-12-2026", "25:00", utc));
        assertThrows(Exception.class, () -> Data.at("16-12-2026", "5:1", utc));
    }

    @Test
    public void refreshWaitsForACompleteUndeferredLocation() throws Exception {
        // Any connection attempt throws, so both refreshes must return empty without touching the
        // network.
        offline(() -> { throw new AssertionError("no request expected"); });
        Harness.config(app, Harness.with(Harness.RIYADH, "locationDeferred52", true).toString());
        assertEquals(0, Data.refresh(app, true).length());
        // A latitude with no longitude or zone counts as an incomplete place.
        Harness.config(app, "{\"latitude\":24.7}");
        assertEquals(0, Data.refresh(app, true).length());
        assertFalse(app.getSharedPreferences("home", 0).contains("data"));
    }

    @Test
    public void refreshOfflineFailsWithoutCacheAndKeepsStaleData() throws Exception {
        Harness.config(app, Harness.RIYADH);
        offline(() -> { });
        // With nothing cached, a failed fetch is expected to throw rather than return an empty
        // object.
        assertEquals("offline", assertThrows(IOException.class, () -> Data.refresh(app, false)).getMessage());
        // The cache matches the current placeKey but holds an old day, so refresh tries the
        // network and fails.
        JSONObject stale = new JSONObject().put("placeKey", Data.place(app).key()).put("day", "01-01-2026").put("prayers", new JSONObject().put("Fajr", "05:00")).put("checkedAt", 1);
        app.getSharedPreferences("home", 0).edit().putString("data", stale.toString()).commit();
        JSONObject kept = Data.refresh(app, false);
        assertEquals("05:00", kept.getJSONObject("prayers").getString("Fajr"));
        // The prayers survive while checkedAt moves past 1, so the failed attempt is recorded on
        // the kept data.
        assertTrue(kept.getLong("checkedAt") > 1);
    }

    @Test
    public void refreshDiscardsResultsWhenTheCityChangesMeanwhile() throws Exception {
        Harness.config(app, Harness.RIYADH);
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // The city is switched at the moment the connection is opened, so the result
                // arrives for a place that is no longer selected.
                Harness.config(app, "{\"latitude\":21.5,\"longitude\":39.2,\"timeZone\":\"Asia/Riyadh\"}");
                return List.of(Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) { }
        });
        assertEquals("city changed", assertThrows(IOException.class, () -> Data.refresh(app, true)).getMessage());
        assertFalse(app.getSharedPreferences("home", 0).contains("data"));
    }

    @Test
    public void scheduleArmsOnlyComingEnabledPrayersAndTheDailyRefresh() throws Exception {
        // A zone where it is about noon now, so 01:00 has passed and 23:00 is still to come today.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        String zone = "Etc/GMT" + (offset > 0 ? "-" + offset : "+" + -offset);
        Harness.config(app, "{\"latitude\":24.7,\"longitude\":46.7,\"timeZone\":\"" + zone + "\",\"adhan\":true,\"adhan2\":false}");
        JSONObject prayers = new JSONObject().put("Fajr", "01:00").put("Dhuhr", "23:00").put("Asr", "23:10").put("Maghrib", "23:20").put("Isha", "23:30");
        JSONObject data = new JSONObject().put("placeKey", Data.place(app).key()).put("day", Data.day(System.currentTimeMillis(), TimeZone.getTimeZone(zone))).put("prayers", prayers);
        app.getSharedPreferences("home", 0).edit().putString("data", data.toString()).commit();
        Data.schedule(app);
        var alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        Set<Integer> codes = alarms.stream().map(a -> shadowOf(a.operation).getSavedIntent().getIntExtra("code", -1)).collect(Collectors.toSet());
        // The set must match exactly, so any extra or missing alarm fails the test.
        assertEquals(Set.of(1, 3, 4, 10), codes);
        Calendar next = Calendar.getInstance(TimeZone.getTimeZone(zone));
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 5);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // The daily refresh is expected at exactly 00:05:00.000 tomorrow in that zone.
        assertTrue(alarms.stream().anyMatch(a -> a.triggerAtTime == next.getTimeInMillis()));

        Harness.config(app, "{\"latitude\":24.7,\"longitude\":46.7,\"timeZone\":\"" + zone + "\",\"adhan\":false}");
        Data.schedule(app);
        // The list is empty after a second schedule, so turning adhan off removes alarms armed
        // earlier.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void searchAsksOnlyForTwoToEightyCharacters() throws Exception {
        offline(() -> { throw new AssertionError("no request expected"); });
        // " a " is three characters raw but still counts as too short, so the length bound applies
        // after surrounding spaces are dropped; 81 is one past the upper bound.
        assertEquals(0, Data.search(" a ").length());
        assertEquals(0, Data.search("x".repeat(81)).length());
    }
}
