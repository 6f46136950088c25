/*
 * Handles alarm broadcasts. Code 10, also the default, starts RefreshService. Any other code plays
 * the adhan for prayer code%5 through AudioService, unless config turns it off or the screen is
 * off while sleepAdhan is "awake". A wakeTest broadcast skips these checks and starts a preview.
 */
package sa.selrivex.personalhome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

public class PrayerReceiver extends BroadcastReceiver{
  /**
   * Example: code 7 checks the adhan2 switch, which counts as on when it is absent.
   */
  @Override public void onReceive(Context c,Intent i){int code=i.getIntExtra("code",10);if(code==10){c.startForegroundService(new Intent(c,RefreshService.class));return;}try{JSONObject o=Data.config(c);boolean test=i.getBooleanExtra("wakeTest",false);if(!test&&(!o.optBoolean("adhan",false)||!o.optBoolean("adhan"+(code%5),true)))return;PowerManager pm=(PowerManager)c.getSystemService(Context.POWER_SERVICE);if(!test&&!pm.isInteractive()&&o.optString("sleepAdhan","awake").equals("awake"))return;Intent s=new Intent(c,AudioService.class).putExtra("prayer",test?-1:code%5);if(test)s.putExtra("wakeTest",true).putExtra("preview",true);c.startForegroundService(s);}catch(Exception e){Log.w("HomeAudio","alarm unavailable "+e.getClass().getSimpleName());}}
}
