/*
 * Turns a launchable activity's icon into a 192×192 PNG data URL and keeps recent results in one
 * shared, size-bounded cache. icon builds a cache key and returns a hit from cached. On a miss it
 * picks the best drawable, renders and encodes it, then stores the result through keep. All cache
 * state is guarded by the class lock, and clear empties the cache and increments revision.
 */
package sa.selrivex.personalhome;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;

final class AppArtwork {
  /**
   * Access-ordered, so iteration starts at the least recently read or written entry, which keep
   * evicts first; get inside cached counts as an access and refreshes an entry's position.
   */
  static final LinkedHashMap<String, String> cache =
      new LinkedHashMap<>(32, 0.75f, true);
  /**
   * Sum of the lengths of all cached strings, kept in step with cache by keep and clear.
   */
  static int cacheChars;
  static volatile long revision;

  static synchronized void clear() {
    cache.clear();
    cacheChars = 0;
    revision++;
  }

  static synchronized String cached(String key) {
    return cache.get(key);
  }

  static synchronized void keep(String key, String value) {
    // Removing first subtracts the old value's length and reinserts the key at the youngest end,
    // so replacing a key never double-counts.
    String previous = cache.remove(key);
    if (previous != null) cacheChars -= previous.length();
    cache.put(key, value);
    cacheChars += value.length();
    // Evicts the oldest entries until at most 40 remain and their total is at most 1,500,000
    // chars; a single value longer than that limit evicts everything, itself included.
    while (cache.size() > 40 || cacheChars > 1_500_000) {
      var entry = cache.entrySet().iterator();
      if (!entry.hasNext()) break;
      var removed = entry.next();
      cacheChars -= removed.getValue().length();
      entry.remove();
    }
  }

  static String icon(PackageManager pm, ResolveInfo info) throws Exception {
    // Including the last update time and both icon ids means an app update or icon change produces
    // a new key; getPackageInfo throws for a missing package, and that exception reaches the
    // caller.
    String key =
        info.activityInfo.packageName
            + ':'
            + info.activityInfo.name
            + ':'
            + pm.getPackageInfo(info.activityInfo.packageName, 0).lastUpdateTime
            + ':'
            + info.activityInfo.icon
            + ':'
            + info.activityInfo.applicationInfo.icon;
    String cachedValue = cached(key);
    if (cachedValue != null) return cachedValue;
    var resources = pm.getResourcesForApplication(info.activityInfo.applicationInfo);
    int[] iconIds = {info.activityInfo.icon, info.activityInfo.applicationInfo.icon};
    Drawable best = null;
    double bestScore = -1;
    // Index 0 is the activity icon and index 1 the application icon; zero ids are skipped, and a
    // candidate that fails to load is ignored.
    for (int id = 0; id < iconIds.length; id++) {
      if (iconIds[id] == 0) continue;
      try {
        Drawable candidate = resources.getDrawableForDensity(iconIds[id], DisplayMetrics.DENSITY_XXHIGH, null);
        int width = candidate.getIntrinsicWidth();
        int height = candidate.getIntrinsicHeight();
        if (width <= 0 || height <= 0) continue;
        // Larger, squarer icons score higher; the activity icon gets a small bonus.
        double score =
            (double) (Math.min(192, Math.min(width, height)) * Math.min(width, height))
                    / Math.max(width, height)
                + (id == 0 ? 12 : 0);
        // Example: a 192×192 activity icon scores 192·192/192 + 12 = 204, a 512×512 application
        // icon is capped to 192·512/512 = 192, and a 300×100 icon scores 100·100/300 ≈ 33; ties
        // keep the earlier candidate because the test is strict.
        if (score > bestScore) {
          bestScore = score;
          best = candidate;
        }
      } catch (Exception ignored) {
      }
    }
    // The banner comes first only when neither id is set; otherwise the resolver's own icon and
    // then the banner are fallbacks, and an empty string is returned without being cached.
    if (best == null && iconIds[0] == 0 && iconIds[1] == 0) {
      best = info.activityInfo.loadBanner(pm);
    }
    if (best == null) best = info.loadIcon(pm);
    if (best == null) best = info.activityInfo.loadBanner(pm);
    if (best == null) return "";
    int srcWidth = Math.max(1, best.getIntrinsicWidth());
    int srcHeight = Math.max(1, best.getIntrinsicHeight());
    // Fits the drawable inside 192×192 with its aspect kept, then centres it: a 96×48 source
    // scales by min(2, 4) = 2 to 192×96 and is drawn at left 0, top 48.
    float scale = Math.min(192f / srcWidth, 192f / srcHeight);
    int width = Math.max(1, Math.round(srcWidth * scale));
    int height = Math.max(1, Math.round(srcHeight * scale));
    var bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
    int left = (192 - width) / 2;
    int top = (192 - height) / 2;
    best.setBounds(left, top, left + width, top + height);
    best.draw(new Canvas(bitmap));
    var output = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    bitmap.recycle();
    String value =
        "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    // cached and keep lock separately, so two threads may render the same key; keep's
    // remove-then-put turns the second store into a plain replacement.
    keep(key, value);
    return value;
  }
}
