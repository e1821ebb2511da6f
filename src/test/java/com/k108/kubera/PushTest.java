/*
 * Robolectric tests of the push path. Messages handed to the messaging service become at most one
 * notification per delivery. Tapped notifications load a route and queue an open event for the
 * page. Registration and permission state are stored in the push preferences and sent to the page.
 * The stored lists are read back as JSON from those preferences, so their caps and order are part
 * of what is tested.
 */
package com.k108.kubera;

import static com.k108.kubera.Kubera.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PushTest {

    /**
     * The application context, which the service, the static PushSupport calls and the preference
     * reads all share here.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Shadow of the notification manager, used to count and read what the service posted.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A message as Firebase hands it over: raw extras, data map not yet parsed. */
    static RemoteMessage message(String... pairs) {
        // A fixed sender and message id are set on every message; the pairs alternate key and
        // value, so an odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString("google.message_id", "m");
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    static void receive(RemoteMessage message) {
        // Each message gets a freshly built and created service, so repeated-delivery checks
        // across calls do not rest on one service instance.
        Robolectric.buildService(KuberaFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }

    @Test
    public void messageBecomesOneRewardsNotificationThatOpensTheSafeRoute() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        // The body extra is empty while the gcm.notification keys are set: title and text come
        // from those keys, and the deep link "/VIP " reaches the tap intent trimmed and lowercased
        // as /vip.
        receive(message("body", "", "gcm.notification.title", "Daily bonus", "gcm.notification.body", "Claim it",
                "deep_link", "/VIP ", "campaign_id", "c9", "delivery_id", "d1"));
        assertEquals(1, notifications().size());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("kubera_rewards", shown.getChannelId());
        assertEquals("Daily bonus", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Claim it", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/vip", tap.getStringExtra("kubera_push_deep_link"));
        assertEquals("c9", tap.getStringExtra("kubera_push_campaign_id"));
        assertEquals("d1", tap.getStringExtra("kubera_push_delivery_id"));
        // The running page is also told that a push arrived.
        assertTrue(page(activity).sent("kubera-native-push-received"));

        // The same delivery d1 again adds no notification, and d2, addressed to another player, is
        // dropped as well.
        receive(message("title", "Again", "delivery_id", "d1"));
        assertEquals(1, notifications().size());
        receive(message("player_id", "someone-else", "delivery_id", "d2"));
        assertEquals(1, notifications().size());
        // Once the owner is "me", a matching message is shown; it carries no title, so the default
        // title is used, and its notification id is the delivery id's hashCode.
        PushSupport.setOwner(app(), "me");
        receive(message("player_id", "me", "delivery_id", "d3"));
        assertEquals("Kubera", notifications().getNotification(("d3").hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void shownDeliveriesKeepTheLatest200() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONArray old = new JSONArray();
        for (int i = 0; i < 250; i++) old.put("old" + i);
        app().getSharedPreferences("kubera_push", 0).edit().putString("shown_deliveries", old.toString()).apply();
        receive(message("delivery_id", "new"));
        JSONArray kept = new JSONArray(app().getSharedPreferences("kubera_push", 0).getString("shown_deliveries", ""));
        assertEquals(200, kept.length());
        assertEquals("old51", kept.optString(0));
        assertEquals("new", kept.optString(199));
    }

    /**
     * The intent a tapped notification carries, with the same extra keys the service put on the
     * tap intent above.
     */
    static Intent tap(String deepLink, String deliveryId) {
        return new Intent(app(), MainActivity.class).putExtra("kubera_push_deep_link", deepLink)
                .putExtra("kubera_push_campaign_id", "c1").putExtra("kubera_push_delivery_id", deliveryId);
    }

    @Test
    public void tappedNotificationOpensItsRouteAndIsSentUntilAcknowledged() {
        // /recharge is rewritten to the root route with recharge=push, so the first load goes
        // there; the open reaches the page only after load() finishes the page.
        MainActivity activity = start(tap("/recharge", "d1"));
        assertEquals("https://main-site.example/?apk=1.1.12#/?recharge=push", page(activity).getLastLoadedUrl());
        load(activity);
        assertTrue(page(activity).sent("kubera-native-notification-open") && page(activity).sent("d1"));

        // A second activity that is already set up gets the tap through newIntent and loads
        // /profile.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        running.newIntent(tap("/profile", "d2"));
        MainActivity again = running.get();
        assertEquals("https://main-site.example/?apk=1.1.12#/profile", page(again).getLastLoadedUrl());
        // The older open is still queued first, so it is the one sent until acknowledged.
        assertTrue(page(again).getLastEvaluatedJavascript().contains("d1"));
        // Acknowledging d1 removes it from the stored queue, so the next send carries d2.
        PushSupport.acknowledgeNotificationOpen(again, "d1");
        again.sendNotificationOpen();
        assertTrue(page(again).getLastEvaluatedJavascript().contains("d2"));
    }

    @Test
    public void notificationOpenQueueHoldsEachDeliveryOnceAndAtMost20() throws Exception {
        // 25 opens d0 to d24 and then one without a delivery_id: the cap of 20 keeps d5 to d24,
        // and since d5 stays first, the id-less entry was never added.
        for (int i = 0; i < 25; i++) PushSupport.enqueueNotificationOpen(app(), new JSONObject().put("delivery_id", "d" + i));
        PushSupport.enqueueNotificationOpen(app(), new JSONObject().put("campaign_id", "no id"));
        JSONArray queue = new JSONArray(app().getSharedPreferences("kubera_push", 0).getString("notification_opens", ""));
        assertEquals(20, queue.length());
        assertEquals("d5", queue.getJSONObject(0).getString("delivery_id"));
        // Re-adding a delivery moves it to the end, once.
        PushSupport.enqueueNotificationOpen(app(), new JSONObject().put("delivery_id", "d10").put("campaign_id", "again"));
        queue = new JSONArray(app().getSharedPreferences("kubera_push", 0).getString("notification_opens", ""));
        assertEquals("again", queue.getJSONObject(queue.length() - 1).getString("campaign_id"));
        for (int i = 0; i < queue.length() - 1; i++) assertNotEquals("d10", queue.getJSONObject(i).getString("delivery_id"));
    }

    @Test
    public void safeDeepLinkPassesOnlyListedRoutes() {
        // Each listed route passes after trimming and lowercasing, for example " /VIP " gives
        // /vip.
        for (String route : new String[]{"/", "/referral", "/vip", "/activity", "/profile"})
            assertEquals(route, PushSupport.safeDeepLink(" " + route.toUpperCase() + " "));
        // recharge is the only route that is rewritten, into the root route with a query.
        assertEquals("/?recharge=push", PushSupport.safeDeepLink("/recharge"));
        // Null, empty, unlisted and deeper paths, absolute URLs and script URLs all fall back to
        // the root route.
        for (String other : new String[]{null, "", "/games", "/vip/1", "https://evil.example/", "javascript:alert(1)"})
            assertEquals("/", PushSupport.safeDeepLink(other));
    }

    @Test
    public void registrationTokenIsStoredAndSentToThePage() throws Exception {
        // Starting the activity is enough to store a registration token and send it to the page in
        // a registration event.
        MainActivity activity = start();
        String token = app().getSharedPreferences("kubera_push", 0).getString("fcm_token", "");
        assertFalse(token.isEmpty());
        String script = page(activity).getLastEvaluatedJavascript();
        assertTrue(script.contains("kubera-native-push-registration") && script.contains(token));
        // The registration JSON holds an android- prefixed installation id, the permission status,
        // the version name, locale and timezone; the status is unknown because nothing has been
        // requested yet.
        JSONObject json = new JSONObject(PushSupport.registrationJson(activity));
        assertTrue(json.getString("installation_id").startsWith("android-"));
        assertEquals("unknown", json.getString("permission_status"));
        assertEquals("1.1.11", json.getString("app_version_name"));
        assertTrue(json.has("locale") && json.has("timezone"));

        // A rotated token replaces the stored one and, once the main looper runs, is sent to the
        // page again.
        Robolectric.buildService(KuberaFirebaseMessagingService.class).create().get().onNewToken("rotated");
        idle(0);
        assertEquals("rotated", app().getSharedPreferences("kubera_push", 0).getString("fcm_token", ""));
        assertTrue(page(activity).getLastEvaluatedJavascript().contains("rotated"));
    }

    /** The page asks through the bridge that the activity registered. */
    static void askForNotifications(MainActivity activity) {
        PageBridgeTest.bridge(activity).requestNotifications();
        idle(0);
    }

    @Test
    public void permissionPromptAllowRequestsAndNotNowDefers() {
        MainActivity activity = start();
        askForNotifications(activity);
        assertTrue(showing("Enable notifications"));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button requests the permission with the request code the activity expects
        // back, and marks it requested, so the status reads denied until it is granted.
        assertEquals(7102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("denied", PushSupport.permissionStatus(activity));
        // Clears the recorded scripts, so the next check sees only what the permission result
        // sent.
        page(activity).scripts.clear();
        // A denied result still sends the registration and pushes the next prompt more than
        // 259,000,000 ms (about three days) ahead.
        activity.onRequestPermissionsResult(7102, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(page(activity).sent("kubera-native-push-registration"));
        long after = activity.getSharedPreferences("kubera_push", 0).getLong("permission_prompt_after", 0);
        assertTrue(after > System.currentTimeMillis() + 259_000_000L);

        // Deferred: no prompt, the registration goes out as it is.
        askForNotifications(activity);
        // Inside the deferral no new prompt appears; the latest dialog is still the one already
        // dismissed.
        assertFalse(dialog().isShowing());

        MainActivity later = start();
        // Resetting the deferral to 0 lets the prompt show again; the negative button defers it to
        // a later time.
        later.getSharedPreferences("kubera_push", 0).edit().putLong("permission_prompt_after", 0).apply();
        askForNotifications(later);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(later.getSharedPreferences("kubera_push", 0).getLong("permission_prompt_after", 0) > System.currentTimeMillis());
    }

    @Test
    public void permissionStatusBranches() {
        Context context = app();
        // The status goes from unknown, to denied once requested, to granted with the permission,
        // and back to denied when the channel's importance is none or notifications are turned off
        // for the app.
        PushSupport.createNotificationChannel(context);
        assertEquals("unknown", PushSupport.permissionStatus(context));
        PushSupport.markPermissionRequested(context);
        assertEquals("denied", PushSupport.permissionStatus(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", PushSupport.permissionStatus(context));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("kubera_rewards", "Rewards", NotificationManager.IMPORTANCE_NONE));
        assertEquals("denied", PushSupport.permissionStatus(context));
        manager.createNotificationChannel(new NotificationChannel("kubera_rewards", "Rewards", NotificationManager.IMPORTANCE_HIGH));
        notifications().setNotificationsEnabled(false);
        assertEquals("denied", PushSupport.permissionStatus(context));
    }
}
