// Stand-in for Firebase Cloud Messaging's client (not served by the registries here). It reaches
// no server: getToken() hands this install's registration token, made once and kept in the app's
// own preferences until its data is cleared.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        FirebaseApp.defaultContext();
        return instance;
    }

    /** Nothing registers on its own here: a token is made when getToken() first asks for it. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    /**
     * Returns a task that has already succeeded; Firebase's completes later, once its server
     * answers.
     */
    public synchronized Task<String> getToken() {
        SharedPreferences prefs = FirebaseApp.defaultContext()
                .getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            token = "stand-in-" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return new Task<>(token);
    }
}
