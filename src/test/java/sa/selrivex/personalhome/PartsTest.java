/*
 * The rules of the smaller parts: IP location, the video ranges, the page's local answers, the icon
 * cache, the remote keys, the update provider, the theme rules, the receivers' branches and the
 * refresh interval.
 */
package sa.selrivex.personalhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sa.selrivex.personalhome.JobsTest.request;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ipLocationNeedsAPlaceAndAZone() throws Exception {
        String good = "{\"latitude\":24.7,\"longitude\":46.7,\"city\":\"Riyadh\",\"timezone\":\"Asia/Riyadh\",\"country_name\":\"SA\"}";
        assertEquals("Riyadh", Geo.parseIp(new JSONObject(good)).getString("name"));
        assertThrows(Exception.class, () -> Geo.parseIp(Harness.with(good, "error", true)));
        assertThrows(Exception.class, () -> Geo.parseIp(Harness.with(good, "latitude", 91)));
        assertThrows(Exception.class, () -> Geo.parseIp(Harness.with(good, "city", "")));
        assertThrows(Exception.class, () -> Geo.parseIp(Harness.with(good, "city", "x".repeat(151))));
        assertThrows(Exception.class, () -> Geo.parseIp(Harness.with(good, "timezone", "Nowhere/City")));
    }

    @Test
    public void videoRangesAreClampedOrRefused() throws Exception {
        String url = "https://home.local/motion53-rain.mp4";
        long length = app.getAssets().openFd("motion53-rain.mp4").getLength();
        WebResourceResponse part = AssetVideo.response(app, request(url, Map.of("range", "bytes=10-19")));
        assertEquals("bytes 10-19/" + length, part.getResponseHeaders().get("Content-Range"));
        assertEquals(10, part.getData().readAllBytes().length);
        WebResourceResponse clamped = AssetVideo.response(app, request(url, Map.of("Range", "bytes=10-99999999")));
        assertEquals(length - 10, clamped.getData().readAllBytes().length);
        assertEquals(416, AssetVideo.response(app, request(url, Map.of("Range", "bytes=" + length + "-"))).getStatusCode());
        assertEquals(416, AssetVideo.response(app, request(url, Map.of("Range", "bytes=-5"))).getStatusCode());
        assertEquals(416, AssetVideo.response(app, request(url, Map.of("Range", "bytes=9-3"))).getStatusCode());
        assertNull(AssetVideo.response(app, request("https://home.local/chime.wav", Map.of())));
    }

    @Test
    public void pageAnswersOnlyItsOwnHostAndFiles() throws Exception {
        MainActivity activity = Harness.start();
        assertNull(activity.local(request("https://example.com/index.html", Map.of())));
        assertEquals("application/json", activity.local(request("https://home.local/clubs43.json", Map.of())).getMimeType());
        assertEquals(404, activity.local(request("https://home.local/missing.js", Map.of())).getStatusCode());
        assertEquals(404, activity.local(request("https://home.local/clubs/12.png", Map.of())).getStatusCode());
    }

    @Test
    public void iconCacheEvictsTheOldestFirst() {
        AppArtwork.clear();
        for (int i = 0; i < 41; i++) AppArtwork.keep("k" + i, "v");
        assertNull(AppArtwork.cached("k0"));
        assertEquals(40, AppArtwork.cache.size());
        AppArtwork.keep("k1", "vv");
        assertEquals(41, AppArtwork.cacheChars);
        AppArtwork.keep("big", "x".repeat(1_500_001));
        assertTrue(AppArtwork.cache.isEmpty());
        assertEquals(0, AppArtwork.cacheChars);
    }

    @Test
    public void remoteKeysNeedAFocusedTileAndTellTapFromHold() throws Exception {
        MainActivity activity = Harness.start();
        RemoteApps remote = activity.remoteApps;
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        assertFalse(remote.dispatch(down));
        remote.focus("bad slug/..");
        assertFalse(remote.dispatch(down));
        remote.focus("com.example.tv");
        assertFalse(remote.dispatch(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        remote.dispatch(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(remote.dispatch(up));
        remote.dispatch(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        remote.dispatch(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        remote.dispatch(down);
        remote.dispatch(KeyEvent.changeFlags(up, KeyEvent.FLAG_CANCELED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogsForTag("HomeEvent").stream().filter(i -> i.msg.startsWith("remoteAppHold51")).count());
        assertNull(Harness.event("remoteAppTap51"));
        remote.pause();
        assertFalse(remote.dispatch(down));
    }

    @Test
    public void updateProviderServesOnlyUpdateNamesReadOnly() throws Exception {
        UpdateApkProvider provider = Robolectric.setupContentProvider(UpdateApkProvider.class, "sa.selrivex.personalhome.update");
        Uri base = Uri.parse("content://sa.selrivex.personalhome.update/");
        for (String name : new String[] {"evil.apk", "x3_TV-5.apk", "x3_TV-5.4.apk.part", "a/x3_TV-5.4.apk"})
            assertThrows(IllegalArgumentException.class, () -> provider.query(Uri.withAppendedPath(base, name), null, null, null, null));
        Uri apk = Uri.withAppendedPath(base, "x3_TV-5.4.apk");
        assertThrows(FileNotFoundException.class, () -> provider.openFile(apk, "w"));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(apk, null, null));
        Cursor cursor = provider.query(apk, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("x3_TV-5.4.apk", cursor.getString(0));
        assertEquals(0, cursor.getLong(1));
    }

    @Test
    public void themeRulesDecideTheShownElements() throws Exception {
        JSONObject profile = ThemeProfiles.effective(new JSONObject("{\"theme\":16,\"weather\":true,\"activeWorkspace64\":\"w\",\"workspaces64\":{\"w\":{\"visible\":{\"weather\":false,\"quick\":false}}}}"));
        assertFalse(profile.getBoolean("weather") || profile.getBoolean("quick"));
        JSONObject late = ThemeProfiles.effective(new JSONObject("{\"theme\":15,\"themeElements52\":{\"15\":{\"weather\":true}}}"));
        assertTrue(late.getBoolean("clock") && late.getBoolean("appsVisible") && late.getBoolean("weather"));
        assertFalse(late.getBoolean("dates") || late.getBoolean("stocksEnabled"));
        JSONObject deferred = ThemeProfiles.effective(new JSONObject("{\"locationDeferred52\":true,\"themeElements52\":{\"0\":{\"nextPrayer\":true}}}"));
        assertFalse(deferred.getBoolean("nextPrayer") || deferred.getBoolean("weather"));
        long day = System.currentTimeMillis() / 86_400_000L;
        assertEquals(13, ThemeProfiles.activeTheme(new JSONObject().put("theme", 3).put("rotation", "daily").put("autoBase", 3).put("autoEpoch", day - 10)));
        assertEquals(15, ThemeProfiles.activeTheme(new JSONObject().put("rotation", "daily").put("autoBase", 2).put("autoEpoch", day + 5)));
        assertEquals(0, ThemeProfiles.activeTheme(new JSONObject().put("theme", 40)));
    }

    @Test
    public void prayerAlarmPlaysOnlyWhenAllowed() throws Exception {
        Intent dhuhr = new Intent(app, PrayerReceiver.class).putExtra("code", 6);
        PowerManager power = app.getSystemService(PowerManager.class);
        String[] silent = {"{\"adhan\":false}", "{\"adhan\":true,\"adhan1\":false}", "{\"adhan\":true}"};
        shadowOf(power).setIsInteractive(false);
        for (String config : silent) {
            Harness.config(app, config);
            new PrayerReceiver().onReceive(app, dhuhr);
            assertNull(config, shadowOf(app).getNextStartedService());
        }
        Harness.config(app, "{\"adhan\":true,\"sleepAdhan\":\"wake\"}");
        new PrayerReceiver().onReceive(app, dhuhr);
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("prayer", -1));
        shadowOf(power).setIsInteractive(true);
        Harness.config(app, "{\"adhan\":true}");
        new PrayerReceiver().onReceive(app, dhuhr);
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("prayer", -1));
    }

    @Test
    public void bootOpensTheHomeOnlyWhenAllowed() {
        app.getSharedPreferences("home", 0).edit().putBoolean("setupComplete", true).commit();
        Harness.config(app, "{\"homeAtBoot48\":false}");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        Harness.config(app, "{}");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refreshIntervalIsBoundedByTheTier() {
        Harness.config(app, "{\"performanceMode\":\"high\"}");
        assertEquals(30, DisplayPerformance.updateMinutes(app, 10));
        assertEquals(120, DisplayPerformance.updateMinutes(app, 200));
        assertEquals(45, DisplayPerformance.updateMinutes(app, 45));
        Harness.config(app, "{\"performanceMode\":\"lite\"}");
        assertEquals(60, DisplayPerformance.updateMinutes(app, 30));
    }
}
