// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging) and Google's push
// servers, which cannot be reached here: same signatures, only the members this app calls.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

/** This install's push token: made once, kept in the app's preferences, handed to onNewToken. */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        Context context = ActivityThread.currentApplication();
        SharedPreferences prefs = context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString(FirebaseMessagingService.EXTRA_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(FirebaseMessagingService.EXTRA_TOKEN, token).apply();
            context.startService(new Intent(FirebaseMessagingService.MESSAGING_EVENT)
                .setPackage(context.getPackageName()).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
        }
        return Tasks.forResult(token);
    }
}
