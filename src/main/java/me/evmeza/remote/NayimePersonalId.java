/*
 * Keeps one random per-install identifier in the form XX-XXXX-XXXX. get opens the store through
 * prefs and returns the saved value when it has the right shape; otherwise it calls generate and
 * saves the result. prefs falls back to an unencrypted file with a different name when the
 * encrypted store cannot be built.
 */
package me.evmeza.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * Kalıcı ve anonim kişisel kimlik üretir/saklar.
 *
 *  - Tahmin edilemesin diye kriptografik rastgele üretilir (SecureRandom);
 *    ardışık/sıralı bir sayaç DEĞİLDİR.
 *  - EncryptedSharedPreferences içinde saklanır; şifreli depo açılamazsa
 *    düz SharedPreferences'a düşülür.
 *  - Gösterim formatı XX-XXXX-XXXX'tir.
 */
public final class NayimePersonalId {

    private static final String PREFS_NAME = "nayime_personal_id_store";
    private static final String KEY = "personalId";
    private static final String TAG = "NayimePersonalId";

    // Karışabilecek I, L, O, U harfleri alfabede yoktur.
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /**
     * Accepts any digit or uppercase letter in each slot, so a stored value is checked only for
     * its shape, not against ALPHABET.
     */
    private static final Pattern VALID =
            Pattern.compile("^[0-9A-Z]{2}-[0-9A-Z]{4}-[0-9A-Z]{4}$");

    private NayimePersonalId() {
    }

    /** Kullanıcının kalıcı kişisel kimliğini döndürür; yoksa önce üretip saklar. */
    public static synchronized String get(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) {
            String stored = prefs.getString(KEY, null);
            // A missing or malformed value falls through and is overwritten with a fresh one.
            if (stored != null && VALID.matcher(stored).matches()) {
                return stored;
            }
        }

        String id = generate();
        if (prefs != null) {
            // apply writes asynchronously, so the new id is returned before it reaches disk.
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }

    private static String generate() {
        SecureRandom rng = new SecureRandom();
        StringBuilder sb = new StringBuilder(12);
        // With 32 symbols in each of 10 positions there are 32^10, about 1.1e15, possible ids.
        for (int i = 0; i < 10; i++) { // 10 anlamlı karakter
            sb.append(ALPHABET.charAt(rng.nextInt(ALPHABET.length())));
            // Hyphens go after the 2nd and 6th characters, which gives 12 characters in all and
            // matches the builder's capacity.
            if (i == 1 || i == 5) {
                sb.append('-'); // XX-XXXX-XXXX gruplama
            }
        }
        return sb.toString();
    }

    private static SharedPreferences prefs(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "EncryptedSharedPreferences oluşturulamadı, düz SharedPreferences'a düşülüyor: "
                    + e.getMessage());
            // The _plain suffix keeps this file apart from the encrypted one, so an id saved here
            // is not read on runs where the encrypted store opens.
            return context.getSharedPreferences(PREFS_NAME + "_plain", Context.MODE_PRIVATE);
        }
    }
}
