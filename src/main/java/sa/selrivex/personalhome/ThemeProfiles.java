/*
 * Works out which theme and which display elements apply from the stored settings object.
 * effective copies the settings and overlays visibility flags. When the active workspace has a
 * visible profile, the flags come wholesale from that profile. Otherwise they come from theme
 * defaults, per-theme overrides and the deferred-location switch, with activeTheme supplying the
 * theme number, including rotation.
 */
package sa.selrivex.personalhome;

import org.json.JSONObject;

final class ThemeProfiles {
    static JSONObject effective(JSONObject s) {
        try {
            JSONObject workspace = s.optJSONObject("workspaces64");
            JSONObject current = workspace == null ? null : workspace.optJSONObject(s.optString("activeWorkspace64"));
            JSONObject profile = current == null ? null : current.optJSONObject("visible");
            if (profile != null) {
                // The round trip through a string makes a copy, so the caller's object is left
                // unchanged. When a profile is present, all the theme rules below are skipped.
                JSONObject out = new JSONObject(s.toString());
                for (String key : new String[]{ "clock", "dates", "weather", "prayers", "nextPrayer", "prayerStrip", "spirit", "appsVisible", "quick", "stocksEnabled", "matchesEnabled" })
                    if (profile.has(key)) out.put(key, profile.optBoolean(key));
                return out;
            }
            JSONObject out = new JSONObject(s.toString());
            int theme = activeTheme(s);
            // Themes 15 and up start with only the clock and the apps shown: every listed key is
            // written false except those two.
            if (theme >= 15) for (String key : new String[]{ "clock", "dates", "weather", "nextPrayer", "prayerStrip", "spirit", "appsVisible", "stocksEnabled", "matchesEnabled" })
                out.put(key, key.equals("clock") || key.equals("appsVisible"));
            JSONObject full = s.optJSONObject("themeElements52");
            JSONObject override = full == null ? null : full.optJSONObject(Integer.toString(theme));
            if (override != null) for (String key : new String[]{ "clock", "dates", "weather", "nextPrayer", "prayerStrip", "spirit", "appsVisible", "stocksEnabled", "matchesEnabled" })
                if (override.has(key)) out.put(key, override.optBoolean(key));
            // Applied last, so a deferred location hides weather and prayer elements even when an
            // override turns them on.
            if (s.optBoolean("locationDeferred52", false)) for (String key : new String[]{ "weather", "nextPrayer", "prayerStrip" }) out.put(key, false);
            return out;
        } catch (Exception error) { return s; }
    }

    // Resolves the active theme, advancing it daily or weekly from autoBase when rotation is on.
    static int activeTheme(JSONObject s) {
        int theme = s.optInt("theme", 0);
        int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
        int index = -1;
        for (int i = 0; i < order.length; i++) if (order[i] == theme) index = i;
        if (index < 0) theme = order[0];
        String rotation = s.optString("rotation", "off");
        if (!rotation.equals("off")) {
            int base = s.optInt("autoBase", theme), baseIndex = 0;
            for (int i = 0; i < order.length; i++) if (order[i] == base) baseIndex = i;
            // Any rotation other than off or daily counts in weeks.
            long day = System.currentTimeMillis() / (rotation.equals("daily") ? 86_400_000L : 604_800_000L);
            long epoch = s.optLong("autoEpoch", day);
            // An autoEpoch of 0 behaves like a missing one and gives an offset of 0.
            long offset = day - (epoch == 0 ? day : epoch);
            // Example: daily rotation with the base at index 3 and the epoch 10 days ago gives
            // index 13. An offset of -5 from index 2 gives (-3 % 18 + 18) % 18 = 15.
            theme = order[(int) (((baseIndex + offset) % order.length + order.length) % order.length)];
        }
        return theme;
    }
}
