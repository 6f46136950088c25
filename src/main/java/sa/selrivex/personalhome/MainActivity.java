/*
 * The app's start: one full-screen WebView that shows the bundled page as
 * https://home.local/index.html, covered by Startup until the page calls Home.ready. The page
 * reaches the other classes through Bridge, added as "Home": local reads answer at once, and
 * network work runs on io and answers through emit, which calls window.homeEvent in the page.
 * Requests to home.local are answered from the motion video, the club logos in the files dir's
 * clubs folder, or the assets.
 */
package sa.selrivex.personalhome;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the WebView and every helper. onCreate builds all of them before the page loads, so the
 * lifecycle, key and result callbacks below can use them without null checks. onDestroy tears them
 * down.
 */
public class MainActivity extends Activity {
    /**
     * Two threads, so at most two background jobs from the bridge or Geo run at once and the rest
     * queue. shutdownNow in onDestroy interrupts whatever is running.
     */
    final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Touched only on the UI thread, by emit and the lifecycle methods.
     */
    WebView web;
    /**
     * Set first in onDestroy; emit and RemoteApps check it so nothing reaches a destroyed page.
     */
    volatile boolean destroyed;
    Startup startup;
    Maintenance maintenance;
    Geo geo;
    RemoteApps remoteApps;
    TvUpdate tvUpdate;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        // The page drives the app through the Home bridge, so script must run; DOM storage gives
        // it localStorage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The motion video starts by itself, muted, behind the home.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // shouldInterceptRequest is called on a WebView worker thread, so local and AssetVideo do
        // their file and asset reads off the UI thread.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return local(request);
            }
        });
        // The interface is added before the first loadUrl, because an injected object only appears
        // in pages loaded after it is added.
        web.addJavascriptInterface(new Bridge(), "Home");
        // Startup is installed before loadUrl, so whatever it puts on screen is in place before
        // the page starts loading; Bridge.ready later hands control back to it.
        startup = new Startup(this);
        startup.install();
        maintenance = new Maintenance(this);
        geo = new Geo(this);
        remoteApps = new RemoteApps(this);
        tvUpdate = new TvUpdate(this);
        // This URL has no real server; local answers it, with index.html served from the assets.
        web.loadUrl("https://home.local/index.html");
    }

    /**
     * Answers https://home.local/ only: the motion video first, then /clubs/<id>.png from the
     * files dir, then any other path from the assets; what none of them has is a 404. Other
     * hosts return null and are left to the WebView.
     */
    WebResourceResponse local(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"https".equals(url.getScheme()) || !"home.local".equals(url.getHost())) return null;
        // AssetVideo returns null for any path other than the video, so control falls through. For
        // the video it always returns a response, even a 404.
        WebResourceResponse video = AssetVideo.response(this, request);
        if (video != null) return video;
        // A missing path becomes "", which the name step below turns into index.html.
        String path = url.getPath() == null ? "" : url.getPath();
        try {
            // Only digits may come before .png, so /clubs/123.png maps to clubs/123.png directly
            // inside the files dir. A missing logo throws and ends in the 404 below.
            if (path.matches("/clubs/[0-9]{1,9}[.]png"))
                return new WebResourceResponse("image/png", null, new FileInputStream(new File(getFilesDir(), path.substring(1))));
            // "/" or "" gives index.html; "/css/a.css" gives the asset path css/a.css.
            String name = path.length() > 1 ? path.substring(1) : "index.html";
            // The type is guessed from the extension alone; an unknown extension is sent as
            // application/octet-stream. UTF-8 is passed as the charset for every type.
            String type = URLConnection.guessContentTypeFromName(name);
            return new WebResourceResponse(type == null ? "application/octet-stream" : type, "UTF-8", getAssets().open(name));
        } catch (Exception e) {
            // Failures return a 404 response rather than null, so a home.local request is never
            // passed on to the WebView's own loading.
            return AssetVideo.empty(404, "Not Found");
        }
    }

    /**
     * Safe from any thread: the call runs on the UI thread and is dropped once destroyed. The json
     * argument is already JSON text, so it stands in the script as a literal.
     */
    void emit(String name, String json) {
        runOnUiThread(() -> {
            if (destroyed) return;
            Log.i("HomeEvent", name + " " + json);
            // The guard skips the call until the page defines homeEvent. For example,
            // emit("cities", "{\"query\":\"x\"}") runs
            // window.homeEvent&&homeEvent("cities",{"query":"x"}).
            web.evaluateJavascript("window.homeEvent&&homeEvent(" + JSONObject.quote(name) + "," + json + ")", null);
        });
    }

    void toast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    SharedPreferences prefs() {
        // The single store for config, data, setupComplete, bootHomeRestricted48 and the chosen
        // adhan audio URI.
        return getSharedPreferences("home", MODE_PRIVATE);
    }

    /**
     * defaultHome is decided as BootReceiver decides it: the default HOME activity resolves to
     * this package.
     */
    String homeState() {
        JSONObject state = new JSONObject();
        try {
            ResolveInfo home = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            // A null resolution or one from another package gives false.
            state.put("defaultHome", home != null && home.activityInfo != null && getPackageName().equals(home.activityInfo.packageName));
            state.put("setupComplete", prefs().getBoolean("setupComplete", false));
            state.put("bootHomeRestricted48", prefs().getBoolean("bootHomeRestricted48", false));
        } catch (Exception ignored) {
        }
        // If a lookup throws, the keys already put stay and the later ones are missing, but a JSON
        // string is still returned.
        return state.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only at start.
        maintenance.autoCheck();
    }

    @Override
    protected void onPause() {
        remoteApps.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before anything is closed. emit's runnables also run on the UI thread, so any that
        // run after this see it and skip evaluateJavascript on the destroyed WebView.
        destroyed = true;
        startup.close();
        maintenance.close();
        // Bumping Geo's generation makes any late location callback or web lookup drop its result.
        geo.cancel();
        remoteApps.destroy();
        // Interrupted or finishing io tasks may still call emit, which the destroyed flag turns
        // into a no-op.
        io.shutdownNow();
        web.destroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // RemoteApps sees each key first; returning true consumes it before the WebView gets it.
        return remoteApps.dispatch(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // 59 matches Maintenance's permission prompt and 62 matches Geo's; other codes are
        // ignored.
        if (request == 59) maintenance.permission(results);
        else if (request == 62) geo.permission(results);
    }

    /**
     * 60 and 61 are the backup pickers; 63 is the custom adhan sound, kept with a persistable
     * read grant so AudioService can open it later.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == 60 || request == 61) {
            maintenance.activityResult(request, result, data);
        } else if (request == 63 && result == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The grant is taken before the URI is stored, so a URI that cannot be persisted
                // is never saved and only the failure toast shows.
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                prefs().edit().putString("audio", data.getData().toString()).apply();
                toast("حُفظ الصوت المخصص للأذان");
            } catch (Exception e) {
                toast("تعذر استخدام هذا الملف الصوتي");
            }
        }
    }

    /**
     * The page's view of the app, added to the WebView as "Home". Methods run on the WebView's
     * bridge thread, so network work goes to io and answers by event.
     */
    class Bridge {
        @JavascriptInterface
        public void ready() {
            startup.ready();
        }

        @JavascriptInterface
        public String config() {
            return Data.config(MainActivity.this).toString();
        }

        @JavascriptInterface
        public String effective() {
            JSONObject config = Data.config(MainActivity.this);
            try {
                // activeTheme is added to the effective profile; any failure gives "{}" instead of
                // an exception in the page.
                return ThemeProfiles.effective(config).put("activeTheme", ThemeProfiles.activeTheme(config)).toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /**
         * Only a JSON object is stored; saving marks setup complete and re-arms the alarms.
         */
        @JavascriptInterface
        public boolean saveConfig(String json) {
            try {
                // Text that is not a JSON object throws here and returns false. The object is
                // re-serialized, so the stored text is normalized.
                JSONObject config = new JSONObject(json);
                prefs().edit().putString("config", config.toString()).putBoolean("setupComplete", true).apply();
                // apply writes to disk later but updates the in-memory prefs at once, so the
                // schedule already sees the new config.
                Data.schedule(MainActivity.this);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public String data() {
            try {
                JSONObject data = new JSONObject(prefs().getString("data", "{}"));
                // Cached data is returned only while Data.matches accepts it; stale or unreadable
                // data gives "{}".
                return Data.matches(MainActivity.this, data) ? data.toString() : "{}";
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public String extras() {
            return ExtraData.cache(MainActivity.this).toString();
        }

        @JavascriptInterface
        public String news() {
            return NewsData.cache(MainActivity.this).toString();
        }

        /**
         * Runs in UpdateJob's order; a failed Data.refresh is reported as error and the other two
         * still run.
         */
        @JavascriptInterface
        public void refresh(boolean force) {
            io.execute(() -> {
                JSONObject result = new JSONObject();
                try {
                    try {
                        // The inner try lets a failed Data.refresh be reported while the other two
                        // refreshes still run.
                        result.put("data", Data.refresh(MainActivity.this, force));
                    } catch (Exception e) {
                        // String.valueOf turns a null message into "null" rather than throwing.
                        result.put("error", String.valueOf(e.getMessage()));
                    }
                    result.put("extras", ExtraData.refresh(MainActivity.this, force));
                    result.put("news", NewsData.refresh(MainActivity.this, force));
                } catch (Exception ignored) {
                }
                // The refreshed event is sent every time. If extras or news throws, it carries
                // whatever was put before the failure.
                emit("refreshed", result.toString());
            });
        }

        @JavascriptInterface
        public void search(String query) {
            io.execute(() -> {
                JSONObject result = new JSONObject();
                try {
                    // Query is put first, so a failing search still answers with the query and
                    // error set to true.
                    result.put("query", query);
                    result.put("results", Data.search(query));
                } catch (Exception e) {
                    try {
                        result.put("error", true);
                    } catch (Exception ignored) {
                    }
                }
                emit("cities", result.toString());
            });
        }

        @JavascriptInterface
        public void locate(String mode) {
            geo.locate(mode);
        }

        @JavascriptInterface
        public void logos(String idsJson) {
            // ensureLogos runs on io, and its result goes back to the page as the logos event.
            io.execute(() -> emit("logos", ExtraData.ensureLogos(MainActivity.this, idsJson).toString()));
        }

        /**
         * TV launcher activities first, then phone ones, one per package and without this app,
         * sorted by label.
         */
        @JavascriptInterface
        public void apps() {
            io.execute(() -> {
                PackageManager pm = getPackageManager();
                LinkedHashMap<String, ResolveInfo> found = new LinkedHashMap<>();
                for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER})
                    for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0))
                        if (!getPackageName().equals(info.activityInfo.packageName)) found.putIfAbsent(info.activityInfo.packageName, info);
                List<JSONObject> apps = new ArrayList<>();
                for (ResolveInfo info : found.values()) {
                    String icon;
                    try {
                        // An icon that cannot be rendered is sent as "" and the app is still
                        // listed.
                        icon = AppArtwork.icon(pm, info);
                    } catch (Exception e) {
                        icon = "";
                    }
                    try {
                        apps.add(new JSONObject().put("pkg", info.activityInfo.packageName).put("name", info.loadLabel(pm).toString()).put("icon", icon));
                    } catch (Exception ignored) {
                    }
                }
                // Case-insensitive label order; the list is built before sorting, so the scan
                // order only decides which activity represents a package.
                apps.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
                emit("apps", new JSONArray(apps).toString());
            });
        }

        @JavascriptInterface
        public boolean launch(String pkg) {
            try {
                Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
                if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(pkg);
                // If neither launch intent exists, intent is null and the call throws, so the
                // method returns false. NEW_TASK is added to every launch.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean appDetails(String pkg) {
            try {
                // Opens the system app-info page for the given package name; failure to start
                // returns false.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void focusApp(String slug) {
            remoteApps.focus(slug);
        }

        @JavascriptInterface
        public String connections() {
            return Connections.info(MainActivity.this).toString();
        }

        @JavascriptInterface
        public boolean openReceiver(String pkg) {
            // Connections.openReceiver re-checks the package against its current receiver list, so
            // only listed packages open.
            return Connections.openReceiver(MainActivity.this, pkg);
        }

        @JavascriptInterface
        public String performance() {
            return DisplayPerformance.info(MainActivity.this);
        }

        @JavascriptInterface
        public String networkInfo() {
            JSONObject info = new JSONObject();
            try {
                ConnectivityManager manager = getSystemService(ConnectivityManager.class);
                NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
                // Without capabilities, connected is false and type is "none". Wi-Fi is checked
                // before ethernet and cellular.
                info.put("connected", caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                info.put("type", caps == null ? "none"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other");
            } catch (Exception ignored) {
            }
            return info.toString();
        }

        @JavascriptInterface
        public String homeState() {
            // Qualified with MainActivity.this so it calls the activity's method, not this bridge
            // method recursively.
            return MainActivity.this.homeState();
        }

        @JavascriptInterface
        public String updateInfo() {
            return maintenance.updateInfo().toString();
        }

        @JavascriptInterface
        public void checkUpdates() {
            // Passes true, unlike the automatic check made on resume.
            maintenance.checkUpdates(true);
        }

        @JavascriptInterface
        public void installUpdate() {
            tvUpdate.start();
        }

        @JavascriptInterface
        public void exportConfig() {
            maintenance.exportConfig();
        }

        @JavascriptInterface
        public void importConfig() {
            maintenance.importConfig();
        }

        @JavascriptInterface
        public String diagnostics() {
            return maintenance.diagnostics();
        }

        @JavascriptInterface
        public void previewAdhan() {
            // The preview extra tells AudioService this run plays a preview.
            startForegroundService(new Intent(MainActivity.this, AudioService.class).putExtra("preview", true));
        }

        /**
         * Fires in 30 s, so the screen can be switched off first. Request code 11 stays clear of
         * Data.alarm's 0 to 10.
         */
        @JavascriptInterface
        public void wakeTest() {
            Intent intent = new Intent(MainActivity.this, PrayerReceiver.class).putExtra("code", 11).putExtra("wakeTest", true);
            // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so tapping
            // again replaces the pending test instead of adding another.
            PendingIntent pending = PendingIntent.getBroadcast(MainActivity.this, 11, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30_000L, pending);
        }

        @JavascriptInterface
        public void pickAudio() {
            runOnUiThread(() -> {
                try {
                    // The picked file returns to onActivityResult under request 63.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), 63);
                } catch (Exception e) {
                    toast("لا يوجد مدير ملفات لاختيار الصوت");
                }
            });
        }

        @JavascriptInterface
        public void openLink(String url) {
            // Links that NewsData.safeLink refuses are dropped silently, with no toast.
            if (!NewsData.safeLink(url)) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                toast("لا يوجد متصفح لفتح الخبر");
            }
        }
    }
}
