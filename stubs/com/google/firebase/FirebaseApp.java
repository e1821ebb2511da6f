// Stand-in for Firebase's FirebaseApp (not served by the registries here): keeps the apps this
// process initialised, with the application context that FirebaseMessaging's stand-in stores into.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    /**
     * Each call adds another app; Firebase throws when the default app already exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(context.getApplicationContext());
        apps.add(app);
        return app;
    }

    /** The context of the first app initialised; FirebaseMessaging needs one to keep its token. */
    public static synchronized Context defaultContext() {
        if (apps.isEmpty()) throw new IllegalStateException("FirebaseApp is not initialized");
        return apps.get(0).context;
    }
}
