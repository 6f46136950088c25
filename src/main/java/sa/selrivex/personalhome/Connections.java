/*
 * Builds a JSON summary of the device's name, its Bluetooth support and the screen-sharing apps
 * installed on it, and launches one of those apps on request. info collects these entries, and
 * openReceiver calls info again on every call. As a result, only a package that info currently
 * lists can be opened.
 */
package sa.selrivex.personalhome;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Connections {
  static final String CAST = "com.google.android.apps.mediashell";

  static JSONObject info(Context context) {
    var result = new JSONObject();
    var receivers = new JSONArray();
    var added = new HashSet<String>();
    var pm = context.getPackageManager();
    try {
      // A missing or blank device_name setting falls back to manufacturer and model.
      String configured =
          Settings.Global.getString(context.getContentResolver(), "device_name");
      result.put(
          "device",
          configured == null || configured.trim().isEmpty()
              ? Build.MANUFACTURER + " " + Build.MODEL
              : configured);
      result.put(
          "bluetooth",
          pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
              || pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
      try {
        // When the CAST package is installed and enabled it becomes the first receiver and sets
        // googleCast; when it is absent the key is missing rather than false.
        var cast = pm.getApplicationInfo(CAST, 0);
        if (cast.enabled) {
          result.put("googleCast", true);
          var item = new JSONObject();
          item.put("pkg", CAST);
          item.put("name", "Google Cast");
          item.put("settings", true);
          receivers.put(item);
          added.add(CAST);
        }
      } catch (Exception ignored) {
      }
      // Both TV and regular launcher activities are scanned; added stops a package from being
      // listed twice when it appears in both categories or has several activities.
      for (String category :
          new String[] {
            Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER
          }) {
        var intent =
            new Intent(Intent.ACTION_MAIN).addCategory(category);
        for (var app : pm.queryIntentActivities(intent, 0)) {
          String pkg = app.activityInfo.packageName;
          String name = app.loadLabel(pm).toString();
          String key = name.toLowerCase(Locale.ROOT);
          if (pkg.equals(context.getPackageName()) || added.contains(pkg)) continue;
          if (!app.activityInfo.enabled || !app.activityInfo.applicationInfo.enabled) continue;
          // Keeps only apps whose lower-cased label contains one of these mirroring phrases,
          // English or Arabic.
          if (!key.contains("miracast")
              && !key.contains("airscreen")
              && !key.contains("airplay")
              && !key.contains("screen mirroring")
              && !key.contains("عرض الشاشة")
              && !key.contains("مشاركة الشاشة")) continue;
          var item = new JSONObject();
          item.put("pkg", pkg);
          item.put("name", name);
          item.put("settings", false);
          receivers.put(item);
          added.add(pkg);
          // This break ends only the scan of the current category.
          if (receivers.length() >= 8) break;
        }
      }
    } catch (Exception ignored) {
    }
    // receivers is attached in its own try, so a partial list is still returned when the scan
    // above threw.
    try {
      result.put("receivers", receivers);
    } catch (Exception ignored) {
    }
    return result;
  }

  static boolean openReceiver(Context context, String pkg) {
    try {
      var approved = info(context).optJSONArray("receivers");
      boolean found = false;
      // pkg must match a listed entry; a null pkg throws, and the catch returns false.
      for (int i = 0; i < approved.length(); i++) {
        if (pkg.equals(approved.getJSONObject(i).optString("pkg"))) {
          found = true;
        }
      }
      if (!found) return false;
      var pm = context.getPackageManager();
      var intent = pm.getLeanbackLaunchIntentForPackage(pkg);
      if (intent == null) intent = pm.getLaunchIntentForPackage(pkg);
      // The CAST package, or any package with no launch intent, opens its app details settings
      // page instead.
      if (CAST.equals(pkg) || intent == null) {
        intent =
            new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg));
      }
      // A failure to start the activity returns false instead of propagating.
      context.startActivity(intent);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
