/*
 * Robolectric tests that call the page bridge the way the page would, idle the main looper so the
 * work each call posted can run, and then check the activity's flags, dialogs, loaded URLs and the
 * scripts sent back to the page. Each test starts fresh activities through the shared helpers, and
 * the recording WebView shadow plays the page's side. The last test checks that a bridge kept from
 * a replaced WebView changes nothing.
 */
package com.k108.kubera;

import static com.k108.kubera.Kubera.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.webview.WebViewBinding;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageBridgeTest {

    /**
     * Fetches the object the activity registered under that interface name; the cast fails the
     * test if anything else is registered there.
     */
    static WebViewBinding bridge(MainActivity activity) {
        return (WebViewBinding) page(activity).getJavascriptInterface("KuberaNative");
    }

    @Test
    public void pageHandledBackThenExitAppFinishesOnce() {
        MainActivity activity = start();
        bridge(activity).setBackHandler(true);
        // Bridge calls only post to the main handler, so idle(0) is needed before the flag is set
        // and onBackPressed can see it.
        idle(0);
        activity.onBackPressed();
        RecordingWebView page = page(activity);
        // With the page's back handler on, a back press sends a back-event script instead of
        // acting natively; answering true means the page took the press, so no exit dialog
        // appears.
        assertTrue(page.getLastEvaluatedJavascript().contains("'kubera-native-back'"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(dialog());
        bridge(activity).exitApp();
        idle(0);
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.backRequestedAt);

        MainActivity unhandled = start();
        bridge(unhandled).setBackHandler(true);
        idle(0);
        unhandled.onBackPressed();
        // A false answer means the page did not handle back, so the native exit dialog is shown
        // instead.
        page(unhandled).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(showing("See you tomorrow"));
        // With the exit dialog up and two minutes idled, exitApp from the page leaves this
        // activity running.
        idle(120000);
        bridge(unhandled).exitApp();
        idle(0);
        assertFalse(unhandled.isFinishing());
    }

    @Test
    public void readyEndsTheLoader() {
        MainActivity activity = start();
        bridge(activity).ready();
        idle(0);
        // ready() sets alive and runs the loader-ending action, which shows up here as progress
        // 100.
        assertTrue(activity.alive);
        assertEquals(100, activity.progress);
    }

    @Test
    public void goBackUsesHistoryElseHome() {
        MainActivity activity = start();
        // With history, goBack steps back once through the WebView; without it, the base URL with
        // its version query and the root route is loaded.
        page(activity).setCanGoBack(true);
        bridge(activity).goBack();
        idle(0);
        assertEquals(1, page(activity).getGoBackInvocations());
        page(activity).setCanGoBack(false);
        bridge(activity).goBack();
        idle(0);
        assertEquals("https://main-site.example/?apk=1.1.12#/", page(activity).getLastLoadedUrl());
    }

    @Test
    public void requestNotificationsAsksForPermission() {
        MainActivity activity = start();
        bridge(activity).requestNotifications();
        idle(0);
        assertTrue(showing("Enable notifications"));
    }

    @Test
    public void finishLoadingAfterEndsTheLoaderUnlessThePageNavigated() {
        MainActivity activity = start();
        // The delayed end is tagged with the current navigation epoch: at 4000 ms progress is
        // still below 100, and at 5000 ms it reaches 100.
        bridge(activity).finishLoadingAfter(5000);
        idle(4000);
        assertTrue(activity.progress < 100);
        idle(1000);
        assertEquals(100, activity.progress);

        MainActivity moved = start();
        bridge(moved).finishLoadingAfter(5000);
        idle(0);
        // A page start between scheduling and firing counts as a navigation, so the earlier
        // delayed end leaves progress below 100.
        page(moved).getWebViewClient().onPageStarted(moved.webView, "https://main-site.example/#/vip", null);
        idle(5000);
        assertTrue(moved.progress < 100);
    }

    @Test
    public void preparingAssetsTooLongOffersRestore() {
        MainActivity activity = start();
        // Preparing with an 8000 ms timeout that is never cleared brings the restore dialog with
        // the reason asset_preparation_failed.
        bridge(activity).setPreparingAssets(true, 8000);
        idle(8000);
        assertTrue(showing("Restore Kubera"));
        assertEquals("asset_preparation_failed", activity.restoreReason);

        MainActivity ready = start();
        bridge(ready).setPreparingAssets(true, 8000);
        idle(1000);
        // Clearing preparing after 1000 ms means the check at 8000 ms finds nothing to restore, so
        // restoreReason stays null.
        bridge(ready).setPreparingAssets(false, 0);
        idle(8000);
        assertNull(ready.restoreReason);
    }

    @Test
    public void setPlayerStoresTheOwnerAndClearsAnotherPlayersNotifications() {
        MainActivity activity = start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted before any owner is set; setting a player stores its id and
        // clears what was shown.
        manager.notify(1, new Notification.Builder(activity, "kubera_rewards").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        bridge(activity).setPlayer("p-1");
        idle(0);
        assertEquals("p-1", activity.getSharedPreferences("kubera_push", 0).getString("player_id", ""));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void acknowledgedOpenLeavesTheQueueAndTheNextIsSent() throws Exception {
        MainActivity activity = start();
        // Two opens are queued; acknowledging d1 drops it, and the bridge then sends the next one,
        // d2, to the page.
        PushSupport.enqueueNotificationOpen(activity, new JSONObject().put("delivery_id", "d1"));
        PushSupport.enqueueNotificationOpen(activity, new JSONObject().put("delivery_id", "d2"));
        bridge(activity).acknowledgeNotificationOpen("d1");
        idle(0);
        assertTrue(PushSupport.peekNotificationOpen(activity).contains("d2"));
        String sent = page(activity).getLastEvaluatedJavascript();
        assertTrue(sent.contains("kubera-native-notification-open") && sent.contains("d2"));
    }

    @Test
    public void aReplacedWebViewsBridgeChangesNothing() {
        MainActivity activity = start();
        WebViewBinding stale = bridge(activity);
        // reloadWebView swaps in a new WebView, so each call on the old bridge fails the posted
        // check that its view is still the activity's and is dropped.
        activity.reloadWebView(activity.webView);
        stale.setBackHandler(true);
        stale.ready();
        stale.setPreparingAssets(true, 10);
        stale.setPlayer("p-2");
        stale.exitApp();
        idle(100);
        assertFalse(activity.jsBackEnabled || activity.alive || activity.preparingAssets || activity.isFinishing());
        assertEquals("", activity.getSharedPreferences("kubera_push", 0).getString("player_id", ""));
        // The new WebView gets its own bridge instance.
        assertNotSame(stale, bridge(activity));
    }
}
