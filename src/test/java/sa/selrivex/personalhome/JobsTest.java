/*
 * One test for each job of ../shared/design.md, run as the app joins the parts: the activity and
 * its Home bridge, the receivers, services and job as the manifest declares them, with the
 * stand-ins of stubs/ answering for the outside servers.
 */
package sa.selrivex.personalhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sa.selrivex.personalhome.Harness.event;
import static sa.selrivex.personalhome.Harness.home;
import static sa.selrivex.personalhome.Harness.settle;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric runs the real MainActivity, receivers, services and job against shadowed package,
 * alarm, location and job-scheduler managers, so every test can inspect what they started or
 * scheduled.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * A minimal request for calling the page client's shouldInterceptRequest directly. Only the
     * URL and the headers vary; the method is always GET, and the request is never a main-frame
     * load, a redirect or a gesture.
     */
    static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Calls the bridge's refresh, then waits for io and the main looper. It returns the payload of
     * the last "refreshed" event logged so far, so if this refresh sends nothing, an earlier event
     * is read instead.
     */
    static JSONObject refreshed(MainActivity activity, boolean force) throws Exception {
        home(activity).refresh(force);
        settle(activity);
        return new JSONObject(event("refreshed"));
    }

    /** An app with a launcher activity, as the package manager lists it. */
    void install(String pkg, String label, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Registering the package first lets lookups by package name find it. The activity is then
        // added as pkg + ".Main" under the same label.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // The filter is ACTION_MAIN with the given category, so the app shows up only in queries
        // for that launcher category, phone or leanback.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void startShowsTheCoverUntilThePageIsReady() throws Exception {
        MainActivity activity = Harness.start();
        assertEquals("https://home.local/index.html", shadowOf(activity.web).getLastLoadedUrl());
        WebResourceResponse page = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, request("https://home.local/index.html", Map.of()));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("Home.ready()"));
        // After 16 seconds of main-looper time with no ready() call, the retry button must be
        // visible. A click reloads the page exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, activity.startup.retry.getVisibility());
        activity.startup.retry.performClick();
        assertEquals(1, shadowOf(activity.web).getReloadInvocations());
        // ready() removes the cover, so the startup cover becomes null once the posted work runs.
        home(activity).ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.startup.cover);
    }

    @Test
    public void prayerTimesAndWeatherComeForTheChosenCity() throws Exception {
        MainActivity activity = Harness.start();
        assertTrue(home(activity).saveConfig(Harness.RIYADH));
        // A forced refresh for Riyadh must give five entries in epochsToday, current weather with
        // temperature_2m, and the same JSON through data().
        JSONObject data = refreshed(activity, true).getJSONObject("data");
        assertEquals(5, data.getJSONObject("epochsToday").length());
        assertTrue(data.getJSONObject("weather").getJSONObject("current").has("temperature_2m"));
        assertEquals(data.toString(), home(activity).data());

        // With "data" removed, the code-10 alarm intent makes PrayerReceiver start RefreshService.
        // The loop polls for up to 200 × 50 ms = 10 s for the service's io thread to store new
        // data, and Data.matches must accept it for the saved place.
        app.getSharedPreferences("home", 0).edit().remove("data").commit();
        new PrayerReceiver().onReceive(app, new Intent(app, PrayerReceiver.class).putExtra("code", 10));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RefreshService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RefreshService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !app.getSharedPreferences("home", 0).contains("data"); i++) Thread.sleep(50);
        assertTrue(Data.matches(app, new JSONObject(app.getSharedPreferences("home", 0).getString("data", "{}"))));

        app.getSharedPreferences("home", 0).edit().remove("data").commit();
        // onStartJob returning true means the job keeps running in the background until it calls
        // jobFinished, which the loop polls for, again for up to 10 s.
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(Data.matches(app, new JSONObject(app.getSharedPreferences("home", 0).getString("data", "{}"))));
    }

    @Test
    public void citySearchFindsACityToSave() throws Exception {
        MainActivity activity = Harness.start();
        home(activity).search("جدة");
        settle(activity);
        // The first search result is saved field by field, and Data.place must report exactly that
        // latitude, with a delta of 0.
        JSONObject city = new JSONObject(event("cities")).getJSONArray("results").getJSONObject(0);
        assertEquals("جدة", city.getString("name"));
        assertTrue(home(activity).saveConfig(new JSONObject().put("cityName", city.get("name")).put("latitude", city.get("latitude"))
                .put("longitude", city.get("longitude")).put("timeZone", city.get("timeZone")).toString()));
        assertEquals(city.getDouble("latitude"), Data.place(app).lat, 0);
    }

    @Test
    public void locatingAsksForPermissionThenFindsTheCity() throws Exception {
        MainActivity activity = Harness.start();
        home(activity).locate("auto");
        shadowOf(Looper.getMainLooper()).idle();
        // locate("auto") asks for location permission with request code 62. A denial, with result
        // -1 (PERMISSION_DENIED), still yields a result whose source is "internet".
        assertEquals(62, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(62, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {-1});
        settle(activity);
        assertEquals("internet", new JSONObject(event("locationResult59")).getString("source"));

        // With both permissions granted, the network provider enabled and a fresh 900 m fix in
        // place, locate("device") reports the source as "network" and takes its time zone from the
        // weather lookup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(21.5);
        fix.setLongitude(39.2);
        fix.setAccuracy(900);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        home(activity).locate("device");
        shadowOf(Looper.getMainLooper()).idle();
        settle(activity);
        JSONObject result = new JSONObject(event("locationResult59"));
        assertEquals("network", result.getString("source"));
        assertEquals("weather", result.getString("timeZoneSource"));
    }

    @Test
    public void adhanAlarmPlaysTheVoiceAndWakesThePrayerScreen() throws Exception {
        MainActivity activity = Harness.start();
        // Volume 60 with sleepAdhan "wake" should later show up as a player level of 0.6 and a
        // started PrayerScreen.
        home(activity).saveConfig(Harness.with(Harness.RIYADH, "adhan", true, "sleepAdhan", "wake", "volume", 60).toString());
        refreshed(activity, true);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Alarm intents without a "code" extra count as 10 here, so the filter skips them along
        // with the code-10 intent that starts RefreshService, and it takes the first alarm whose
        // code is below 10.
        Intent fired = alarms.getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getSavedIntent())
                .filter(i -> i.getIntExtra("code", 10) < 10).findFirst().get();

        // Every media source reports a 3000 ms length with no preparation delay, so the player can
        // prepare at once under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        new PrayerReceiver().onReceive(app, fired);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), start.getComponent().getClassName());
        AudioService service = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AudioService.active);
        assertEquals(0.6f, service.level, 0);
        // The service must run in the foreground with a notification and must open PrayerScreen to
        // wake the display.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PrayerScreen.class.getName(), screen.getComponent().getClassName());
        // active is static, so onDestroy must clear it, or later code would see a player that no
        // longer exists.
        service.onDestroy();
        assertFalse(AudioService.active);
    }

    @Test
    public void previewAndWakeTestStartTheAdhan() throws Exception {
        MainActivity activity = Harness.start();
        home(activity).previewAdhan();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("preview", false));
        home(activity).wakeTest();
        // wakeTest schedules an RTC_WAKEUP alarm about 30 s ahead, with 5 s of slack allowed for
        // test timing. When that alarm fires, the service is started with both wakeTest and
        // preview set.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 30_000) < 5_000);
        new PrayerReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("wakeTest", false) && start.getBooleanExtra("preview", false));
    }

    @Test
    public void customSoundIsPickedAndKept() throws Exception {
        MainActivity activity = Harness.start();
        home(activity).pickAudio();
        shadowOf(Looper.getMainLooper()).idle();
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(63, picker.requestCode);
        assertEquals("audio/*", picker.intent.getType());
        Uri sound = Uri.parse("content://media/external/audio/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(sound));
        assertEquals(sound.toString(), app.getSharedPreferences("home", 0).getString("audio", ""));
    }

    @Test
    public void bootBringsTheHomeForwardOnceSetUp() throws Exception {
        // Before setupComplete, boot opens no activity but still schedules the Data.JOB job. After
        // setupComplete is set, boot brings MainActivity forward.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(Data.JOB));
        app.getSharedPreferences("home", 0).edit().putBoolean("setupComplete", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stocksShowTheChosenQuotes() throws Exception {
        MainActivity activity = Harness.start();
        // "2222.sr" is saved in lower case, but the quote comes back keyed as "2222.SR" with
        // currency SAR, next to a positive AAPL price.
        home(activity).saveConfig("{\"stocksEnabled\":true,\"stockRotate51\":true,\"stockSymbols51\":[\"2222.sr\",\"AAPL\"]}");
        JSONObject stocks = refreshed(activity, true).getJSONObject("extras").getJSONObject("stocks51");
        assertEquals("SAR", stocks.getJSONObject("2222.SR").getString("currency"));
        assertTrue(stocks.getJSONObject("AAPL").getDouble("price") > 0);
    }

    @Test
    public void matchesCoverClubsAndLeaguesWithLogos() throws Exception {
        MainActivity activity = Harness.start();
        home(activity).saveConfig("{\"matchesEnabled\":true,\"clubId\":\"929\"}");
        JSONArray fixtures = refreshed(activity, true).getJSONObject("extras").getJSONObject("matches").getJSONArray("fixtures");
        // The first fixture must be the live one, with team 929 named "الهلال" as the second team.
        assertEquals("in", fixtures.getJSONObject(0).getString("state"));
        assertEquals("الهلال", fixtures.getJSONObject(0).getJSONArray("teams").getJSONObject(1).getString("name"));
        home(activity).logos("[\"929\"]");
        settle(activity);
        assertTrue(new JSONObject(event("logos")).getJSONObject("ready").has("929"));
        assertTrue(new File(app.getFilesDir(), "clubs/929.png").isFile());
        WebResourceResponse logo = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, request("https://home.local/clubs/929.png?v=1", Map.of()));
        assertEquals("image/png", logo.getMimeType());

        home(activity).saveConfig("{\"matchesEnabled\":true,\"matchMode\":\"multi\",\"clubIds\":[\"359\",\"83\"]}");
        // Multi mode stores its key in the matches' clubId field. The league refresh is expected
        // to return more than two fixtures.
        assertEquals("multi:359,83", refreshed(activity, true).getJSONObject("extras").getJSONObject("matches").getString("clubId"));
        home(activity).saveConfig("{\"matchesEnabled\":true,\"matchMode\":\"league\",\"clubLeague\":\"eng.1\"}");
        JSONObject league = refreshed(activity, true).getJSONObject("extras").getJSONObject("matches");
        assertEquals("league:eng.1", league.getString("clubId"));
        assertTrue(league.getJSONArray("fixtures").length() > 2);
    }

    @Test
    public void newsComesFromTheChosenPublisherAndOpensItsLinks() throws Exception {
        MainActivity activity = Harness.start();
        // Each of the four publishers must come back under its own source name with exactly 12
        // items.
        for (String source : new String[] {"spa", "moh", "uqn", "ksaa"}) {
            home(activity).saveConfig("{\"spiritMode48\":\"news\",\"newsSource48\":\"" + source + "\"}");
            JSONObject news = refreshed(activity, true).getJSONObject("news");
            assertEquals(source, news.getString("source"));
            assertEquals(12, news.getJSONArray("items").length());
        }
        String link = new JSONObject(home(activity).news()).getJSONArray("items").getJSONObject(0).getString("link");
        // A link from the fetched news is opened in a viewer activity. An unrelated https link
        // starts nothing.
        home(activity).openLink(link);
        assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
        home(activity).openLink("https://example.com/");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appsAreListedLaunchedAndReloadedOnPackageChanges() throws Exception {
        install("com.example.tv", "Cinema", Intent.CATEGORY_LEANBACK_LAUNCHER);
        install("com.example.phone", "Atlas", Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Harness.start();
        home(activity).apps();
        settle(activity);
        // Both launcher kinds are listed, two apps in all, with com.example.phone first. launch
        // returns false for a package that is not installed.
        JSONArray apps = new JSONArray(event("apps"));
        assertEquals(2, apps.length());
        assertEquals("com.example.phone", apps.getJSONObject(0).getString("pkg"));
        assertTrue(home(activity).launch("com.example.tv"));
        assertEquals("com.example.tv", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(home(activity).launch("com.example.missing"));
        // A package-added broadcast makes the activity call the page's appsChanged51 hook. The
        // test waits 600 ms of main-looper time for that call.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("window.appsChanged51&&appsChanged51()", shadowOf(activity.web).getLastEvaluatedJavascript());
    }

    @Test
    public void remoteKeysTapAndHoldTheFocusedApp() throws Exception {
        MainActivity activity = Harness.start();
        home(activity).focusApp("com.example.tv");
        long now = SystemClock.uptimeMillis();
        // With an app focused, a centre-key down is consumed, and the matching up sends
        // remoteAppTap51 with the package name as a JSON string.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0)));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"com.example.tv\"", event("remoteAppTap51"));
        // An Enter down with no up, held for 700 ms of looper time, sends remoteAppHold51 instead.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("\"com.example.tv\"", event("remoteAppHold51"));
    }

    @Test
    public void screenSharingReceiversAreListedAndOpened() throws Exception {
        install("com.example.mirror", "AirScreen Receiver", Intent.CATEGORY_LEANBACK_LAUNCHER);
        install("com.example.game", "Chess", Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Harness.start();
        // Of the two installed apps, only the screen-sharing receiver is listed, and openReceiver
        // refuses the chess app.
        JSONArray receivers = new JSONObject(home(activity).connections()).getJSONArray("receivers");
        assertEquals(1, receivers.length());
        assertTrue(home(activity).openReceiver("com.example.mirror"));
        assertEquals("com.example.mirror", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(home(activity).openReceiver("com.example.game"));
    }

    @Test
    public void performanceReportsTheTierAndReadings() throws Exception {
        JSONObject info = new JSONObject(home(Harness.start()).performance());
        // autoMode must be exactly one of lite, balanced or high, and the memory and width
        // readings must be present.
        assertTrue(info.getString("autoMode").matches("lite|balanced|high"));
        assertTrue(info.has("memoryMB") && info.getInt("width") > 0);
    }

    @Test
    public void themesGiveTheActiveThemeItsElementsAndColours() throws Exception {
        MainActivity activity = Harness.start();
        // Theme 3 turns off its weather element and has a palette override with enabled false, so
        // the override's white background must not apply.
        home(activity).saveConfig("{\"theme\":3,\"themeElements52\":{\"3\":{\"weather\":false}},\"paletteOverrides\":{\"3\":{\"enabled\":false,\"bg\":\"#FFFFFF\"}}}");
        JSONObject effective = new JSONObject(home(activity).effective());
        assertEquals(3, effective.getInt("activeTheme"));
        assertFalse(effective.getBoolean("weather"));
        // PrayerScreen takes its background and ink from entry 3 of theme-colors.json, at
        // positions 1 and 4. This matches the override above being disabled.
        PrayerScreen screen = Robolectric.buildActivity(PrayerScreen.class).setup().get();
        JSONArray theme = new JSONArray(new String(app.getAssets().open("theme-colors.json").readAllBytes(), "UTF-8")).getJSONArray(3);
        assertEquals(Color.parseColor(theme.getString(1)), screen.bg);
        assertEquals(Color.parseColor(theme.getString(4)), screen.ink);
    }

    @Test
    public void motionVideoIsServedWholeAndByRange() throws Exception {
        MainActivity activity = Harness.start();
        var client = shadowOf(activity.web).getWebViewClient();
        // The whole video is served with status 200. A "bytes=100-" Range returns 206 with
        // everything from byte 100 on, so the part is exactly 100 bytes shorter.
        WebResourceResponse whole = client.shouldInterceptRequest(activity.web, request("https://home.local/motion53-rain.mp4", Map.of()));
        byte[] video = whole.getData().readAllBytes();
        assertEquals(200, whole.getStatusCode());
        assertTrue(video.length > 1000);
        WebResourceResponse part = client.shouldInterceptRequest(activity.web, request("https://home.local/motion53-rain.mp4", Map.of("Range", "bytes=100-")));
        assertEquals(206, part.getStatusCode());
        assertEquals(video.length - 100, part.getData().readAllBytes().length);
    }

    @Test
    public void updateCheckFindsTheNewerRelease() throws Exception {
        MainActivity activity = Harness.start();
        home(activity).checkUpdates();
        settle(activity);
        // The update check must find a newer release, and updateInfo must return the same status
        // JSON that the event carried.
        JSONObject status = new JSONObject(event("updateStatus59"));
        assertTrue(status.getBoolean("available"));
        assertEquals(status.toString(), home(activity).updateInfo());
    }

    @Test
    public void updateDownloadIsVerifiedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = Harness.start();
        // While the app may not request package installs, installUpdate opens the unknown-sources
        // setting instead of downloading.
        home(activity).installUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        home(activity).checkUpdates();
        settle(activity);
        JSONObject release = new JSONObject(home(activity).updateInfo());
        String latest = release.getString("latest");
        // The device's package parser reads the archive as this app, newer and signed with its key.
        Signature key = new Signature("0a0b0c");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = release.getInt("versionCode");
        archive.versionName = latest;
        archive.signatures = new Signature[] {key};
        // The archive info is registered for the exact cache path tv-update/x3_TV-<latest>.apk,
        // where the downloaded file is expected to be read from.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "tv-update/x3_TV-" + latest + ".apk").getPath(), archive);
        home(activity).installUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        settle(activity);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content URI from the ".update" authority, not a file path. The
        // provider must open a file whose size equals the release's reported byte count.
        assertEquals("content://sa.selrivex.personalhome.update/x3_TV-" + latest + ".apk", install.getDataString());
        UpdateApkProvider provider = Robolectric.setupContentProvider(UpdateApkProvider.class, "sa.selrivex.personalhome.update");
        assertEquals(release.getLong("bytes"), provider.openFile(install.getData(), "r").getStatSize());
    }

    @Test
    public void settingsBackupIsExportedAndImportedOnlyAsACandidate() throws Exception {
        MainActivity activity = Harness.start();
        // Export uses request code 60, and the written backup must leave out apiKey from its
        // config.
        home(activity).saveConfig("{\"theme\":5,\"apiKey\":\"x\"}");
        home(activity).exportConfig();
        shadowOf(Looper.getMainLooper()).idle();
        var export = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(60, export.requestCode);
        Uri file = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, written);
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(file));
        settle(activity);
        JSONObject backup = new JSONObject(written.toString("UTF-8"));
        assertFalse(backup.getJSONObject("config").has("apiKey"));

        // Import uses request code 61 and only reports the file's settings as backupCandidate59,
        // with theme 5. The saved config keeps theme 1.
        home(activity).saveConfig("{\"theme\":1}");
        home(activity).importConfig();
        shadowOf(Looper.getMainLooper()).idle();
        var open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(61, open.requestCode);
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(written.toByteArray()));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));
        settle(activity);
        assertEquals(5, new JSONObject(event("backupCandidate59")).getInt("theme"));
        assertEquals(1, Data.config(app).getInt("theme"));
    }

    @Test
    public void diagnosticsReportTheAppHomeAndNetwork() throws Exception {
        JSONObject info = new JSONObject(home(Harness.start()).diagnostics());
        // The report must carry version "5.3", whether this is the default home app, the network
        // type and the location-permission state.
        assertEquals("5.3", info.getString("version"));
        assertTrue(info.getJSONObject("home").has("defaultHome"));
        assertTrue(info.getJSONObject("network").has("type"));
        assertTrue(info.has("locationPermission"));
    }

    @Test
    public void settingsAreSavedOnlyAsAnObjectAndCompleteSetup() throws Exception {
        MainActivity activity = Harness.start();
        // Text that is not a JSON object is refused and leaves the config at "{}". Saving a real
        // object marks setup complete and schedules the Data.JOB job.
        assertFalse(home(activity).saveConfig("[1]"));
        assertEquals("{}", home(activity).config());
        assertTrue(home(activity).saveConfig("{\"theme\":2,\"adhan\":false}"));
        assertEquals(2, new JSONObject(home(activity).config()).getInt("theme"));
        assertTrue(new JSONObject(home(activity).homeState()).getBoolean("setupComplete"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(Data.JOB));
    }
}
