/*
 * Foreground service that plays one alert sound with alarm attributes and ends itself when
 * playback finishes, fails, loses focus or times out. Each start tears down the previous run's
 * wake locks, focus, timers and player. It then posts a notification whose tap or action sends the
 * stop action back here, and builds a fresh MediaPlayer from a custom URI, a chime or a voice
 * asset. Once prepared, playback schedules fades and a ten-minute cap on the main-thread handler
 * handler; onDestroy releases everything and clears active.
 */
package sa.selrivex.personalhome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

public class AudioService extends Service {
  /**
   * True only between the player reaching prepared and the service being destroyed; it is static,
   * so other code can read it without a service instance.
   */
  static volatile boolean active = false;
  MediaPlayer player;
  AudioManager audio;
  AudioFocusRequest focus;
  PowerManager.WakeLock cpuWake;
  PowerManager.WakeLock screenWake;
  Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Playback volume as a fraction from 0 to 1, also the starting point for fadeOut.
   */
  float level = .35f;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Maps a voice setting to an asset name; any unrecognised value, including an empty one, gets
   * the makkah_ali file.
   */
  static String voiceFile(String voice) {
    return switch (voice) {
      case "alafasy" -> "voice-alafasy.mp3";
      case "hussary" -> "voice-hussary.mp3";
      case "makkah_raml" -> "voice-makkah_raml.mp3";
      default -> "voice-makkah_ali.mp3";
    };
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop request comes from the notification's PendingIntent; stopSelf leads to onDestroy,
    // which does the cleanup.
    if (intent != null && "stop".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A new start while a run is still active must release that run's wake locks and focus first,
    // or they would be overwritten below and never released.
    if (cpuWake != null && cpuWake.isHeld()) cpuWake.release();
    if (screenWake != null && screenWake.isHeld()) screenWake.release();
    if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
    try {
      var notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Creating a channel whose id already exists does not duplicate it, so this can run on every
      // start.
      notificationManager.createNotificationChannel(
          new NotificationChannel(
              "adhan", "الأذان", NotificationManager.IMPORTANCE_LOW));
      var stopIntent = new Intent(this, AudioService.class).setAction("stop");
      var stopPending =
          PendingIntent.getService(
              this,
              0,
              stopIntent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      var notification =
          new Notification.Builder(this, "adhan")
              .setContentTitle("x3_TV • الأذان")
              .setContentText("اضغط لإيقاف الصوت")
              .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
              .setContentIntent(stopPending)
              .addAction(
                  new Notification.Action.Builder(
                          null, "إيقاف", stopPending)
                      .build())
              .build();
      // Called before any step that can fail, so the service is already in the foreground when a
      // later error calls stopSelf.
      startForeground(7, notification);
      // Drops fade and stop callbacks left by the previous run, so they cannot cut the new
      // playback short.
      handler.removeCallbacksAndMessages(null);
      if (player != null) {
        player.release();
        player = null;
      }
      audio = (AudioManager) getSystemService(AUDIO_SERVICE);
      var attrs =
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build();
      AudioManager.OnAudioFocusChangeListener focusListener =
          change -> {
            // Every negative change is a kind of focus loss, including transient loss and ducking,
            // and each one ends playback.
            if (change < 0) stopSelf();
          };
      focus =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(attrs)
          .setOnAudioFocusChangeListener(focusListener)
          .build();
      if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        stopSelf();
        return START_NOT_STICKY;
      }

      var config = Data.config(this);
      boolean preview = intent != null && intent.getBooleanExtra("preview", false);
      boolean wakeTest = intent != null && intent.getBooleanExtra("wakeTest", false);
      var powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      cpuWake = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenThemes:AdhanAudio");
      // Times out at 610 s, just past the 600 s stop timer set at prepare, and it also lapses on
      // its own if prepare never completes.
      cpuWake.acquire(610_000L);
      // The screen is woken for a wake test, or for a real alert when sleepAdhan is "wake"; a
      // preview only wakes it as a wake test. A failure here is logged and the sound still plays.
      if (wakeTest || (!preview && config.optString("sleepAdhan", "awake").equals("wake"))) {
        try {
          screenWake =
              powerManager.newWakeLock(
                  PowerManager.ACQUIRE_CAUSES_WAKEUP
                      | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                  "ScreenThemes:PrayerScreen");
          screenWake.acquire(15_000L);
          startActivity(
              new Intent(this, PrayerScreen.class)
                  .addFlags(
                      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                  .putExtra("prayer", intent == null ? -1 : intent.getIntExtra("prayer", -1)));
          Log.i("HomeAudio", "wake requested interactive=" + powerManager.isInteractive());
        } catch (Exception wakeError) {
          Log.w("HomeAudio", "wake unavailable " + wakeError.getClass().getSimpleName());
        }
      }
      String mode = config.optString("adhanMode", "full");
      var prefs = getSharedPreferences("home", MODE_PRIVATE);
      String custom = prefs.getString("audio", "");
      player = new MediaPlayer();
      player.setAudioAttributes(attrs);
      // custom uses the URI stored in the home preferences and falls back to a bundled asset when
      // none is stored; chime uses chime.wav, and every other mode, short and full included, uses
      // the voice asset.
      if (mode.equals("custom") && !custom.isEmpty()) {
        player.setDataSource(this, Uri.parse(custom));
      } else {
        String asset = mode.equals("chime") ? "chime.wav" : voiceFile(config.optString("adhanVoice", "makkah_ali"));
        var afd = getAssets().openFd(asset);
        player.setDataSource(
            afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      }
      // Clamps the percentage and converts it to a fraction: 35 gives 0.35, 150 gives 1.0, -5
      // gives 0.
      level = Math.max(0, Math.min(100, config.optInt("volume", 35))) / 100f;
      player.setVolume(level, level);
      player.setOnPreparedListener(
          mp -> {
            active = true;
            mp.start();
            Log.i(
                "HomeAudio",
                "started " + mode + " voice="
                    + config.optString("adhanVoice", "classic")
                    + " duration=" + mp.getDuration());
            // Previews fade after 6.5 s and short mode after 23.5 s; every run is stopped after
            // ten minutes regardless.
            if (preview) handler.postDelayed(this::fadeOut, 6500);
            else if (mode.equals("short")) handler.postDelayed(this::fadeOut, 23500);
            handler.postDelayed(this::stopSelf, 10 * 60 * 1000L);
          });
      player.setOnCompletionListener(mp -> stopSelf());
      player.setOnErrorListener(
          (mp, what, extra) -> {
            // Returning true marks the error as handled, so the completion listener is not also
            // invoked.
            stopSelf();
            return true;
          });
      // Preparing asynchronously keeps the main thread free; playback begins only in the prepared
      // listener.
      player.prepareAsync();
    } catch (Exception e) {
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  void fadeOut() {
    // Fifteen steps 100 ms apart lower the volume linearly to zero: with level 0.35, step 1 sets
    // about 0.327 and step 15 sets 0 at 1500 ms, and the stop follows 50 ms later. Each lambda
    // captures its own value.
    for (int i = 1; i <= 15; i++) {
      float value = level * (15 - i) / 15f;
      handler.postDelayed(
          () -> {
            try {
              if (player != null) player.setVolume(value, value);
            } catch (Exception ignored) {
            }
          },
          i * 100);
    }
    handler.postDelayed(this::stopSelf, 1550);
  }

  @Override
  public void onDestroy() {
    // Clears active first, then releases locks, pending callbacks, the player and focus; each null
    // check covers a start that failed before creating that resource.
    active = false;
    if (cpuWake != null && cpuWake.isHeld()) cpuWake.release();
    if (screenWake != null && screenWake.isHeld()) screenWake.release();
    handler.removeCallbacksAndMessages(null);
    if (player != null) {
      player.release();
      player = null;
    }
    if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
    super.onDestroy();
  }
}
