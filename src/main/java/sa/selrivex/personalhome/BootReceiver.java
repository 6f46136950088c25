/*
 * Reschedules via Data.schedule for every broadcast it receives, and after boot brings this app's
 * home activity to the front when the checks below allow it.
 */
package sa.selrivex.personalhome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Data.schedule(context);
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      var config = Data.config(context);
      if (!config.optBoolean("homeAtBoot48", true)) return;
      try {
        var check =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        var active =
            context
                .getPackageManager()
                .resolveActivity(check, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        // resolveActivity with MATCH_DEFAULT_ONLY returns the chosen default home, or the system
        // chooser when none is set, so the launch goes ahead only when this package is the
        // default.
        if (active == null
            || active.activityInfo == null
            || !context.getPackageName().equals(active.activityInfo.packageName)) return;
        // Setup must have been completed first; until then boot opens nothing.
        if (!context
            .getSharedPreferences("home", Context.MODE_PRIVATE)
            .getBoolean("setupComplete", false)) return;
        var openHome =
            check
                .setClass(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(openHome);
      } catch (Exception error) {
        context
            .getSharedPreferences("home", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("bootHomeRestricted48", true)
            .apply();
      }
    }
  }
}
