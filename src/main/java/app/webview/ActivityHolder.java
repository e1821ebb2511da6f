package app.webview;

import com.k108.kubera.MainActivity;
import com.k108.kubera.WebViewHealthMonitor;

/**
 * Holds the activity for the renderer watchdog: its timers run on the activity's handler, and its
 * probes and decisions act on the activity's WebView and restore dialog.
 */
public final class ActivityHolder implements WebViewHealthMonitor.Scheduler, WebViewHealthMonitor.Listener {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void post(Runnable task, long delayMs) {
        activity.handler.postDelayed(task, delayMs);
    }

    @Override
    public void cancel(Runnable task) {
        activity.handler.removeCallbacks(task);
    }

    @Override
    public void probe(long token) {
        if (activity.webView != null) {
            activity.webView.evaluateJavascript("'kubera-alive'", new AliveCheckCallback(activity, activity.webView, activity.navigationEpoch, token));
        }
    }

    @Override
    public void responsive() {
        // Only a dialog raised for an unresponsive renderer is dismissed; other restore reasons
        // stay.
        if ("renderer_unresponsive".equals(activity.restoreReason)
                || "renderer_unresponsive".equals(activity.pendingRestoreReason)) {
            activity.dismissDialogs();
        }
    }

    @Override
    public void stalled() {
        activity.showRestoreDialog("renderer_unresponsive");
    }
}
