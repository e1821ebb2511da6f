/*
 * Turns the load events of the activity's single WebView into activity state. A page start bumps
 * the navigation epoch and arms a load timeout. A page finish ends the progress and starts the
 * watchdog. A main-frame error shows the restore dialog. A lost renderer destroys the WebView and
 * then either recreates it or asks the user. The handlers first check that the event belongs to
 * activity.webView, so events from a discarded view do nothing. Callbacks compare the snapshots
 * they captured with navigationEpoch to drop stale results.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.k108.kubera.MainActivity;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        if (webView != this.activity.webView || this.activity.destroyed || this.activity.finished) {
            return;
        }
        // This block runs only while watchdogArmed is false, and it sets the flag. Repeated
        // finishes post no further callbacks until the flag is cleared elsewhere.
        if (!this.activity.watchdogArmed) {
            this.activity.watchdogArmed = true;
            // If a reload is pending while the splash is active, progress is set to 10 instead.
            // Otherwise the draw callback ends the progress, but only for the epoch captured here.
            if (!this.activity.reloadPending || !this.activity.active) {
                long navigationId = this.activity.navigationEpoch;
                webView.postVisualStateCallback(navigationId, new PageVisualStateCallback(this, webView, navigationId));
            } else {
                this.activity.setLoadProgress(10);
            }
        }
        // The watchdog runs only while the activity is resumed.
        if (this.activity.resumed) {
            this.activity.watchdog.start();
        }
        // Push registration and the notification-open event are sent again after each finished
        // load that passes the checks above.
        this.activity.sendPushRegistration();
        this.activity.sendNotificationOpen();
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        if (webView != this.activity.webView || this.activity.destroyed) {
            return;
        }
        // Bumping the epoch makes any pending draw or probe callback from the previous page fail
        // its epoch check.
        this.activity.navigationEpoch++;
        this.activity.finished = false;
        this.activity.startUrl = url;
        this.activity.rootUrl = this.activity.resolveRoute(url);
        this.activity.jsBackEnabled = false;
        this.activity.dismissDialogs();
        this.activity.watchdog.stop();
        // The timeout is removed before it is posted. Back-to-back starts therefore leave one
        // pending timeout, which fires LOAD_TIMEOUT_MS after the latest start.
        if (this.activity.active && this.activity.resumed) {
            this.activity.handler.removeCallbacks(this.activity.loadTimeoutTask);
            this.activity.handler.postDelayed(this.activity.loadTimeoutTask, MainActivity.LOAD_TIMEOUT_MS);
        }
        // A file chooser opened by the previous page is cancelled.
        this.activity.fileChooser.cancel();
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Subresource errors are ignored. A main-frame failure such as ERROR_HOST_LOOKUP (-2)
        // becomes the reason main_frame_error_-2.
        if (webView != this.activity.webView || !webResourceRequest.isForMainFrame()) {
            return;
        }
        String reason = "main_frame_error_" + webResourceError.getErrorCode();
        if (activity.destroyed) {
            return;
        }
        // Setting finished stops PageVisualStateCallback from ending progress for the failed page.
        // The watchdog and the timeout are stopped so they cannot raise a second dialog.
        activity.finished = true;
        activity.watchdog.stop();
        activity.handler.removeCallbacks(activity.loadTimeoutTask);
        activity.recordWebViewFailure(reason);
        activity.showRestoreDialog(reason);
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        // Only main-frame statuses of 400 or more count. For example, a 404 becomes
        // main_frame_http_404, while a 302 returns here.
        if (webView != this.activity.webView || !webResourceRequest.isForMainFrame() || webResourceResponse.getStatusCode() < 400) {
            return;
        }
        String reason = "main_frame_http_" + webResourceResponse.getStatusCode();
        if (activity.destroyed) {
            return;
        }
        activity.finished = true;
        activity.watchdog.stop();
        activity.handler.removeCallbacks(activity.loadTimeoutTask);
        activity.recordWebViewFailure(reason);
        activity.showRestoreDialog(reason);
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        boolean didCrash = renderProcessGoneDetail.didCrash();
        // Only the current WebView is torn down. Clearing the reference and bumping the epoch make
        // in-flight callbacks from the dead view fail their checks.
        if (webView == activity.webView && !activity.destroyed) {
            activity.recordWebViewFailure(activity.userRestartRequested ? "renderer_restarted_by_user" : didCrash ? "renderer_crashed" : "renderer_killed");
            activity.watchdog.stop();
            activity.handler.removeCallbacks(activity.loadTimeoutTask);
            activity.webView = null;
            activity.navigationEpoch++;
            activity.fileChooser.cancel();
            activity.container.removeView(webView);
            webView.destroy();
            activity.jsBackEnabled = false;
            // uptimeMillis does not count deep sleep. For example, if lastRecreateAt is 50000 and
            // the renderer dies at 70000, the 20000 ms gap is compared with RECOVERY_COOLDOWN_MS.
            long uptimeMillis = SystemClock.uptimeMillis();
            // Recreate automatically at most once a minute unless the user asked for it
            if (activity.resumed && (activity.userRestartRequested || activity.lastRecreateAt == 0 || uptimeMillis - activity.lastRecreateAt >= MainActivity.RECOVERY_COOLDOWN_MS)) {
                // userRestartRequested is cleared on both branches, so one request covers exactly
                // one renderer loss.
                activity.lastRecreateAt = uptimeMillis;
                activity.userRestartRequested = false;
                activity.reloadWebView(null);
            } else {
                activity.userRestartRequested = false;
                activity.showRestoreDialog("renderer_unavailable");
            }
        }
        // Returning true reports the loss as handled, which keeps the app process alive. This
        // value is returned for a WebView that is not current as well.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning true cancels the load. The String overload parses the URL and applies the same
        // check.
        return MainActivity.shouldBlockNavigation(this.activity, webResourceRequest.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return MainActivity.shouldBlockNavigation(this.activity, Uri.parse(url));
    }
}
