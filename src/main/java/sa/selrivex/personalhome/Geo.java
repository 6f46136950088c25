/*
 * Finds the user's location for MainActivity and reports it as a JSON event, choosing between
 * device location providers and an IP-based web lookup according to the requested mode. locate
 * starts a request on the UI thread, possibly detouring through a permission prompt whose answer
 * arrives in permission. device then uses a recent cached fix or waits for a live one, and resolve
 * or internet do their network work on activity.io before emit or error post the outcome back to
 * the UI thread. All callbacks share generation and active: cancel bumps generation, and any
 * callback carrying an older value, or arriving after a result was delivered, is dropped.
 */
package sa.selrivex.personalhome;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Geo {
    final MainActivity activity;
    /**
     * Main-looper handler that holds only the provider timeout, so clearing all its callbacks
     * cancels that timeout.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    LocationListener listener;
    /**
     * True while a request is in flight; emit and error clear it so at most one outcome is
     * delivered per request.
     */
    boolean active;
    // Bumped on every cancel so callbacks from an older request are ignored.
    int generation;
    /**
     * One of "auto", "device" or "internet"; in auto mode device failures fall through to the
     * internet lookup instead of reporting an error.
     */
    String mode = "auto";

    Geo(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Clears pending timeouts and live updates and invalidates every callback already captured
     * with the old generation.
     */
    void cancel() {
        generation++;
        active = false;
        handler.removeCallbacksAndMessages(null);
        stop();
    }

    /**
     * Safe to call repeatedly: removeUpdates failures are swallowed and the listener is nulled
     * either way.
     */
    void stop() {
        if (listener != null) {
            try {
                ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            } catch (Exception ignored) { }
        }
        listener = null;
    }

    /**
     * Runs on the UI thread so the shared fields are only touched there; any earlier request is
     * cancelled first.
     */
    void locate(String requested) {
        activity.runOnUiThread(() -> {
            cancel();
            // Unknown or null modes are treated as auto.
            mode = Arrays.asList("auto", "device", "internet").contains(requested)
                    ? requested : "auto";
            active = true;
            if ("internet".equals(mode)) {
                internet(generation);
                return;
            }
            // Without coarse permission the flow pauses here and resumes in permission once the
            // prompt is answered.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 62);
                return;
            }
            // Device mode also needs fine permission, because GPS is only consulted when fine
            // access is granted.
            if ("device".equals(mode)
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 62);
                return;
            }
            device(generation);
        });
    }

    /**
     * The results array is not read; the current grant state is re-checked instead. Coarse access
     * alone is enough to try providers, and a denial in auto mode falls back to the internet
     * lookup.
     */
    void permission(int[] results) {
        // Ignores prompt answers that arrive after the request was cancelled or already finished.
        if (!active) return;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            device(generation);
        } else if ("auto".equals(mode)) {
            internet(generation);
        } else {
            error(generation, "لم يُمنح إذن الموقع. يمكنك استخدام الإنترنت أو اختيار المدينة يدويًا.");
        }
    }

    /**
     * Captures the generation at call time so that stale listeners and timeouts can detect they
     * were superseded.
     */
    void device(int myGeneration) {
        try {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            ArrayList<String> providers = new ArrayList<>();
            // GPS is added before the network provider, so it is tried first, but only when fine
            // access is granted and GPS is switched on.
            if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
            Location freshest = null;
            for (String provider : providers) {
                Location value = manager.getLastKnownLocation(provider);
                // Cached fixes are skipped when older than 30 minutes, missing an accuracy, or
                // accurate only to 50 km or worse.
                if (value == null || System.currentTimeMillis() - value.getTime() >= 30 * 60_000L
                        || !value.hasAccuracy() || value.getAccuracy() >= 50_000F) continue;
                // Keeps the smallest accuracy radius, e.g. a GPS fix at 20 m beats a network fix
                // at 1500 m even if the network one is newer.
                if (freshest == null || value.getAccuracy() < freshest.getAccuracy()) {
                    freshest = value;
                }
            }
            if (freshest != null) {
                resolve(freshest, myGeneration);
                return;
            }
            // No enabled provider means no live fix can arrive, so the request fails over
            // immediately instead of waiting out the timeout.
            if (providers.isEmpty()) {
                fallback(myGeneration);
                return;
            }
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location value) {
                    // The first live fix from any provider wins; stop unregisters the listener
                    // from all providers and the timeout is cleared.
                    if (myGeneration != generation || !active) return;
                    stop();
                    handler.removeCallbacksAndMessages(null);
                    resolve(value, myGeneration);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) { }

                @Override
                public void onProviderEnabled(String provider) { }

                @Override
                public void onProviderDisabled(String provider) { }
            };
            for (String provider : providers) {
                try {
                    // A provider that throws a SecurityException is skipped while the others stay
                    // registered.
                    manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                } catch (SecurityException ignored) { }
            }
            // If no live fix arrives in time (10 s in auto mode, 22 s otherwise), updates are
            // stopped and the fallback decides what happens next.
            handler.postDelayed(() -> {
                if (myGeneration == generation && active) {
                    stop();
                    fallback(myGeneration);
                }
            }, "auto".equals(mode) ? 10_000L : 22_000L);
        } catch (Exception e) {
            fallback(myGeneration);
        }
    }

    /**
     * Auto mode turns a device failure into an internet lookup; other modes report an error.
     */
    void fallback(int myGeneration) {
        if (myGeneration != generation || !active) return;
        if ("auto".equals(mode)) {
            internet(myGeneration);
        } else {
            error(myGeneration, "لم يصل موقع حديث من GPS أو الشبكة. جرّب تحديد المدينة عبر الإنترنت أو البحث اليدوي.");
        }
    }

    void internet(int myGeneration) {
        // Stops any provider listener and timeout so a late device fix cannot race the web lookup.
        stop();
        handler.removeCallbacksAndMessages(null);
        activity.io.execute(() -> {
            try {
                emit(myGeneration, parseIp(ipResponse()));
            } catch (Exception e) {
                error(myGeneration, "تعذر اقتراح المدينة من الإنترنت. تحقق من الاتصال أو اختر المدينة يدويًا.");
            }
        });
    }

    /**
     * Converts the flattened response from ipResponse into the same result shape resolve builds.
     * It rejects non-finite or out-of-range coordinates, an empty city or one over 150 characters,
     * and, through ZoneId.of throwing, an empty or unknown time zone.
     */
    static JSONObject parseIp(JSONObject raw) throws Exception {
        if (raw.optBoolean("error")) throw new IOException();
        double latitude = raw.getDouble("latitude");
        double longitude = raw.getDouble("longitude");
        String city = raw.optString("city");
        String zone = raw.optString("timezone");
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180
                || city.isEmpty() || city.length() > 150) {
            throw new IOException();
        }
        ZoneId.of(zone);
        return new JSONObject()
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("name", city)
                .put("country", raw.optString("country_name"))
                .put("region", raw.optString("region"))
                .put("timeZone", zone)
                .put("timeZoneSource", "internet")
                .put("source", "internet");
    }

    /**
     * Fetches the IP-geolocation response and rewrites it for parseIp: the nested timezone object
     * is replaced by its id string and country is copied to country_name.
     */
    static JSONObject ipResponse() throws Exception {
        URL url = new URL("https://ipwho.is/?fields=success,city,region,country,latitude,longitude,timezone.id");
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Redirects are not followed, so any redirect status fails the 200 check below.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "ThemeSmart/5.3");
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // The size check runs after each write, so at most one extra 2048-byte chunk
                    // past the 50,000-byte cap is read before the body is rejected.
                    if (out.size() > 50_000) throw new IOException();
                }
                JSONObject raw = new JSONObject(out.toString("UTF-8"));
                if (!raw.optBoolean("success", false)) throw new IOException("service");
                JSONObject timezone = raw.getJSONObject("timezone");
                raw.put("timezone", timezone.getString("id"));
                raw.put("country_name", raw.optString("country"));
                return raw;
            }
        } finally {
            // Runs whether the read succeeds or throws.
            c.disconnect();
        }
    }

    /**
     * Clears the listener and timeout before background work, so this fix is the only one
     * processed for the request.
     */
    void resolve(Location value, int myGeneration) {
        stop();
        handler.removeCallbacksAndMessages(null);
        activity.io.execute(() -> {
            try {
                // Starts from the device's default time zone, tagged "device", which stays in
                // place if the later zone lookup fails.
                JSONObject result = new JSONObject()
                        .put("latitude", value.getLatitude())
                        .put("longitude", value.getLongitude())
                        .put("timeZone", TimeZone.getDefault().getID())
                        .put("timeZoneSource", "device")
                        .put("source", LocationManager.GPS_PROVIDER.equals(value.getProvider())
                                ? "gps" : "network");
                String city = "", region = "", country = "";
                if (Geocoder.isPresent()) {
                    try {
                        List<Address> found = new Geocoder(activity, new Locale("ar"))
                                .getFromLocation(value.getLatitude(), value.getLongitude(), 1);
                        if (found != null && !found.isEmpty()) {
                            Address address = found.get(0);
                            // Falls back to the sub-admin area when the locality is missing or
                            // empty; geocoder failures leave the name fields empty instead of
                            // failing the request.
                            city = address.getLocality() != null && !address.getLocality().isEmpty()
                                    ? address.getLocality() : address.getSubAdminArea();
                            region = address.getAdminArea();
                            country = address.getCountryName();
                        }
                    } catch (Exception ignored) { }
                }
                // Null address parts are stored as empty strings, so the keys are always present.
                result.put("name", city != null ? city : "")
                        .put("region", region != null ? region : "")
                        .put("country", country != null ? country : "");
                try {
                    JSONObject raw = Data.get("https://api.open-meteo.com/v1/forecast?latitude="
                            + value.getLatitude() + "&longitude=" + value.getLongitude()
                            + "&current=temperature_2m&timezone=auto&forecast_days=1");
                    String zone = raw.optString("timezone");
                    // The time zone from Data.get's response replaces the device zone only when
                    // ZoneId.of accepts it; any failure here keeps the device zone.
                    ZoneId.of(zone);
                    result.put("timeZone", zone).put("timeZoneSource", "weather");
                } catch (Exception ignored) { }
                emit(myGeneration, result);
            } catch (Exception e) {
                error(myGeneration, "تعذر قراءة اسم المدينة. استخدم البحث اليدوي.");
            }
        });
    }

    /**
     * Posts to the UI thread and delivers only if this request is still current and unfinished,
     * then marks it finished.
     */
    void emit(int myGeneration, JSONObject result) {
        activity.runOnUiThread(() -> {
            if (myGeneration != generation || !active) return;
            active = false;
            activity.emit("locationResult59", result.toString());
        });
    }

    /**
     * Same staleness guard as emit; it also stops any listener, and the message is sent as a
     * quoted JSON string.
     */
    void error(int myGeneration, String message) {
        activity.runOnUiThread(() -> {
            if (myGeneration != generation || !active) return;
            active = false;
            stop();
            activity.emit("locationError59", JSONObject.quote(message));
        });
    }
}
