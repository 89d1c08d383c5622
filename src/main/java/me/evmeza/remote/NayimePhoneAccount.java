/*
 * Registers a self-managed Telecom phone account whose calls are handled by
 * NayimeConnectionService. handle builds the account handle once and caches it, and
 * ensureRegistered builds the account from that handle and registers it with TelecomManager.
 */
package me.evmeza.remote;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Android Telecom çağrı sistemi için PhoneAccount kaydı.
 *
 * {@code CAPABILITY_SELF_MANAGED} ile kayıt edilir; hesap
 * {@code ConnectionService} (NayimeConnectionService) üzerinden yönetilir.
 */
final class NayimePhoneAccount {

    static final String ACCOUNT_ID = "me.evmeza.remote.account";
    private static final String TAG = "NayimePhoneAccount";

    private NayimePhoneAccount() {
    }

    /**
     * Set on the first call to handle and reused afterwards, so later contexts do not change it.
     */
    private static PhoneAccountHandle handle;

    /**
     * Pairs the connection service component with ACCOUNT_ID, and Telecom identifies the account
     * by that pair.
     */
    static PhoneAccountHandle handle(Context context) {
        if (handle == null) {
            handle = new PhoneAccountHandle(
                    new ComponentName(context, NayimeConnectionService.class),
                    ACCOUNT_ID
            );
        }
        return handle;
    }

    /** PhoneAccount'u Telecom sistemine kaydeder. */
    static void ensureRegistered(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return; // Self-managed hesap API 26+ gerektirir.
        }
        // Any exception from the service lookup or the registration is caught and logged, so
        // callers can invoke this without guarding it.
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) {
                return;
            }
            PhoneAccount account = PhoneAccount.builder(handle(context), "Nayi.me")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setShortDescription("Nayi.me canlı destek geri-arama")
                    .build();
            tm.registerPhoneAccount(account);
        } catch (Exception e) {
            // Kayıt başarısızsa özelliği sessizce atla, uygulamayı çökertme.
            Log.w(TAG, "PhoneAccount kaydı başarısız (kullanıcı izin vermemiş olabilir): " + e.getMessage());
        }
    }
}
