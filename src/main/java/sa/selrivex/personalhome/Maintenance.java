/*
 * Adds update checking, coarse location lookup, settings backup and restore, and diagnostics to
 * MainActivity, and reports each outcome through activity.emit as an event name plus a JSON
 * string. Network, file and geocoding work runs on activity.io, while permission requests, pickers
 * and the location flag go through the UI thread. Update results are cached in the "modern59"
 * preferences, so updateInfo and diagnostics can return the last outcome between checks. Export
 * takes two steps: exportConfig puts the text in pendingBackup and opens a picker, then
 * activityResult writes it once a target is chosen. close drops pending timeouts and location
 * updates.
 */
package sa.selrivex.personalhome;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Maintenance {
    final MainActivity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Lets only one update check run at a time; checkUpdates sets it and the finally block of its
     * background task clears it.
     */
    final AtomicBoolean updateBusy = new AtomicBoolean(false);
    /**
     * True from beginLocation until a result or an error arrives; locate and beginLocation use it
     * to ignore repeated requests.
     */
    boolean locating = false;
    /**
     * The live network listener, non-null only while waiting for a fresh fix; stopLocation
     * unregisters it and sets it back to null.
     */
    LocationListener listener;

    /**
     * Holds the serialized backup between exportConfig and the picker result for request 60; it is
     * emptied once handed to the writer.
     */
    String pendingBackup = "";

    Maintenance(MainActivity activity) {
        this.activity = activity;
    }

    void autoCheck() {
        // The flag defaults to true, so checks run unless the config turns them off, and passing
        // false keeps the interval throttle in force.
        if (Data.config(activity).optBoolean("autoUpdates59", true)) {
            checkUpdates(false);
        }
    }

    /**
     * Returns the last stored check result, or an empty object when nothing is stored or the
     * stored text does not parse, so callers never get null.
     */
    JSONObject updateInfo() {
        try {
            return new JSONObject(activity.getSharedPreferences("modern59", Context.MODE_PRIVATE).getString("update", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Picks the release entry whose version equals "latest" and validates it; any mismatch throws,
     * and checkUpdates counts that as a failed check. "latest" needs two to four dot-separated
     * groups of one to three digits, so "5.3" passes while "5" or "v5.3" throw.
     */
    static JSONObject parseRelease(JSONObject root, int current) throws Exception {
        String latest = root.getString("latest");
        if (!latest.matches("[0-9]{1,3}(\\.[0-9]{1,3}){1,3}"))
            throw new IOException("version");
        JSONArray arr = root.getJSONArray("releases");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            if (!latest.equals(item.optString("version")))
                continue;
            int code = item.getInt("versionCode");
            if (code < 1)
                throw new IOException("code");
            String url = item.getString("url");
            String hash = item.getString("sha256");
            // The url must be a relative apk path and the hash 64 hex digits; a missing "bytes"
            // reads as 0 through optLong and fails the 1000 to 50,000,000 range.
            if (!url.matches("downloads/x3_TV-[0-9.]+\\.apk")
                    || !hash.matches("[a-fA-F0-9]{64}")
                    || item.optLong("bytes") < 1000 || item.optLong("bytes") > 50_000_000)
                throw new IOException("invalid release");
            JSONObject result = new JSONObject();
            result.put("latest", latest);
            result.put("versionCode", code);
            // Compares the server code with the installed one: code 42 against current 41 gives
            // true, while equal codes give false.
            result.put("available", code > current);
            result.put("date", item.optString("date"));
            result.put("bytes", item.getLong("bytes"));
            result.put("sha256", hash);
            // The relative path is joined to one fixed host, so the stored download URL always
            // points at that host.
            result.put("url", "https://download-host.example/" + url);
            JSONArray changes = item.optJSONArray("changes");
            JSONArray safe = new JSONArray();
            if (changes != null) {
                // Keeps at most the first 15 entries and drops empty ones and those of 500
                // characters or more.
                for (int c = 0; c < Math.min(15, changes.length()); c++) {
                    String change = changes.optString(c);
                    if (!change.isEmpty() && change.length() < 500)
                        safe.put(change);
                }
            }
            result.put("changes", safe);
            result.put("status", "ok");
            return result;
        }
        // Reached when no entry matches "latest", including an empty releases array.
        throw new IOException("missing release");
    }

    void checkUpdates(boolean force) {
        SharedPreferences p = activity.getSharedPreferences("modern59", Context.MODE_PRIVATE);
        // Retry hourly after a failed check, otherwise once a day unless forced.
        long now = System.currentTimeMillis();
        // After a failure that checked 30 minutes ago, 1,800,000 ms is below 3,600,000, so an
        // unforced call returns here.
        long interval = p.getBoolean("updateFailed", false) ? 60L * 60L * 1000L : 24L * 60L * 60L * 1000L;
        if (!force && now - p.getLong("updateAttempt", 0) < interval)
            return;
        // Runs after the throttle, so a skipped call never touches the flag, and a call that
        // overlaps a running check returns without recording an attempt.
        if (!updateBusy.compareAndSet(false, true))
            return;
        // The attempt time is saved before the request, so a failed check still starts the retry
        // interval.
        p.edit().putLong("updateAttempt", now).apply();
        activity.io.execute(() -> {
            // Starting from the cached result means a failure keeps the previous release fields
            // and only sets status and error on top of them.
            JSONObject result = updateInfo();
            try {
                HttpsURLConnection c = (HttpsURLConnection) new URL("https://download-host.example/releases.json").openConnection();
                c.setConnectTimeout(10_000);
                c.setReadTimeout(10_000);
                // Redirects are not followed, so a redirect response does not return 200 and
                // counts as a failed check.
                c.setInstanceFollowRedirects(false);
                try {
                    if (c.getResponseCode() != 200)
                        throw new IOException();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    try (InputStream input = c.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            b.write(buffer, 0, count);
                            // A body over 200,000 bytes aborts the read and counts as a failure.
                            if (b.size() > 200_000)
                                throw new IOException();
                        }
                    }
                    // The installed versionCode is what parseRelease compares to decide
                    // "available".
                    int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    result = parseRelease(new JSONObject(b.toString("UTF-8")), current);
                    // Set only on success, so after a failure the cached result keeps the time of
                    // the last good check.
                    result.put("checkedAt", System.currentTimeMillis());
                    p.edit().putBoolean("updateFailed", false).apply();
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) {
                try {
                    result.put("status", "offline");
                    result.put("error", "تعذر فحص التحديث؛ تحقق من الاتصال. تبقى نتيجة آخر فحص إن توفرت.");
                } catch (Exception ignoredAgain) {
                }
                p.edit().putBoolean("updateFailed", true).apply();
            } finally {
                // Runs on both paths: the result is stored and the busy flag cleared before the
                // event, so a listener reacting to it can start a new check.
                p.edit().putString("update", result.toString()).apply();
                updateBusy.set(false);
                activity.emit("updateStatus59", result.toString());
            }
        });
    }

    void locate() {
        activity.runOnUiThread(() -> {
            if (locating)
                return;
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission nothing is located here; beginLocation only runs from
                // this lambda when the permission is already granted.
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 59);
                return;
            }
            beginLocation();
        });
    }

    void permission(int[] results) {
        // An empty results array, as from a cancelled request, counts as denied.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            beginLocation();
        else
            locationError("لم يُسمح بالموقع. يمكنك اختيار المدينة أو البحث عنها دون منح الإذن.");
    }

    void beginLocation() {
        // Guards again because permission calls beginLocation directly without going through
        // locate.
        if (locating) return;
        locating = true;
        try {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                try {
                    // A SecurityException from one provider is ignored so the loop still checks
                    // the rest.
                    Location last = manager.getLastKnownLocation(provider);
                    // A cached fix counts if it is under 30 minutes (1,800,000 ms) old, has
                    // unknown accuracy or accuracy under 50 km, and is the newest so far; a
                    // 10-minute-old fix at 2,000 m beats a 20-minute-old one.
                    if (last != null && System.currentTimeMillis() - last.getTime() < 30 * 60 * 1000
                            && (!last.hasAccuracy() || last.getAccuracy() < 50_000)
                            && (best == null || last.getTime() > best.getTime()))
                        best = last;
                } catch (SecurityException ignored) {
                }
            }
            if (best != null) {
                // A usable cached fix skips the live request; locating stays true until resolve
                // finishes.
                resolve(best);
                return;
            }
            // Live updates come only from the network provider, which coarse permission covers.
            if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationError("خدمة الموقع التقريبي غير متاحة أو مغلقة على هذا الجهاز. اختر المدينة يدويًا أو فعّل الموقع من إعدادات الجهاز.");
                return;
            }
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    // Unregistering first means only the first fix is resolved.
                    stopLocation();
                    resolve(location);
                }
                @Override public void onProviderDisabled(String provider) {
                    locationError("تم إيقاف خدمة الموقع؛ اختر المدينة يدويًا.");
                }
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            // Zero time and distance ask for the first update as soon as it comes; callbacks run
            // on the main looper, so the listener and flag are handled on the main thread.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
            // After 20 seconds this reports an error only if locating is still true; a finished
            // result or earlier error has already cleared it.
            handler.postDelayed(() -> {
                if (locating)
                    locationError("لم يصل موقع حديث. جرّب مجددًا أو اختر المدينة من القائمة.");
            }, 20_000);
        } catch (Exception e) {
            // Covers a missing location service or a rejected update request.
            locationError("تعذر تحديد الموقع على هذا الجهاز. البحث عن المدينة متاح دائمًا.");
        }
    }

    void resolve(Location location) {
        activity.io.execute(() -> {
            try {
                JSONObject result = new JSONObject();
                result.put("latitude", location.getLatitude());
                result.put("longitude", location.getLongitude());
                // The device zone is the fallback, and timeZoneSource records which zone was kept.
                result.put("timeZone", TimeZone.getDefault().getID());
                result.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 0);
                result.put("timeZoneSource", "device");
                try {
                    JSONObject weather = Data.get("https://api.open-meteo.com/v1/forecast?latitude="
                            + location.getLatitude() + "&longitude=" + location.getLongitude()
                            + "&current=temperature_2m&timezone=auto&forecast_days=1");
                    String zone = weather.optString("timezone");
                    // ZoneId.of throws for an empty or unknown id, which skips both puts below and
                    // keeps the device values.
                    ZoneId.of(zone);
                    result.put("timeZone", zone);
                    result.put("timeZoneSource", "weather");
                } catch (Exception ignored) {
                    // Keep the device zone when the forecast lookup fails.
                }
                // These stay empty unless the geocoder finds an address; the locality falls back
                // to the sub-admin area when it is missing.
                String name = "", region = "", country = "";
                if (Geocoder.isPresent()) {
                    // Geocoding is optional; keep whatever was read before a failure.
                    try {
                        List<Address> addresses = new Geocoder(activity, new Locale("ar"))
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            name = address.getLocality();
                            if (name == null || name.isEmpty())
                                name = address.getSubAdminArea();
                            region = address.getAdminArea();
                            country = address.getCountryName();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Address getters can give null, so each field becomes an empty string instead.
                result.put("name", name == null ? "" : name);
                result.put("region", region == null ? "" : region);
                result.put("country", country == null ? "" : country);
                result.put("source", "device");
                // The flag is cleared on the UI thread, where the other location steps change it,
                // while the event is sent from the background thread.
                activity.runOnUiThread(() -> locating = false);
                activity.emit("locationResult59", result.toString());
            } catch (Exception e) {
                // Reached if building the JSON result fails.
                activity.runOnUiThread(() -> locationError("تعذر قراءة الموقع؛ اختر المدينة يدويًا."));
            }
        });
    }

    /**
     * Safe to call repeatedly; with no listener it just leaves the field null. The pending timeout
     * goes too, so it cannot outlive this request and end a later one.
     */
    void stopLocation() {
        handler.removeCallbacksAndMessages(null);
        if (listener != null) {
            try {
                ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            } catch (Exception ignored) {
            }
        }
        listener = null;
    }

    void locationError(String message) {
        stopLocation();
        locating = false;
        // quote turns the message into a JSON string literal, so every location event carries a
        // JSON payload.
        activity.emit("locationError59", JSONObject.quote(message));
    }

    /**
     * Copies an object while dropping keys whose lowercase form contains password, secret, token
     * or "api" and "key" with at most one character between; "apiKey", "api_key" and "userToken"
     * go, "theme" stays. Nested objects are scrubbed recursively and other values are copied
     * unchanged.
     */
    static JSONObject scrub(JSONObject source) throws Exception {
        JSONObject safe = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String lower = key.toLowerCase(Locale.ROOT);
            if (lower.matches(".*(password|secret|token|api.?key).*"))
                continue;
            Object value = source.get(key);
            if (value instanceof JSONObject)
                value = scrub((JSONObject) value);
            safe.put(key, value);
        }
        return safe;
    }

    void exportConfig() {
        activity.runOnUiThread(() -> {
            try {
                JSONObject backup = new JSONObject();
                backup.put("format", "theme-smart-settings");
                backup.put("schema", 1);
                backup.put("version", "5.2");
                backup.put("config", scrub(Data.config(activity)));
                // Stored before the picker opens because the write happens later, in
                // activityResult; the text is indented by two spaces.
                pendingBackup = backup.toString(2);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "ThemeSmart-settings.json");
                // Request code 60 selects the write branch in activityResult.
                activity.startActivityForResult(intent, 60);
            } catch (Exception e) {
                activity.toast("مدير الملفات لا يدعم حفظ الإعدادات هنا");
            }
        });
    }

    void importConfig() {
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                "application/json", "text/plain", "application/octet-stream"});
                // Request code 61 selects the read branch in activityResult.
                activity.startActivityForResult(intent, 61);
            } catch (Exception e) {
                activity.toast("افتح ملف الإعدادات من مدير ملفات متوافق");
            }
        });
    }

    void activityResult(int request, int result, Intent data) {
        // Cancelled picks or a missing URI return quietly; for request 60 pendingBackup then stays
        // until the next export replaces it.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        if (request == 60) {
            // Copied and cleared before the background write, so a later export cannot change what
            // this write saves.
            final String backup = pendingBackup;
            pendingBackup = "";
            activity.io.execute(() -> {
                try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                    // openOutputStream can return null, which is treated as a failed save.
                    if (output == null)
                        throw new IOException();
                    output.write(backup.getBytes("UTF-8"));
                    activity.runOnUiThread(() -> activity.toast("حُفظت الإعدادات؛ الصور والأصوات المحلية لا تُضمّن داخل الملف"));
                } catch (Exception e) {
                    activity.runOnUiThread(() -> activity.toast("تعذر حفظ ملف الإعدادات"));
                }
            });
        } else if (request == 61) {
            activity.io.execute(() -> {
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        b.write(buffer, 0, count);
                        // Same 200,000-byte cap as the update download; a larger file is rejected.
                        if (b.size() > 200_000)
                            throw new IOException();
                    }
                    JSONObject root = new JSONObject(b.toString("UTF-8"));
                    // Accepts only the format marker, schema 1 and an object config; the version
                    // field is not checked.
                    if (!"theme-smart-settings".equals(root.optString("format"))
                            || root.optInt("schema") != 1
                            || !(root.opt("config") instanceof JSONObject))
                        throw new IOException();
                    // Only emits the config as a candidate; nothing is applied in this method.
                    activity.emit("backupCandidate59", root.getJSONObject("config").toString());
                } catch (Exception e) {
                    activity.runOnUiThread(() -> activity.toast("ملف الإعدادات غير متوافق أو تالف"));
                }
            });
        }
    }

    String diagnostics() {
        JSONObject info = new JSONObject();
        // Fields are added in order, so an exception stops there and a partial object is returned.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            info.put("version", packageInfo.versionName);
            info.put("android", Build.VERSION.RELEASE);
            info.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            info.put("home", new JSONObject(activity.homeState()));
            info.put("update", updateInfo());
            info.put("network", new JSONObject(activity.new Bridge().networkInfo()));
            info.put("lowRam", ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice());
            info.put("locationPermission", activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception ignored) {
        }
        return info.toString();
    }

    void close() {
        // A null token removes every pending callback on this handler, including the location
        // timeout.
        handler.removeCallbacksAndMessages(null);
        stopLocation();
    }
}
