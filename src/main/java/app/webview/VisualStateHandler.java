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
        // The renderer drew the expected frame: a matching token drops the timeout, reports the
        // renderer responsive and schedules the next probe; a stale one changes nothing.
        activity.watchdog.acknowledge(expectedToken);
    }
}
