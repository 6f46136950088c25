/*
 * What the tests and the launcher share: the started activity, its Home bridge, waiting for io and
 * the main looper, and the events that emit logged.
 */
package sa.selrivex.personalhome;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

final class Harness {
    static final String RIYADH = "{\"cityName\":\"الرياض\",\"latitude\":24.6877,\"longitude\":46.7219,\"timeZone\":\"Asia/Riyadh\"}";

    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    static MainActivity.Bridge home(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Home");
    }

    /** Waits until io has no work left and the main looper has run what is due. */
    static void settle(MainActivity activity) throws Exception {
        ThreadPoolExecutor io = (ThreadPoolExecutor) activity.io;
        do {
            while (io.getActiveCount() > 0 || !io.getQueue().isEmpty()) Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (io.getActiveCount() > 0 || !io.getQueue().isEmpty());
    }

    /** The payload of the last event of that name, or null when none was sent. */
    static String event(String name) {
        String payload = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HomeEvent"))
            if (item.msg.startsWith(name + " ")) payload = item.msg.substring(name.length() + 1);
        return payload;
    }

    static void config(Context context, String json) {
        context.getSharedPreferences("home", 0).edit().putString("config", json).commit();
    }

    static JSONObject with(String json, Object... pairs) throws Exception {
        JSONObject object = new JSONObject(json);
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }
}
