/*
 * Runs screen sharing as a foreground service of the media projection type. start packs the
 * projection result into an intent. onStartCommand creates the notification channel, enters the
 * foreground and only then hands the projection data to NayimeRtc. The stop action, task removal
 * and onDestroy each tell NayimeRtc to stop.
 */
package me.evmeza.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * me.nayi.remote — Ekran-paylaşımı için MEDIA_PROJECTION tipinde ön-plan servisi.
 *
 * MediaProjection izin sonucu {@link #start(Context, int, Intent)} ile gelir; servis ön plana
 * geçtikten sonra {@code NayimeRtc.attachScreenCapturer(data)} çağrılır.
 */
public final class NayimeScreenService extends Service {

    /**
     * Keys under which start stores the projection result code and data intent.
     */
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_DATA = "data";
    /**
     * An intent carrying this action ends sharing instead of starting it.
     */
    public static final String ACTION_STOP = "me.evmeza.remote.action.STOP_SCREEN";

    private static final String CHANNEL_ID = "nayime_screen_share";
    /**
     * Notification id passed to startForeground, which requires a nonzero value.
     */
    private static final int NOTIF_ID = 4101;

    // Servisin çalışıp çalışmadığını tutar.
    private static volatile boolean running = false;

    /** Aktiviteden ekran-paylaşımı başlatmak için tek giriş noktası. */
    public static void start(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, NayimeScreenService.class);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_DATA, data);
        // From API 26 this start obliges onStartCommand to call startForeground promptly, and it
        // does so before any capture work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        try {
            // Any Throwable is swallowed, so stopping never passes an error to the caller.
            context.stopService(new Intent(context, NayimeScreenService.class));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service, so binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "Ekran paylaşımını durdur" eylemi.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            NayimeRtc.getInstance(this).stopScreenShare();
            // The notification is removed before stopSelf so it does not linger once sharing ends.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        running = true;

        // On API 26 and above the channel must exist before the notification that uses it is
        // posted.
        ensureChannel();

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Nayi.me — ekran paylaşımı")
                .setContentText("Görüşme sürerken ekranınız operatöre yansıtılıyor.")
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setOngoing(true)
                .build();

        // Android 10+ (API 29): ön-plan servis tipi mediaProjection olarak bildirilir.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIF_ID, notification);
        }

        // The capturer is attached only after the foreground call, so the projection runs inside a
        // media projection foreground service.
        if (intent != null) {
            Intent data = intent.getParcelableExtra(EXTRA_DATA);
            if (data != null) {
                NayimeRtc.getInstance(this).attachScreenCapturer(data);
            }
        }

        // Not sticky, so if the system kills the service it is not recreated with a null intent
        // and sharing does not resume on its own.
        return START_NOT_STICKY;
    }

    /**
     * Uygulama görev listesinden kaldırılınca WebRTC oturumunu kapatır ve servisi durdurur.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            // stop is called only when peek returns an instance, and errors are swallowed so that
            // stopSelf still runs.
            NayimeRtc rtc = NayimeRtc.peek();
            if (rtc != null) {
                rtc.stop();
            }
        } catch (Throwable ignored) {
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
        // Servis başka bir sebeple (sistem temizliği vb.) öldürülürse de WebRTC tarafındaki
        // ekran akışını temiz bırakmak için.
        NayimeRtc.getInstance(this).stopScreenShare();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Checking for an existing channel means repeated starts create it only once, and low
            // importance keeps the ongoing notification silent.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, "Ekran paylaşımı",
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
    }
}
