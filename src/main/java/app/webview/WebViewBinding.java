package app.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.k108.kubera.MainActivity;
import com.k108.kubera.PushSupport;

/**
 * The page bridge, exposed to the page as KuberaNative on the WebView it was made for. Calls come
 * on a JavaScript thread; each hands its work to the UI thread, where it does nothing once that
 * WebView has been replaced or the activity destroyed.
 */
public final class WebViewBinding {
    public final MainActivity activity;
    public final WebView view;

    public WebViewBinding(MainActivity activity, WebView view) {
        this.activity = activity;
        this.view = view;
    }

    /** The page takes back presses while enabled (see MainActivity.onBackPressed). */
    @JavascriptInterface
    public void setBackHandler(boolean enabled) {
        // Posted like every call here, so a page in a replaced WebView cannot turn on back
        // handling.
        post(() -> activity.jsBackEnabled = enabled);
    }

    /** The page is up: it may now handle media downloads and long presses, and the loader ends. */
    @JavascriptInterface
    public void ready() {
        post(() -> {
            // Set in the same UI turn and before ActionTask 1 runs, so that task already sees
            // alive.
            activity.alive = true;
            new ActionTask(this, 1).run();
        });
    }

    @JavascriptInterface
    public void exitApp() {
        post(new ActionTask(this, 0));
    }

    @JavascriptInterface
    public void goBack() {
        post(new ActionTask(this, 2));
    }

    @JavascriptInterface
    public void requestNotifications() {
        post(new ActionTask(this, 3));
    }

    /** Ends the loader after delayMs unless the page navigates meanwhile. */
    @JavascriptInterface
    public void finishLoadingAfter(long delayMs) {
        // The epoch is read on the UI thread when the delay starts, so a page start before delayMs
        // elapse leaves the loader running.
        post(() -> activity.handler.postDelayed(new DelayedTask(this, activity.navigationEpoch, 1), delayMs));
    }

    /** While preparing, the restore dialog follows when the page is still preparing after timeoutMs. */
    @JavascriptInterface
    public void setPreparingAssets(boolean preparing, long timeoutMs) {
        post(() -> {
            activity.preparingAssets = preparing;
            // Only starting a preparation starts a timer. Clearing preparingAssets before it fires
            // is what keeps the restore dialog away.
            if (preparing) {
                activity.handler.postDelayed(new DelayedTask(this, activity.navigationEpoch, 0), timeoutMs);
            }
        });
    }

    @JavascriptInterface
    public void setPlayer(String playerId) {
        post(() -> PushSupport.setOwner(activity, playerId));
    }

    /** The page has handled this notification open; the next queued one is sent. */
    @JavascriptInterface
    public void acknowledgeNotificationOpen(String deliveryId) {
        post(() -> {
            PushSupport.acknowledgeNotificationOpen(activity, deliveryId);
            // StartupTask 8 then sends the next queued open to the page.
            new StartupTask(activity, 8).run();
        });
    }

    private void post(Runnable work) {
        activity.handler.post(() -> {
            // Both checks run when the work executes, not when the page called, so work queued
            // before a reload or destroy is dropped.
            if (view == activity.webView && !activity.destroyed) {
                work.run();
            }
        });
    }
}
