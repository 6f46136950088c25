/*
 * A foreground service, started by PrayerReceiver's code-10 alarm, that runs Data.refresh on a
 * background thread under a low-importance notification and then stops.
 */
package sa.selrivex.personalhome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RefreshService extends Service{
  @Override public IBinder onBind(Intent i){return null;}
  @Override public int onStartCommand(Intent i,int f,int s){
    NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    m.createNotificationChannel(new NotificationChannel("refresh","تحديث المواقيت",NotificationManager.IMPORTANCE_MIN));
    startForeground(8,new Notification.Builder(this,"refresh").setSmallIcon(android.R.drawable.ic_popup_sync).setContentTitle("تحديث بيانات المدينة المختارة").build());
    // stopSelf with this start id stops the service only if no newer start has come in.
    // START_NOT_STICKY keeps a killed refresh from being restarted.
    new Thread(()->{try{Data.refresh(this);}catch(Exception ignored){}finally{stopSelf(s);}}).start();return START_NOT_STICKY;
  }
}
