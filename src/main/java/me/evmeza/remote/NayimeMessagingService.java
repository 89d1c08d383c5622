/*
 * Receives push messages and turns support-call pushes into incoming calls. Only messages carrying
 * session_code or code are used; their fields are packed into Telecom's incoming-call extras and
 * handed to TelecomManager through the app's phone account. If registration or the Telecom call
 * throws, the incoming call screen is shown directly with the same fields. A new push token is
 * forwarded to the JS side tagged "production".
 */
package me.evmeza.remote;

import android.content.Context;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push alıcısı: session_code/code taşıyan bir push, Telecom'a gelen çağrı olarak verilir;
 * Telecom kabul etmezse gelen çağrı ekranı doğrudan gösterilir. Yeni token JS'e iletilir.
 */
public final class NayimeMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String sessionCode = data.get("session_code");
        String code = data.get("code");
        // One of the two keys is enough; absent fields are passed on as null.
        if (sessionCode == null && code == null) return;
        String callerName = data.get("callerName");
        String action = data.get("action");

        // NayimeConnectionService bu anahtarları okur.
        Bundle ic = new Bundle();
        ic.putString("session_code", sessionCode);
        ic.putString("code", code);
        ic.putString("callerName", callerName);
        ic.putString("action", action);
        Bundle extras = new Bundle();
        extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, ic);
        // Any exception from registering the account or adding the call takes the fallback path,
        // so the user still sees the call.
        try {
            NayimePhoneAccount.ensureRegistered(this);
            TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            tm.addNewIncomingCall(NayimePhoneAccount.handle(this), extras);
        } catch (Exception e) {
            Log.w("NayimeMessaging", "Telecom çağrıyı almadı: " + e.getMessage());
            NayimeIncomingCallActivity.showIncomingCallUi(this, sessionCode, code, callerName, action);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Every token is reported with the fixed "production" label.
        NayimeRtcPlugin.notifyVoipToken(token, "production");
    }
}
