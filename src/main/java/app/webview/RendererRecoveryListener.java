/*
 * Restore-dialog button. It clears the dialog state, then either terminates an unresponsive
 * renderer so that onRenderProcessGone rebuilds the WebView, or reloads directly.
 */
package app.webview;

import android.content.DialogInterface;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;

import com.k108.kubera.MainActivity;

import tasks.ActionRunnable;

public final class RendererRecoveryListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String reason;

    public RendererRecoveryListener(MainActivity activity, String reason) {
        this.activity = activity;
        this.reason = reason;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.restoreDialog = null;
        activity.restoreReason = null;
        if (activity.destroyed) {
            return;
        }
        WebView webView = activity.webView;
        if (webView != null) {
            // The current route is saved so the reload returns to it. With no WebView, rootUrl
            // keeps its value.
            activity.rootUrl = activity.resolveRoute(webView.getUrl());
        }
        // getWebViewRenderProcess needs API 29. The flag is set before terminate so that
        // onRenderProcessGone records renderer_restarted_by_user and skips the cooldown.
        if ("renderer_unresponsive".equals(reason) && webView != null && Build.VERSION.SDK_INT >= 29) {
            WebViewRenderProcess webViewRenderProcess = webView.getWebViewRenderProcess();
            if (webViewRenderProcess != null) {
                activity.userRestartRequested = true;
                if (webViewRenderProcess.terminate()) {
                    // A follow-up holding the old WebView is scheduled 3000 ms later.
                    activity.handler.postDelayed(new ActionRunnable(8, activity, webView), 3000L);
                    return;
                }
                // If terminate fails, the flag is reset and the code falls through to a plain
                // reload.
                activity.userRestartRequested = false;
            }
        }
        activity.reloadWebView(webView);
    }
}
