/*
 * Second stage of a renderer liveness probe. It takes the result of a trivial script and, if the
 * probe still applies, asks the WebView for a visual-state callback so that the check also covers
 * drawing. The fields hold the WebView, the navigation epoch and the probe token as they were when
 * the probe was sent.
 */
package app.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.k108.kubera.MainActivity;

public final class AliveCheckCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final WebView webView;
    public final long navigationId;
    public final long rendererToken;

    public AliveCheckCallback(MainActivity activity, WebView webView, long navigationId, long rendererToken) {
        this.activity = activity;
        this.webView = webView;
        this.navigationId = navigationId;
        this.rendererToken = rendererToken;
    }

    /**
     * evaluateJavascript returns the result JSON-encoded, so the string literal comes back wrapped
     * in double quotes. Any other result, including null or "null", makes the probe end here
     * without a reply.
     */
    @Override
    public final void onReceiveValue(String result) {
        // Ignore answers from a replaced WebView, an old navigation or a stale probe
        if (webView != activity.webView || navigationId != activity.navigationEpoch || !activity.watchdog.isCurrent(rendererToken) || !"\"kubera-alive\"".equals(result)) {
            return;
        }
        // The renderer token is also the request id, and VisualStateHandler receives the same
        // snapshot of WebView, epoch and token.
        webView.postVisualStateCallback(rendererToken, new VisualStateHandler(activity, webView, navigationId, rendererToken));
    }
}
