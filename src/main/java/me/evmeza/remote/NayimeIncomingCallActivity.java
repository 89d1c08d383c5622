/*
 * Shows an incoming support call full screen and manages its notification. showIncomingCallUi
 * posts an ongoing high-priority call notification whose full-screen intent opens this activity
 * with the session extras. onCreate reads those extras and builds the layout in code. Answer and
 * decline go to the Telecom connection when one is ringing; otherwise answering starts the call
 * service, informs the JS side, removes the notification and brings MainActivity forward. The
 * static live reference lets dismiss close the visible screen from anywhere.
 */
package me.evmeza.remote;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

/**
 * Gelen destek çağrısı ekranı: arayanın adı, Cevapla ve Reddet; kilit ekranının üstünde gösterilir.
 * Telecom'da çalan bağlantı varsa cevap/ret ona gider, yoksa (yedek yol) çağrı doğrudan cevaplanır.
 */
public final class NayimeIncomingCallActivity extends Activity {

    private static final String CHANNEL_ID = "nayime_incoming_call";
    /**
     * The same ID is used by notify and cancel, so a new call replaces the old notification
     * instead of stacking, and dismiss removes exactly this one.
     */
    private static final int NOTIF_ID = 4102;

    /**
     * Points at the most recently created screen; dismissStatic uses it to finish that instance.
     */
    private static NayimeIncomingCallActivity live;

    private String sessionCode;
    private String code;
    private String callerName;
    private String action;

    /** Arka plandan ekran açmak için tam ekran intent'li çağrı bildirimi. */
    static void showIncomingCallUi(Context ctx, String sessionCode, String code, String callerName, String action) {
        // NEW_TASK is needed because this can be called from a service context; CLEAR_TOP drops
        // activities above an existing instance of this screen.
        Intent intent = new Intent(ctx, NayimeIncomingCallActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("session_code", sessionCode)
            .putExtra("code", code)
            .putExtra("callerName", callerName)
            .putExtra("action", action);
        // Request code 0 with FLAG_UPDATE_CURRENT means a second call overwrites the extras of the
        // existing PendingIntent, so the screen opens with the latest caller; FLAG_IMMUTABLE is
        // required for PendingIntents on newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the check creates the channel once and leaves it alone
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Gelen çağrı",
                NotificationManager.IMPORTANCE_HIGH));
        }
        nm.notify(NOTIF_ID, new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(callerName != null ? callerName : "Gelen çağrı")
            .setContentText("Canlı destek sizi arıyor")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .build());
    }

    /** Bildirimi kaldırır ve açık ekranı kapatır. */
    static void dismiss(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the notification first, then finishing the screen, removes both routes back
        // into the call UI.
        if (nm != null) nm.cancel(NOTIF_ID);
        dismissStatic();
    }

    static void dismissStatic() {
        NayimeIncomingCallActivity a = live;
        // finish is posted to the UI thread because dismiss can be called from background threads
        // such as the polling thread.
        if (a != null) a.runOnUiThread(a::finish);
    }

    static void bringAppToFront(Context ctx) {
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        ctx.startActivity(new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        live = this;
        // These window calls exist only from API 27 (O_MR1); older versions show the screen
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        Intent i = getIntent();
        sessionCode = i.getStringExtra("session_code");
        code = i.getStringExtra("code");
        callerName = i.getStringExtra("callerName");
        action = i.getStringExtra("action");

        // Pixel sizes below are dp times density; at density 2.0 a 220 dp button is 440 px wide.
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(15, 18, 26));
        TextView name = new TextView(this);
        name.setText(callerName != null ? callerName : "Canlı destek");
        name.setTextColor(Color.WHITE);
        name.setTextSize(28);
        name.setGravity(Gravity.CENTER);
        root.addView(name);
        root.addView(button("Cevapla", Color.rgb(46, 160, 67), this::answer), buttonParams(dp));
        root.addView(button("Reddet", Color.rgb(218, 54, 51), this::decline), buttonParams(dp));
        setContentView(root);
    }

    private Button button(String text, int color, Runnable onClick) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(color);
        b.setOnClickListener(v -> onClick.run());
        return b;
    }

    private static LinearLayout.LayoutParams buttonParams(float dp) {
        // Each button is 220 by 56 dp with 24 dp above it; at density 3.0 that is 660 by 168 px
        // with a 72 px margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (220 * dp), (int) (56 * dp));
        lp.topMargin = (int) (24 * dp);
        return lp;
    }

    private void answer() {
        // When Telecom has a ringing connection, its onAnswer takes over the rest of the flow, so
        // the fallback steps below are skipped.
        NayimeConnectionService.NayimeConnection c = NayimeConnectionService.ringingConn;
        if (c != null) {
            c.onAnswer();
            return;
        }
        // Fallback order: keep the process in the foreground, tell the JS side which session was
        // answered, remove the ringing UI, then show the app.
        NayimeCallService.start(this);
        NayimeRtcPlugin.notifyCallAnswered(action, code, sessionCode, callerName);
        dismiss(this);
        bringAppToFront(this);
    }

    private void decline() {
        NayimeConnectionService.NayimeConnection c = NayimeConnectionService.ringingConn;
        // Without a ringing connection, declining only removes the notification and closes the
        // screen; nothing is sent to the session.
        if (c != null) c.onReject();
        else dismiss(this);
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared only if it still points at this instance, so an older screen
        // being destroyed does not erase a newer one.
        if (live == this) live = null;
        super.onDestroy();
    }
}
