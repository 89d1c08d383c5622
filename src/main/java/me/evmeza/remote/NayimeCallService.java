package me.evmeza.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Görüşme sırasında mikrofon erişiminin arka planda da sürmesi için açılan ön-plan (foreground)
 * servis (mikrofon tipi).
 *
 * Bildirim, kullanıcıya görüşmenin sürdüğünü ve mikrofonun açık olduğunu gösterir;
 * dokunulduğunda uygulamaya döner.
 */
public final class NayimeCallService extends Service {

  private static final String TAG = "NayimeCallService";
  private static final String CHANNEL_ID = "nayime_call_session";
  private static final int NOTIF_ID = 4103;

  public static final String ACTION_STOP = "me.evmeza.remote.action.STOP_CALL";

  private static volatile boolean running = false;

  public static void start(Context ctx) {
    // RECORD_AUDIO izni yoksa mikrofon tipli ön-plan servisini başlatma.
    if (ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      Log.w(TAG, "RECORD_AUDIO yok → ön-plan servisi atlandı");
      return;
    }
    Intent i = new Intent(ctx, NayimeCallService.class);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From API 26 a service started this way must call startForeground promptly.
        // onStartCommand does so on every start that is not a stop action.
        ctx.startForegroundService(i);
      } else {
        ctx.startService(i);
      }
    } catch (Throwable t) {
      Log.w(TAG, "ön-plan servisi başlatılamadı: " + t.getMessage());
    }
  }

  public static void stop(Context ctx) {
    try { ctx.stopService(new Intent(ctx, NayimeCallService.class)); } catch (Throwable ignored) {}
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop action ends the service before any notification is built.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    ensureChannel();
    // CLEAR_TOP reuses an existing MainActivity, which then gets onNewIntent. FLAG_IMMUTABLE is
    // required for PendingIntents from API 31.
    PendingIntent openPi = PendingIntent.getActivity(
        this, 0,
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("uzak.example — görüşme sürüyor")
        .setContentText("Mikrofon açık; uygulamaya dönmek için dokunun.")
        .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setContentIntent(openPi)
        .build();

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The microphone type keeps mic access while in the background. The typed overload exists
        // from API 29.
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTIF_ID, n);
      }
      // Set only after startForeground succeeds.
      running = true;
      // Watchdog: 30 sn içinde RTC oturumu başlamadıysa servisi kapat; böylece
      // başarısız/terk edilmiş denemelerde kalıcı bir görüşme bildirimi kalmıyor.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        NayimeRtc r = NayimeRtc.peek();
        if (r == null || !r.isActive()) {
          Log.w(TAG, "oturum baslamadi → gorusme servisi kapatiliyor");
          stopSelf();
        }
      }, 30_000);
    } catch (Throwable t) {
      // startForeground başarısız olursa servisi kapat.
      Log.w(TAG, "startForeground hatası: " + t.getMessage());
      stopSelf();
    }
    // Not sticky, so if the process is killed the service is not recreated without a new start
    // call.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // Uygulama son görevlerden kaydırılıp kapatılınca önce aktif RTC oturumunu durdur.
    try {
      NayimeRtc r = NayimeRtc.peek();
      if (r != null) r.stop();
    } catch (Throwable ignored) {}
    // Ekran paylaşım servisini de durdur ki bildirim kalmasın.
    try { NayimeScreenService.stop(this); } catch (Throwable ignored) {}
    stopSelf();
  }

  @Override
  public void onDestroy() {
    running = false;
    // Drops the foreground state and removes the ongoing notification.
    try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
    super.onDestroy();
  }

  private void ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    // A channel is created only once. Later changes to its name or importance in code do not apply
    // to an existing channel.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Görüşme",
        NotificationManager.IMPORTANCE_LOW);
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);
  }
}
