/*
 * Sets up Firebase Cloud Messaging and keeps local push state in one private SharedPreferences
 * file: the token, an installation id, the owning player id, the permission-prompt state, a queue
 * of notification opens and a list of shown delivery ids. initialize creates the notification
 * channel and the Firebase app once per process and then requests a token, which is saved before
 * MainActivity is notified. registrationJson packages this state as JSON. showNotification posts a
 * notification at most once per delivery id, and a tap on it opens MainActivity with a deep link
 * limited to an allow-list. Opens are stored with enqueueNotificationOpen, read in order with
 * peekNotificationOpen and removed with acknowledgeNotificationOpen.
 */
package com.k108.kubera;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushSupport {
    static final String EVENT_REGISTRATION = "kubera-native-push-registration";
    static final String EVENT_OPEN = "kubera-native-notification-open";
    /**
     * Intent extra keys put on the intent that a tapped notification opens.
     */
    static final String EXTRA_DEEP_LINK = "kubera_push_deep_link";
    static final String EXTRA_CAMPAIGN_ID = "kubera_push_campaign_id";
    static final String EXTRA_DELIVERY_ID = "kubera_push_delivery_id";

    private static final String PREFS = "kubera_push";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_PERMISSION_REQUESTED = "permission_requested";
    private static final String KEY_PERMISSION_PROMPT_AFTER = "permission_prompt_after";
    private static final String KEY_NOTIFICATION_OPENS = "notification_opens";
    /**
     * 3 days in milliseconds, which is 259,200,000.
     */
    private static final long PERMISSION_RETRY_DELAY_MS = 3L * 24L * 60L * 60L * 1000L;

    /**
     * A process-wide flag that is set before the configuration check, so later calls only re-check
     * the configuration and never retry the Firebase setup, even when the first attempt threw.
     */
    private static boolean initialized;

    private PushSupport() {
    }

    static synchronized boolean initialize(Context context) {
        // Runs on every call, before the once-only guard.
        createNotificationChannel(context);
        if (initialized) return isConfigured();
        initialized = true;
        if (!isConfigured()) return false;
        try {
            // A FirebaseApp is built from BuildConfig values only when none exists yet; the sender
            // id is optional.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                        .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                        .setApiKey(BuildConfig.FIREBASE_API_KEY)
                        .setProjectId(BuildConfig.FIREBASE_PROJECT_ID);
                if (!BuildConfig.FIREBASE_SENDER_ID.isEmpty()) {
                    builder.setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID);
                }
                FirebaseApp.initializeApp(context, builder.build());
            }
            // Turns on auto-init, which lets FCM generate and refresh the token.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            refreshToken(context);
            return true;
        } catch (Exception ignored) {
            // Any failure reports false, and because initialized is already true, the setup is not
            // tried again in this process.
            return false;
        }
    }

    static boolean isConfigured() {
        return !BuildConfig.FIREBASE_APP_ID.isEmpty()
                && !BuildConfig.FIREBASE_API_KEY.isEmpty()
                && !BuildConfig.FIREBASE_PROJECT_ID.isEmpty();
    }

    static void refreshToken(Context context) {
        if (!isConfigured()) return;
        try {
            // The token arrives later, on a callback; only a non-empty token is stored and
            // announced, and failures are dropped because no failure listener is added.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                if (token != null && !token.isEmpty()) {
                    saveToken(context, token);
                    MainActivity.notifyPushRegistrationChanged();
                }
            });
        } catch (Exception ignored) {
        }
    }

    static void saveToken(Context context, String token) {
        prefs(context).edit().putString(KEY_FCM_TOKEN, token == null ? "" : token).apply();
    }

    /**
     * When the player id changes, including to or from "", all of the app's notifications are
     * cancelled so that one player's notifications are not left showing for another.
     */
    public static void setOwner(Context context, String playerId) {
        String owner = playerId == null ? "" : playerId;
        if (!owner.equals(prefs(context).getString("player_id", ""))) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancelAll();
        }
        prefs(context).edit().putString("player_id", owner).apply();
    }

    static boolean matchesOwner(Context context, String playerId) {
        // A null or empty id matches any owner; otherwise the ids must match exactly, so a stored
        // "" and "42" do not match.
        if (playerId == null || playerId.isEmpty()) return true;
        return playerId.equals(prefs(context).getString("player_id", ""));
    }

    static String getInstallationId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_INSTALLATION_ID, "");
        // The id is created once, as "android-" followed by a random UUID, and read back from
        // preferences after that.
        if (id == null || id.isEmpty()) {
            id = "android-" + UUID.randomUUID();
            prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return id;
    }

    static String registrationJson(Context context) {
        JSONObject json = new JSONObject();
        // If a put throws, the JSON built so far is still returned, possibly with some fields
        // missing.
        try {
            json.put("configured", isConfigured());
            json.put("installation_id", getInstallationId(context));
            json.put("fcm_token", prefs(context).getString(KEY_FCM_TOKEN, ""));
            json.put("permission_status", permissionStatus(context));
            json.put("app_version_code", BuildConfig.VERSION_CODE);
            json.put("app_version_name", BuildConfig.VERSION_NAME);
            json.put("locale", Locale.getDefault().toLanguageTag());
            json.put("timezone", TimeZone.getDefault().getID());
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    /**
     * Checked in this order: notifications turned off for the app, or the rewards channel set to
     * IMPORTANCE_NONE, gives "denied"; below API 33 there is no runtime permission, so the result
     * is "granted"; a granted POST_NOTIFICATIONS gives "granted"; otherwise the result is "denied"
     * if the app has asked before and "unknown" if it never has.
     */
    static String permissionStatus(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && !manager.areNotificationsEnabled()) return "denied";
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(
                    context.getString(R.string.push_channel_rewards_id));
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return "denied";
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "granted";
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        return prefs(context).getBoolean(KEY_PERMISSION_REQUESTED, false) ? "denied" : "unknown";
    }

    static boolean shouldShowPermissionRationale(Context context) {
        // True only on API 33 and later, while the permission is not granted and the deferral time
        // has passed; the default of 0 means no deferral has been set, so the check passes at
        // once.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && System.currentTimeMillis() >= prefs(context).getLong(KEY_PERMISSION_PROMPT_AFTER, 0L);
    }

    public static void markPermissionRequested(Context context) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply();
    }

    public static void deferPermissionRationale(Context context) {
        // Moves the next rationale prompt 3 days into the future.
        prefs(context).edit()
                .putLong(KEY_PERMISSION_PROMPT_AFTER, System.currentTimeMillis() + PERMISSION_RETRY_DELAY_MS)
                .apply();
    }

    static synchronized void enqueueNotificationOpen(Context context, JSONObject open) {
        // Entries are keyed by delivery_id, and an open without one is dropped.
        if (open == null || open.optString("delivery_id", "").isEmpty()) return;
        JSONArray current = readNotificationOpens(context);
        JSONArray next = new JSONArray();
        String deliveryId = open.optString("delivery_id", "");
        // Keep only the most recent entries so the queue stays bounded.
        int start = Math.max(0, current.length() - 19);
        for (int index = start; index < current.length(); index++) {
            JSONObject existing = current.optJSONObject(index);
            if (existing != null && !deliveryId.equals(existing.optString("delivery_id", ""))) {
                next.put(existing);
            }
        }
        next.put(open);
        prefs(context).edit().putString(KEY_NOTIFICATION_OPENS, next.toString()).apply();
    }

    static synchronized String peekNotificationOpen(Context context) {
        // Returns the oldest entry without removing it, or "" when the queue is empty; the queue
        // only advances when acknowledgeNotificationOpen is called.
        JSONObject first = readNotificationOpens(context).optJSONObject(0);
        return first == null ? "" : first.toString();
    }

    public static synchronized void acknowledgeNotificationOpen(Context context, String deliveryId) {
        if (deliveryId == null || deliveryId.isEmpty()) return;
        JSONArray current = readNotificationOpens(context);
        JSONArray next = new JSONArray();
        // Removes every entry with this delivery id and keeps the others in their order.
        for (int index = 0; index < current.length(); index++) {
            JSONObject open = current.optJSONObject(index);
            if (open != null && !deliveryId.equals(open.optString("delivery_id", ""))) {
                next.put(open);
            }
        }
        prefs(context).edit().putString(KEY_NOTIFICATION_OPENS, next.toString()).apply();
    }

    private static JSONArray readNotificationOpens(Context context) {
        try {
            // Stored JSON that fails to parse is treated as an empty queue, and the next write
            // replaces it.
            return new JSONArray(prefs(context).getString(KEY_NOTIFICATION_OPENS, "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.push_channel_rewards_id),
                context.getString(R.string.push_channel_rewards_name),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Reward, activity and account reminders");
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    static synchronized void showNotification(
            Context context,
            String title,
            String body,
            String deepLink,
            String campaignId,
            String deliveryId) {
        // On API 33 and later without POST_NOTIFICATIONS, nothing is posted and the delivery is
        // not recorded, so a later call with the same id can still show it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        SharedPreferences prefs = prefs(context);
        JSONArray deliveries;
        try {
            deliveries = new JSONArray(prefs.getString("shown_deliveries", "[]"));
        } catch (Exception error) {
            deliveries = new JSONArray();
        }
        // Skip deliveries that were already shown.
        if (deliveryId != null && !deliveryId.isEmpty()) {
            for (int index = 0; index < deliveries.length(); index++) {
                if (deliveryId.equals(deliveries.optString(index))) return;
            }
        }

        // The deep link is narrowed to the allow-list before it is put on the intent.
        String safeDeepLink = safeDeepLink(deepLink);
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(EXTRA_DEEP_LINK, safeDeepLink)
                .putExtra(EXTRA_CAMPAIGN_ID, campaignId == null ? "" : campaignId)
                .putExtra(EXTRA_DELIVERY_ID, deliveryId == null ? "" : deliveryId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This number is used both as the PendingIntent request code and as the notification id;
        // hashing the delivery id makes a repeated id reuse both, while a missing id uses the
        // current time cut to an int.
        int requestCode = deliveryId == null || deliveryId.isEmpty() ? (int) System.currentTimeMillis() : deliveryId.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The constructor that takes a channel id exists only from API 26.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, context.getString(R.string.push_channel_rewards_id))
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setNumber(1)
                .setOnlyAlertOnce(true)
                .setContentTitle(title == null || title.isEmpty() ? "Kubera" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_PROMO)
                .setVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager, the method returns before the delivery is recorded as shown.
        if (manager == null) return;
        manager.notify(requestCode, builder.build());

        if (deliveryId != null && !deliveryId.isEmpty()) {
            JSONArray next = new JSONArray();
            // 199 old ids are kept, plus the new one, which makes at most 200; for example, 250
            // stored ids give start = 51.
            int start = Math.max(0, deliveries.length() - 199);
            for (int index = start; index < deliveries.length(); index++) {
                next.put(deliveries.optString(index));
            }
            next.put(deliveryId);
            prefs.edit().putString("shown_deliveries", next.toString()).apply();
        }
    }

    static String safeDeepLink(String value) {
        // The value is trimmed and lower-cased, then matched exactly: " /Recharge " becomes
        // "/?recharge=push", while "/vip/x", any query string and null all become "/".
        String clean = value == null ? "/" : value.trim().toLowerCase(Locale.US);
        switch (clean) {
            case "/":
            case "/referral":
            case "/vip":
            case "/activity":
            case "/profile":
                return clean;
            case "/recharge":
                return "/?recharge=push";
            default:
                return "/";
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
