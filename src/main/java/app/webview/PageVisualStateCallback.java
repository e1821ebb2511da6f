/*
 * Holds the WebView and the navigation epoch captured in onPageFinished, and compares them when
 * the WebView reports the page drawn.
 */
package app.webview;

import android.webkit.WebView;

// Ends the loading progress once the page has drawn, unless the navigation changed meanwhile.
public final class PageVisualStateCallback extends WebView.VisualStateCallback {
    public final AppWebViewClient client;
    public final WebView webView;
    public final long navigationId;

    public PageVisualStateCallback(AppWebViewClient client, WebView webView, long navigationId) {
        this.client = client;
        this.webView = webView;
        this.navigationId = navigationId;
    }

    @Override
    public final void onComplete(long requestId) {
        // The callback is dropped if the WebView was replaced, a new page bumped the epoch, or a
        // main-frame error set finished. requestId is not read because the epoch is kept in a
        // field.
        if (this.webView == this.client.activity.webView && this.navigationId == this.client.activity.navigationEpoch && !this.client.activity.finished) {
            this.client.activity.finishLoadingProgress();
        }
    }
}
