// Stand-in for Firebase's FirebaseMessagingService (not served by the registries here): a plain
// Service whose two callbacks the project overrides. No push server delivers to it here; a caller
// hands it a RemoteMessage or a token directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
