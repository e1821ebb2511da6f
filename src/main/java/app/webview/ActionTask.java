/*
 * Runs one of four UI actions for a WebView binding, chosen by mode. Each action first checks that
 * the binding's view is still the activity's current WebView and that the activity is not
 * destroyed, so work queued for a replaced WebView does nothing. Mode 0 handles a pending finish,
 * mode 1 the end of load progress and mode 2 back navigation. Any other mode handles notification
 * permission and push registration.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.k108.kubera.MainActivity;
import com.k108.kubera.R;

public final class ActionTask implements Runnable {
    public final int mode;
    public final WebViewBinding owner;

    public ActionTask(WebViewBinding owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (owner.view == owner.activity.webView && !owner.activity.destroyed &&
                        owner.activity.backRequestedAt > 0) {
                    long now = SystemClock.uptimeMillis();
                    // A back request counts only within 120000 ms of being stored, and it is
                    // cleared before finish so it cannot act twice. Example: stored at 1000, a run
                    // at 50000 finishes the activity, while a run at 130000 leaves the request
                    // set.
                    if (now - owner.activity.backRequestedAt < 120000) {
                        owner.activity.backRequestedAt = 0;
                        owner.activity.finish();
                    }
                }
                return;
            case 1:
                if (owner.view == owner.activity.webView && !owner.activity.finished && !owner.activity.destroyed) {
                    owner.activity.finishLoadingProgress();
                }
                return;
            case 2:
                if (owner.view != owner.activity.webView || owner.activity.destroyed) {
                    return;
                }
                // This steps back through the WebView history; when no history is left, it loads
                // the base URL with the fragment "#/".
                if (owner.activity.webView != null && owner.activity.webView.canGoBack()) {
                    owner.activity.webView.goBack();
                } else if (owner.activity.webView != null) {
                    owner.activity.webView.loadUrl(owner.activity.buildBaseUrl() + "#/");
                }
                return;
            default:
                if (owner.view != owner.activity.webView || owner.activity.destroyed) {
                    return;
                }
                MainActivity activity = owner.activity;
                // Below API 33 there is no runtime grant to ask for, so there, or when the grant
                // is already held, registration proceeds at once without a prompt.
                if (Build.VERSION.SDK_INT >= 33 &&
                        activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    // fall through to permission check
                } else {
                    activity.sendPushRegistration();
                    return;
                }
                // notification permission not granted
                if (Build.VERSION.SDK_INT >= 33 &&
                        activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    activity.sendPushRegistration();
                    return;
                }
                // The stored time defaults to 0, so the first check always shows the prompt. While
                // the current time is before a later stored value, registration goes ahead without
                // asking.
                long nextPromptAt = activity.getSharedPreferences("kubera_push", Context.MODE_PRIVATE)
                        .getLong("permission_prompt_after", 0);
                if (System.currentTimeMillis() >= nextPromptAt) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.enable_notifications)
                            .setMessage(R.string.notifications_prompt_message)
                            .setPositiveButton(
                                    "Allow",
                                    new DialogClickListener(2, activity)
                            )
                            .setNegativeButton(
                                    "Not now",
                                    new DialogClickListener(3, activity)
                            )
                            .setOnCancelListener(
                                    new DialogCancelListener(activity, 0)
                            )
                            .setCancelable(true)
                            .show();
                } else {
                    activity.sendPushRegistration();
                }
        }
    }
}
