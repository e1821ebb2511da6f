package app.webview;

import android.webkit.WebView;

import com.k108.kubera.MainActivity;

/**
 * Completion of one visual-state probe. It acts only for the same WebView and navigation epoch,
 * while the watchdog is armed, and when the token matches the outstanding one.
 */
public final class VisualStateHandler extends WebView.VisualStateCallback {
    public final MainActivity activity;
    public final WebView view;
    public final long navigationId;
    public final long expectedToken;

    public VisualStateHandler(
            MainActivity activity,
            WebView view,
            long navigationId,
            long expectedToken
    ) {
        this.activity = activity;
        this.view = view;
        this.navigationId = navigationId;
        this.expectedToken = expectedToken;
    }

    @Override
    public void onComplete(long token) {
        if (view != activity.webView || navigationId != activity.navigationEpoch) {
            return;
        }
        if (!activity.watchdog.armed) {
            return;
        }
        long pendingToken = activity.watchdog.pendingToken;
        // A token of 0 means no probe is outstanding. A different token is a late answer to an
        // older probe.
        if (pendingToken == 0L || pendingToken != expectedToken) {
            return;
        }
        // The renderer drew the expected frame: drop the timeout and schedule the next probe.
        activity.watchdog.pendingToken = 0L;
        activity.watchdog.timer.owner.handler.removeCallbacks(activity.watchdog.timeoutTask);
        MainActivity target = activity.watchdog.listener.activity;
        // Only a dialog raised for an unresponsive renderer is dismissed; other restore reasons
        // stay.
        if ("renderer_unresponsive".equals(target.restoreReason)
                || "renderer_unresponsive".equals(target.errorReason)) {
            target.dismissRestoreDialog();
        }
        activity.watchdog.timer.owner.handler.postDelayed(activity.watchdog.probeTask, 20000L);
    }
}
