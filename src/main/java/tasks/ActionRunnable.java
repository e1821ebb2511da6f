package tasks;

import android.net.Uri;
import android.webkit.WebView;

import com.k108.kubera.DomainSwitchPolicy;
import com.k108.kubera.MainActivity;

/**
 * Follow-ups posted to the UI thread; mode picks the job and what arg must be.
 */
public final class ActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object arg;

    public ActionRunnable(int mode, MainActivity activity, Object arg) {
        this.mode = mode;
        this.activity = activity;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (mode) {
            // The domain config named an origin (arg): a page on another host moves to it at its
            // recovery route, unless it is on a busy route such as a game or a payment.
            case 7: {
                WebView webView = activity.webView;
                // Without a live WebView showing a URL there is no host to compare, so nothing
                // moves.
                if (activity.destroyed || webView == null || webView.getUrl() == null) {
                    return;
                }
                Uri page = Uri.parse(webView.getUrl());
                // The page host is lowered and the host of arg is compared as parsed, so arg must
                // already be lower case to match.
                String host = MainActivity.toLowerOrEmpty(page.getHost());
                String route = page.getFragment();
                if (!host.equals(Uri.parse((String) arg).getHost()) && !DomainSwitchPolicy.isBusyRoute(route)) {
                    // The page's own query and route detail are dropped. For example, #/vip?x=1 on
                    // another host becomes the new base URL plus #/vip.
                    webView.loadUrl(activity.buildBaseUrl() + "#" + DomainSwitchPolicy.recoveryRoute(route));
                }
                return;
            }
            // 3 s after the renderer of arg was terminated: no renderer-gone came while it is
            // still the activity's WebView, so it is rebuilt here.
            default:
                // Identity check: if the WebView was rebuilt meanwhile or the activity destroyed,
                // this does nothing.
                if (!activity.destroyed && arg == activity.webView) {
                    activity.userRestartRequested = false;
                    activity.reloadWebView((WebView) arg);
                }
        }
    }
}
