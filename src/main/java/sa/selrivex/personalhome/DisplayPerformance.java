/*
 * Picks a performance tier for the device and uses it to bound how often Data refreshes. A tier
 * set in config as lite, balanced or high wins. Any other value, including the default auto, falls
 * back to a tier chosen from total memory, the low-RAM flag and the real screen size. info reports
 * the same readings as a JSON string.
 */
package sa.selrivex.personalhome;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import org.json.JSONObject;

public class DisplayPerformance {
	/**
	 * Lite for low-RAM devices or up to 2304 MB. High needs at least 6144 MB and a longer screen
	 * side of 2560 px or more. Everything else is balanced.
	 */
	static String automatic(Context ctx) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		manager.getMemoryInfo(memory);
		long ramMb = memory.totalMem / 1048576L;
		Point size = new Point();
		((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
		if (manager.isLowRamDevice() || ramMb <= 2304) {
			return "lite";
		}
		if (ramMb >= 6144 && Math.max(size.x, size.y) >= 2560) {
			return "high";
		}
		return "balanced";
	}

	static String mode(Context ctx) {
		String configured = Data.config(ctx).optString("performanceMode", "auto");
		if (configured.equals("lite") || configured.equals("balanced") || configured.equals("high")) {
			return configured;
		}
		return automatic(ctx);
	}

	/**
	 * Clamps to 15..120, then raises to the tier minimum. For example, 10 becomes 30 (or 60 in
	 * lite), and 200 becomes 120.
	 */
	static int updateMinutes(Context ctx, int requested) {
		int minimum = mode(ctx).equals("lite") ? 60 : 30;
		return Math.max(minimum, Math.max(15, Math.min(120, requested)));
	}

	/**
	 * On any failure it returns the fields filled so far, possibly just {}.
	 */
	static String info(Context ctx) {
		JSONObject output = new JSONObject();
		try {
			ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
			manager.getMemoryInfo(memory);
			Point size = new Point();
			((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
			output.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			output.put("width", size.x);
			output.put("height", size.y);
			output.put("memoryMB", memory.totalMem / 1048576L);
			output.put("lowRam", manager.isLowRamDevice());
			output.put("autoMode", automatic(ctx));
		} catch (Exception ignored) {
		}
		return output.toString();
	}
}
