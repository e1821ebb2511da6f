/*
 * Turns incoming push messages into system notifications for the stored player and records each
 * shown delivery id. onMessageReceived builds a string data map, filters messages by the player_id
 * kept in the kubera_push preferences, and merges data fields with the notification payload. Under
 * the PushSupport class lock, it checks the shown_deliveries history, posts a notification that
 * opens MainActivity with deep-link, campaign and delivery extras, and then appends to that
 * history. onNewToken stores the FCM token in the same preferences. Both handlers then post a
 * StartupTask to the active MainActivity, if there is one.
 */
package com.k108.kubera;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.util.ArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;

import app.webview.StartupTask;

public class KuberaFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // Builds the notification only for this player and only for an unseen delivery, then asks
        // any live activity to refresh.
        // Without a parsed data map, string extras are copied from the raw bundle, skipping
        // transport keys such as google.*, gcm.*, from, message_type and collapse_key.
        if (message.data == null) {
            ArrayMap<String, String> dataMap = new ArrayMap<>(0);
            BaseBundle bundle = message.bundle;
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                        dataMap.put(key, stringValue);
                    }
                }
            }
            message.data = dataMap;
        }
        // A missing player_id yields null, which the next check accepts along with an empty value.
        String playerId = message.data.getOrDefault("player_id", null);
        // Messages addressed to another player are ignored
        if (playerId == null || playerId.isEmpty() || playerId.equals(getSharedPreferences("kubera_push", MODE_PRIVATE).getString("player_id", ""))) {
            String title = message.data.getOrDefault("title", null);
            String body = message.data.getOrDefault("body", null);
            // Data fields win; the notification payload only fills a title or body that is missing
            // or empty.
            if (message.getNotification() != null) {
                if (title == null || title.isEmpty()) {
                    title = message.getNotification().title;
                }
                if (body == null || body.isEmpty()) {
                    body = message.getNotification().body;
                }
            }
            String deepLink = message.data.getOrDefault("deep_link", null);
            String campaignId = message.data.getOrDefault("campaign_id", null);
            String deliveryId = message.data.getOrDefault("delivery_id", null);
            // The lock serializes the read, check and write of shown_deliveries, so two messages
            // handled at once cannot both miss the same delivery id.
            synchronized (PushSupport.class) {
                // Below API 33 no runtime permission is needed; without the permission nothing is
                // shown or recorded, but the activity refresh below still runs.
                if (Build.VERSION.SDK_INT < 33 || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    JSONArray shownDeliveries = new JSONArray();
                    try {
                        shownDeliveries = new JSONArray(getSharedPreferences("kubera_push", MODE_PRIVATE).getString("shown_deliveries", "[]"));
                    } catch (Exception e) {
                        // Unreadable history: treat as empty
                    }
                    // A delivery that was already shown is not shown again
                    if (deliveryId == null || deliveryId.isEmpty() || !containsDelivery(shownDeliveries, deliveryId)) {
                        String link = PushSupport.safeDeepLink(deepLink);
                        // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity take the intent
                        // instead of stacking a new one, and null ids become empty strings.
                        Intent intent = new Intent(this, MainActivity.class)
                                .putExtra("kubera_push_deep_link", link).putExtra("kubera_push_campaign_id", campaignId == null ? "" : campaignId)
                                .putExtra("kubera_push_delivery_id", deliveryId == null ? "" : deliveryId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The same delivery id always maps to the same notification id, so a
                        // repost replaces the old notification; without an id, the current time
                        // truncated to int is used.
                        int notificationId = deliveryId == null || deliveryId.isEmpty() ? (int) System.currentTimeMillis() : deliveryId.hashCode();
                        // Using the notification id as request code keeps a separate PendingIntent
                        // per notification, so FLAG_UPDATE_CURRENT does not overwrite another
                        // notification's extras.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Notification.Builder builder;
                        if (Build.VERSION.SDK_INT >= 26) {
                            builder = new Notification.Builder(this, getString(R.string.push_channel_rewards_id));
                        } else {
                            builder = new Notification.Builder(this);
                        }
                        // setOnlyAlertOnce keeps a replacement under the same id from sounding
                        // again.
                        builder.setSmallIcon(android.R.drawable.ic_dialog_info).setNumber(1).setOnlyAlertOnce(true);
                        if (title == null || title.isEmpty()) {
                            title = "Kubera";
                        }
                        builder.setContentTitle(title).setContentText(body == null ? "" : body).setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body)).setAutoCancel(true).setContentIntent(contentIntent).setCategory(Notification.CATEGORY_PROMO).setVisibility(Notification.VISIBILITY_PRIVATE);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // If the service is unavailable, nothing is posted and the delivery is not
                        // recorded, so a later copy can still be shown.
                        if (notificationManager != null) {
                            notificationManager.notify(notificationId, builder.build());
                            if (deliveryId != null && !deliveryId.isEmpty()) {
                                // Keep the latest 199 ids and append the new one
                                JSONArray updatedDeliveries = new JSONArray();
                                // With 250 stored ids, index starts at 51 and copies 199; adding
                                // the new id caps the list at 200, while 10 stored ids give 11.
                                for (int index = Math.max(0, shownDeliveries.length() - 199); index < shownDeliveries.length(); index++) {
                                    updatedDeliveries.put(shownDeliveries.optString(index));
                                }
                                updatedDeliveries.put(deliveryId);
                                getSharedPreferences("kubera_push", MODE_PRIVATE).edit().putString("shown_deliveries", updatedDeliveries.toString()).apply();
                            }
                        }
                    }
                }
            }
            MainActivity mainActivity = MainActivity.activeInstance.get();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new StartupTask(mainActivity, 4));
            }
        }
    }

    /**
     * Linear scan comparing each entry's string form; an empty history returns false.
     */
    private boolean containsDelivery(JSONArray shownDeliveries, String deliveryId) {
        for (int i = 0; i < shownDeliveries.length(); i++) {
            if (deliveryId.equals(shownDeliveries.optString(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onNewToken(String token) {
        // A null token is stored as an empty string so later reads never see null.
        getSharedPreferences("kubera_push", MODE_PRIVATE).edit().putString("fcm_token", token == null ? "" : token).apply();
        MainActivity mainActivity = MainActivity.activeInstance.get();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new StartupTask(mainActivity, 3));
        }
    }
}
