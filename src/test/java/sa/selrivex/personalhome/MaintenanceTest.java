/*
 * The rules updates and backups rest on: which releases are accepted, what a backup leaves out,
 * which files import, and how often an update check runs.
 */
package sa.selrivex.personalhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    static JSONObject root(String latest, Object... release) throws Exception {
        JSONObject item = Harness.with("{\"version\":\"5.4\",\"versionCode\":54,\"url\":\"downloads/x3_TV-5.4.apk\",\"sha256\":\"" + "ab".repeat(32) + "\",\"bytes\":5000}", release);
        return new JSONObject().put("latest", latest).put("releases", new JSONArray().put(item));
    }

    @Test
    public void releasesAreCheckedBeforeTheyAreOffered() throws Exception {
        JSONArray changes = new JSONArray().put("").put("x".repeat(500)).put("أصلح");
        for (int i = 0; i < 20; i++) changes.put("c" + i);
        JSONObject offer = Maintenance.parseRelease(root("5.4", "changes", changes), 53);
        assertTrue(offer.getBoolean("available"));
        assertEquals("https://download-host.example/downloads/x3_TV-5.4.apk", offer.getString("url"));
        assertEquals(13, offer.getJSONArray("changes").length());
        assertFalse(Maintenance.parseRelease(root("5.4"), 54).getBoolean("available"));
        assertThrows(Exception.class, () -> Maintenance.parseRelease(root("v5.4"), 53));
        assertThrows(Exception.class, () -> Maintenance.parseRelease(root("5.5"), 53));
        assertThrows(Exception.class, () -> Maintenance.parseRelease(root("5.4", "url", "https://evil/x3_TV-5.4.apk"), 53));
        assertThrows(Exception.class, () -> Maintenance.parseRelease(root("5.4", "sha256", "zz"), 53));
        assertThrows(Exception.class, () -> Maintenance.parseRelease(root("5.4", "bytes", 999), 53));
        assertThrows(Exception.class, () -> Maintenance.parseRelease(root("5.4", "versionCode", 0), 53));
    }

    @Test
    public void backupLeavesSecretsOut() throws Exception {
        JSONObject safe = Maintenance.scrub(new JSONObject("{\"theme\":2,\"apiKey\":1,\"api_key\":1,\"userToken\":1,\"Password\":1,\"nested\":{\"secretWord\":1,\"clubId\":\"929\"}}"));
        assertEquals("{\"theme\":2,\"nested\":{\"clubId\":\"929\"}}", safe.toString());
    }

    @Test
    public void importRefusesOtherFiles() throws Exception {
        MainActivity activity = Harness.start();
        Uri file = Uri.parse("content://documents/other.json");
        for (String text : new String[] {"{\"format\":\"other\",\"schema\":1,\"config\":{}}", "{\"format\":\"theme-smart-settings\",\"schema\":2,\"config\":{}}",
                "{\"format\":\"theme-smart-settings\",\"schema\":1,\"config\":[]}", "not json"}) {
            shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(text.getBytes("UTF-8")));
            activity.maintenance.activityResult(61, Activity.RESULT_OK, new Intent().setData(file));
            Harness.settle(activity);
            assertEquals("ملف الإعدادات غير متوافق أو تالف", ShadowToast.getTextOfLatestToast());
        }
        activity.maintenance.activityResult(61, Activity.RESULT_CANCELED, new Intent().setData(file));
        assertNull(Harness.event("backupCandidate59"));
    }

    @Test
    public void checksAreThrottledUnlessForced() throws Exception {
        MainActivity activity = Harness.start();
        int checks = ShadowLog.getLogsForTag("HomeEvent").size();
        activity.maintenance.checkUpdates(false);
        Harness.settle(activity);
        assertEquals(checks, ShadowLog.getLogsForTag("HomeEvent").size());
        activity.getSharedPreferences("modern59", 0).edit().putBoolean("updateFailed", true).putLong("updateAttempt", System.currentTimeMillis() - 61 * 60_000L).commit();
        activity.maintenance.checkUpdates(false);
        Harness.settle(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(checks + 1, ShadowLog.getLogsForTag("HomeEvent").size());
    }
}
