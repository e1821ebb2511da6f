/*
 * Reacts to the renderer state of the activity's current WebView. A responsive renderer restarts
 * the watchdog only while the activity is resumed and not finished. An unresponsive one opens the
 * restore dialog with the reason renderer_unresponsive. Callbacks for any other WebView are
 * ignored.
 */
package app.webview;

import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

import com.k108.kubera.MainActivity;

public final class RenderProcessWatcher extends WebViewRenderProcessClient {
    public final MainActivity activity;

    public RenderProcessWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) {
        if (view != activity.webView || !activity.resumed ||
                activity.finished) {
            return;
        }
        // Re-arm the watchdog and probe the renderer again shortly.
        activity.watchdog.start();
    }

    @Override
    public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) {
        if (view == activity.webView) {
            activity.showRestoreDialog("renderer_unresponsive");
        }
    }
}
