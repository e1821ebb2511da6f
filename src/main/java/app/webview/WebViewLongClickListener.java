package app.webview;

import android.view.View;
import android.webkit.WebView;

import com.k108.kubera.MainActivity;

/**
 * Decides whether a long press on the WebView is consumed. Returning true suppresses the default
 * context menu and text selection.
 */
public final class WebViewLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public WebViewLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        boolean trusted = activity.isCurrentPageTrusted();
        if (trusted || activity.alive) {
            WebView.HitTestResult hitTestResult = activity.webView.getHitTestResult();
            if (hitTestResult == null) {
                // When there is no hit result, the press is consumed only on a trusted page.
                return trusted;
            }
            int type = hitTestResult.getType();
            // Consume the long press: on trusted pages for everything but editable text,
            // otherwise only for images and image links.
            return trusted ? type != WebView.HitTestResult.EDIT_TEXT_TYPE
                    : type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        }
        // If the page is not trusted and alive is not set, the WebView keeps its default
        // long-press behaviour.
        return false;
    }
}
