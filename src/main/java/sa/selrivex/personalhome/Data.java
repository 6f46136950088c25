/*
 * Keeps a cached set of daily prayer times and current weather for one configured place, stored as
 * JSON in the "home" preferences, and drives background work from it. refresh reads the config,
 * builds a Place, fetches through get, converts times with day and at, saves the result and then
 * calls schedule. schedule re-arms the per-prayer alarms and a just-after-midnight alarm, and
 * makes sure the periodic job exists. search stands apart and only returns geocoding matches.
 * Cached data is tied to a place by Place.key, so a change of location discards it.
 */
package sa.selrivex.personalhome;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data {
	static final int JOB = 2098;
	static final String[] KEYS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

	/**
	 * Parses the "config" string. A missing or malformed value yields an empty object, so callers
	 * fall back to their optX defaults instead of failing.
	 */
	static JSONObject config(Context ctx) {
		try {
			return new JSONObject(ctx.getSharedPreferences("home", Context.MODE_PRIVATE).getString("config", "{}"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	static Place place(Context ctx) {
		return new Place(config(ctx));
	}

	/**
	 * Only HTTPS URLs on the three listed hosts are fetched; anything else throws before a
	 * connection is opened. Redirects are not followed, so a 3xx response fails the 200 check just
	 * like an error status.
	 */
	static JSONObject get(String value) throws Exception {
		URL url = new URL(value);
		List<String> hosts = Arrays.asList("api.aladhan.com", "api.open-meteo.com", "geocoding-api.open-meteo.com");
		if (!"https".equals(url.getProtocol()) || !hosts.contains(url.getHost())) {
			throw new IOException("host");
		}
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setConnectTimeout(12000);
		con.setReadTimeout(12000);
		con.setRequestProperty("User-Agent", "PersonalHome/1.3");
		con.setInstanceFollowRedirects(false);
		try {
			if (con.getResponseCode() != 200) {
				throw new IOException("http");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			try (InputStream in = con.getInputStream()) {
				for (int length = in.read(buffer); length > 0; length = in.read(buffer)) {
					out.write(buffer, 0, length);
					// The cap is tested after each chunk, so the body can pass 2,000,000 bytes by
					// up to one buffer before this throws.
					if (out.size() > 2000000) {
						throw new IOException("limit");
					}
				}
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Formats in the place's zone, not the device's, so today and tomorrow are the place's
	 * calendar dates.
	 */
	static String day(long time, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		format.setTimeZone(zone);
		return format.format(new Date(time));
	}

	/**
	 * Only the first five characters of the clock are used, so "05:12 (+03)" parses as 05:12.
	 * Strict parsing rejects values like "25:00", and a clock shorter than five characters throws.
	 */
	static long at(String date, String clock, TimeZone zone) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
		format.setLenient(false);
		format.setTimeZone(zone);
		return format.parse(date + " " + clock.substring(0, 5)).getTime();
	}

	/**
	 * Returns the data.timings object for the date of time as seen in the place's zone. A missing
	 * key in the response throws.
	 */
	static JSONObject timings(long time, Place place) throws Exception {
		return get("https://api.aladhan.com/v1/timings/" + day(time, place.tz()) + "?latitude=" + place.lat + "&longitude=" + place.lon + "&method=" + place.method + "&timezonestring=" + URLEncoder.encode(place.zone, "UTF-8")).getJSONObject("data").getJSONObject("timings");
	}

	/**
	 * Maps each of the five KEYS to epoch milliseconds on the given date. One missing or malformed
	 * time throws, and no partial result is returned.
	 */
	static JSONObject epochs(String date, JSONObject prayers, Place place) throws Exception {
		JSONObject result = new JSONObject();
		for (String key : KEYS) {
			result.put(key, at(date, prayers.getString(key), place.tz()));
		}
		return result;
	}

	/**
	 * True only when the stored data was built for the place that is configured now.
	 */
	static boolean matches(Context ctx, JSONObject data) {
		return place(ctx).key().equals(data.optString("placeKey"));
	}

	/**
	 * Synchronized on the class, as is schedule, so concurrent refreshes don't interleave their
	 * writes to "data"; the nested schedule call re-enters the same lock.
	 */
	static synchronized JSONObject refresh(Context ctx) throws Exception {
		return refresh(ctx, false);
	}

	/**
	 * Returns an empty object without any network call when the location is deferred or
	 * incomplete. Prayer times are refetched when forced or when the cached day or tomorrowDay no
	 * longer matches the place's dates. Weather is refetched when forced, when it is absent, or
	 * when it is older than the update interval.
	 */
	static synchronized JSONObject refresh(Context ctx, boolean force) throws Exception {
		SharedPreferences pref = ctx.getSharedPreferences("home", Context.MODE_PRIVATE);
		JSONObject config = config(ctx);
		if (config.optBoolean("locationDeferred52", false) || !config.has("latitude") || !config.has("longitude")) {
			return new JSONObject();
		}
		Place place = place(ctx);
		JSONObject data = new JSONObject(pref.getString("data", "{}"));
		// Data stored under another key is dropped wholesale, so no field from the old place
		// survives.
		if (!place.key().equals(data.optString("placeKey"))) {
			data = new JSONObject();
		}
		long now = System.currentTimeMillis();
		String today = day(now, place.tz());
		// Tomorrow is now plus 24 hours, formatted in the place's zone.
		String tomorrow = day(now + 86400000L, place.tz());
		boolean changed = false;
		// Tomorrow's timings are only fetched when today's succeeded.
		prayerFetch:
		if (force || !today.equals(data.optString("day")) || !tomorrow.equals(data.optString("tomorrowDay"))) {
			try {
				JSONObject prayers = timings(now, place);
				data.put("prayers", prayers);
				data.put("day", today);
				data.put("epochsToday", epochs(today, prayers, place));
				data.put("prayerAt", now);
			} catch (Exception e) {
				break prayerFetch;
			}
			try {
				JSONObject prayers = timings(now + 86400000L, place);
				data.put("tomorrow", prayers);
				data.put("tomorrowDay", tomorrow);
				data.put("epochsTomorrow", epochs(tomorrow, prayers, place));
			} catch (Exception ignored) {
			}
			changed = true;
		}
		// The interval comes from updateMinutes. For example, a requested 30 becomes 60 in lite
		// mode, so weather older than 3,600,000 ms is refetched.
		int minutes = DisplayPerformance.updateMinutes(ctx, config(ctx).optInt("refreshMinutes", 30));
		boolean updated = true;
		if (force || !data.has("weather") || now - data.optLong("weatherAt") > minutes * 60000L) {
			try {
				String weather = "https://api.open-meteo.com/v1/forecast?latitude=" + place.lat + "&longitude=" + place.lon + "&current=temperature_2m,weather_code,wind_speed_10m,wind_direction_10m&daily=temperature_2m_max,temperature_2m_min&timezone=" + URLEncoder.encode(place.zone, "UTF-8") + "&forecast_days=1";
				data.put("weather", get(weather));
				data.put("weatherAt", now);
			} catch (Exception e) {
				// A failed weather fetch still counts as an update if prayer times were refreshed
				// in this call.
				updated = changed;
			}
		} else {
			updated = changed;
		}
		// The Place was captured before the slow network calls. If the config now has a different
		// key, the fetched data belongs to the old place and is not saved.
		if (!place.key().equals(place(ctx).key())) {
			throw new IOException("city changed");
		}
		// Fails only when nothing new was fetched and there is no cached prayer or weather data.
		// Otherwise the stale cache is saved again with a new checkedAt.
		if (!updated && !data.has("prayers") && !data.has("weather")) {
			throw new IOException("offline");
		}
		data.put("placeKey", place.key());
		data.put("cityName", place.name);
		data.put("timeZone", place.zone);
		data.put("checkedAt", now);
		pref.edit().putString("data", data.toString()).apply();
		schedule(ctx);
		return data;
	}

	/**
	 * A query outside 2 to 80 characters after trimming returns an empty array without a request.
	 * A result lacking latitude or longitude throws and aborts the whole search, and a missing
	 * timezone defaults to Asia/Riyadh.
	 */
	static JSONArray search(String value) throws Exception {
		String query = value.trim();
		if (query.length() < 2 || query.length() > 80) {
			return new JSONArray();
		}
		String encoded = URLEncoder.encode(query, "UTF-8");
		JSONArray input = get("https://geocoding-api.open-meteo.com/v1/search?name=" + encoded + "&count=20&language=ar&format=json").optJSONArray("results");
		JSONArray output = new JSONArray();
		if (input == null) {
			return output;
		}
		for (int index = 0; index < input.length(); index++) {
			JSONObject item = input.getJSONObject(index);
			JSONObject city = new JSONObject();
			city.put("name", item.optString("name"));
			city.put("country", item.optString("country"));
			city.put("region", item.optString("admin1"));
			city.put("latitude", item.getDouble("latitude"));
			city.put("longitude", item.getDouble("longitude"));
			city.put("timeZone", item.optString("timezone", "Asia/Riyadh"));
			city.put("countryCode", item.optString("country_code"));
			output.put(city);
		}
		return output;
	}

	/**
	 * The id is both the request code and the "code" extra. With FLAG_UPDATE_CURRENT, the same id
	 * resolves to the same PendingIntent, which is what lets schedule cancel alarms it armed
	 * earlier.
	 */
	static PendingIntent alarm(Context ctx, int id) {
		return PendingIntent.getBroadcast(ctx, id, new Intent(ctx, PrayerReceiver.class).putExtra("code", id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Schedules the periodic, persisted, network-requiring job only when none is pending or its
	 * interval differs from the current updateMinutes value, so repeated calls don't restart the
	 * period. Errors are swallowed.
	 */
	static void ensureJob(Context ctx) {
		try {
			int minutes = DisplayPerformance.updateMinutes(ctx, config(ctx).optInt("refreshMinutes", 30));
			JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			JobInfo current = scheduler.getPendingJob(JOB);
			if (current == null || current.getIntervalMillis() != minutes * 60000L) {
				scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, UpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(minutes * 60000L).build());
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Alarm ids 0 to 4 are today's five prayers, 5 to 9 are tomorrow's, and 10 is the daily
	 * wake-up. All eleven are cancelled first, so disabled prayers or a switched-off adhan leave
	 * no alarm behind.
	 */
	synchronized static void schedule(Context ctx) {
		ensureJob(ctx);
		try {
			JSONObject config = config(ctx);
			AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			for (int index = 0; index < 11; index++) {
				manager.cancel(alarm(ctx, index));
			}
			if (!config.optBoolean("adhan", false)) {
				return;
			}
			Place place = place(ctx);
			JSONObject data = new JSONObject(ctx.getSharedPreferences("home", Context.MODE_PRIVATE).getString("data", "{}"));
			if (!matches(ctx, data)) {
				return;
			}
			for (int day = 0; day < 2; day++) {
				JSONObject prayers = data.optJSONObject(day == 0 ? "prayers" : "tomorrow");
				String date = data.optString(day == 0 ? "day" : "tomorrowDay");
				if (prayers == null) {
					continue;
				}
				for (int index = 0; index < KEYS.length; index++) {
					// Each prayer is on unless its "adhan"+index flag is explicitly false.
					if (!config.optBoolean("adhan" + index, true)) {
						continue;
					}
					long time = at(date, prayers.getString(KEYS[index]), place.tz());
					// Past times are skipped, so a call after Isha arms only tomorrow's alarms.
					if (time <= System.currentTimeMillis()) {
						continue;
					}
					manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarm(ctx, day * KEYS.length + index));
				}
			}
			// The next 00:05 in the place's zone; for example, a call at 21:30 on day D yields
			// 00:05 on D+1.
			Calendar next = Calendar.getInstance(place.tz());
			next.set(Calendar.HOUR_OF_DAY, 0);
			next.set(Calendar.MINUTE, 5);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			next.add(Calendar.DAY_OF_YEAR, 1);
			manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), alarm(ctx, 10));
		} catch (Exception ignored) {
		}
	}

	/**
	 * A validated snapshot of the location config. Non-finite or out-of-range coordinates become
	 * 0, an unknown zone id becomes UTC, and a method outside 0 to 23 becomes 4.
	 */
	static class Place {
		String name;
		double lat;
		double lon;
		String zone;
		int method;

		Place(JSONObject config) {
			name = config.optString("cityName", "");
			lat = config.optDouble("latitude", 0);
			lon = config.optDouble("longitude", 0);
			if (!Double.isFinite(lat) || Math.abs(lat) > 90) {
				lat = 0;
			}
			if (!Double.isFinite(lon) || Math.abs(lon) > 180) {
				lon = 0;
			}
			zone = config.optString("timeZone", "UTC");
			try {
				ZoneId.of(zone);
			} catch (Exception e) {
				zone = "UTC";
			}
			method = config.optInt("prayerMethod", 4);
			if (method < 0 || method > 23) {
				method = 4;
			}
		}

		/**
		 * The identity for cached data, for example "21.5,39.2,Asia/Riyadh,4". The name is left
		 * out, so renaming a city keeps the cache.
		 */
		String key() {
			return lat + "," + lon + "," + zone + "," + method;
		}

		TimeZone tz() {
			return TimeZone.getTimeZone(zone);
		}
	}
}
