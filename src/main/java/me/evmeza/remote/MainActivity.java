package me.evmeza.remote;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin'i super.onCreate'ten önce kaydet.
        registerPlugin(NayimeRtcPlugin.class);
        super.onCreate(savedInstanceState);

        // ---- Geri tuşu davranışı ----
        // Aktif görüşme varken geri tuşu uygulamayı kapatmasın; bunun yerine kullanıcıya
        // "Görüşmeyi Bitir" düğmesini hatırlatan bir toast gösterilsin.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                NayimeRtc r = NayimeRtc.peek();
                if (r != null && r.isActive()) {
                    Toast.makeText(MainActivity.this,
                        "Görüşmeyi bitirmek için \"Görüşmeyi Bitir\" düğmesini kullanın.",
                        Toast.LENGTH_SHORT).show();
                    return;
                }
                // Aktif görüşme yok → standart davranışı çalıştır.
                setEnabled(false);
                // The callback is disabled first so this dispatch reaches the default handler
                // instead of re-entering here, and enabled again for a later call.
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        // Çalan veya aktif bir çağrı varsa pencereyi kilit ekranının üstünde göster.
        showOverLockScreenIfCall();

        // Android 13+ (API 33): bildirim izni runtime'da istenmeli ki
        // canlı görüşme / çağrı bildirimleri kullanıcıya gösterilsin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1001);
            }
        }

        // Edge-to-edge: pencereyi sistem çubuklarının arkasına genişlet, çubukları şeffaf yap
        // ve içeriği ekran kesiğine kadar uzat.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Sistem çubuklarını aydınlık görünümde (koyu ikonlarla) tut.
        applyLightSystemBars();
    }

    /**
     * If no insets controller is returned, the bar appearance is left unchanged.
     */
    private void applyLightSystemBars() {
        WindowInsetsControllerCompat ic =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (ic != null) {
            ic.setAppearanceLightStatusBars(true);
            ic.setAppearanceLightNavigationBars(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showOverLockScreenIfCall();
    }

    /**
     * Call state lives in static fields that change while this activity exists, so it is re-read
     * on create, new intent and resume. With no call, both flags are set back to false. Any
     * failure is swallowed so the lifecycle callback continues.
     */
    private void showOverLockScreenIfCall() {
        try {
            // setShowWhenLocked, setTurnScreenOn and requestDismissKeyguard need API 27.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                boolean hasCall = NayimeConnectionService.activeConn != null
                    || NayimeConnectionService.ringingConn != null;
                setShowWhenLocked(hasCall);
                setTurnScreenOn(hasCall);
                if (hasCall) {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if (km != null) km.requestDismissKeyguard(this, null);
                }
            }
        } catch (Throwable ignored) { }
    }

    // Activity durduktan 600ms sonra uygulama hâlâ ön planda değilse ve ekran paylaşım
    // onayı beklenmiyorsa, RTC oturumuna arka plana geçildiğini bildir. Gecikme, activity
    // geçişlerinde ve izin diyaloglarında oluşan geçici onStop'ları eler.
    @Override
    public void onStop() {
        super.onStop();
        // The count is decremented at once. The delayed check reads it 600 ms later, after any
        // following onStart has run.
        NayimeAppState.onActivityStopped();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (NayimeAppState.isForeground()) return;
            // A pending screen-share consent is not reported as backgrounding.
            if (NayimeRtcPlugin.screenConsentPending) return;
            NayimeRtc r = NayimeRtc.peek();
            if (r != null) r.onAppBackgrounded();
        }, 600);
    }

    // Ön plan sayacı: başlayan activity sayısını artır.
    @Override
    public void onStart() {
        super.onStart();
        NayimeAppState.onActivityStarted();
    }

    // Yapılandırma (ör. yön) değişince sistem çubuklarını yeniden uygula ve RTC'ye bildir.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLightSystemBars();
        NayimeRtc r = NayimeRtc.peek();
        if (r != null) r.onOrientationChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyLightSystemBars();
        showOverLockScreenIfCall();
    }
}
