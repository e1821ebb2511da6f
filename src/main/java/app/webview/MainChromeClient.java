/*
 * Connects page events in the activity's WebView to native behaviour. Alerts become app dialogs,
 * and new-window requests open the touched link externally. File choosers are allowed only on
 * https pages whose host isTrustedHost accepts, and reported load progress is capped.
 */
package app.webview;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.k108.kubera.MainActivity;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setTitle("Kubera")
                .setMessage(message)
                .setPositiveButton(
                        "OK",
                        new DialogClickListener(5, result)
                )
                .setCancelable(false)
                .show();
        // Returning true marks the alert as handled here. The dialog cannot be cancelled, so it
        // closes only through OK, whose listener holds the JsResult.
        return true;
    }

    @Override
    public boolean onCreateWindow(
            WebView view,
            boolean dialog,
            boolean userGesture,
            Message resultMsg
    ) {
        String target = null;
        WebView.HitTestResult result = view.getHitTestResult();
        if (result != null) {
            target = result.getExtra();
        }

        if (target != null) {
            activity.openExternally(Uri.parse(target));
        }

        // Returning false creates no window; a touch with no link target opens nothing.
        return false;
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params
    ) {
        String currentUrl = webView.getUrl() == null ? "" : webView.getUrl();
        Uri uri = Uri.parse(currentUrl);
        String host = MainActivity.toLowerOrEmpty(uri.getHost());
        boolean trusted = "https".equals(uri.getScheme()) && activity.isTrustedHost(host);
        // A null URL becomes an empty string with no scheme and is refused like any non-https
        // page. Refusing passes null and returns true, which ends the request so the page can ask
        // again.
        if (!trusted) {
            callback.onReceiveValue(null);
            return true;
        }

        return activity.fileChooser.show(callback, params);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (!activity.watchdogArmed) {
            // Progress is capped at 90, or at 10 while a reload is pending, so 100 shows as 90.
            // Nothing is reported while the watchdog is armed.
            activity.setLoadProgress(Math.min(
                    activity.reloadPending ? 10 : 90,
                    newProgress
            ));
        }
    }
}
