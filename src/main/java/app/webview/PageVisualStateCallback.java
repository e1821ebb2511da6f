package app.webview;

import android.webkit.WebView;

// Ends the loading progress once the page has drawn, unless the navigation changed meanwhile.
public final class PageVisualStateCallback extends android.webkit.WebView.VisualStateCallback {
    public final AppWebViewClient outer;
    public final WebView webView;
    public final long navigationId;

    public PageVisualStateCallback(AppWebViewClient outer, WebView webView, long navigationId) {
        this.outer = outer;
        this.webView = webView;
        this.navigationId = navigationId;
    }

    /**
     * navigationEpoch grows with each page start or renderer loss, so an older callback ends no
     * progress.
     */
    @Override
    public final void onComplete(long requestId) {
        if (this.webView == this.outer.activity.webView && this.navigationId == this.outer.activity.navigationEpoch && !this.outer.activity.finished) {
            this.outer.activity.finishLoadingProgress();
        }
    }
}
