/*
 * Runs a delayed check tied to one navigation. The token must still equal the activity's
 * navigationEpoch and the view must be the current WebView, so a task left from an earlier
 * navigation does nothing.
 */
package app.webview;

import com.k108.kubera.MainActivity;

public final class DelayedTask implements Runnable {
    public final int mode;
    public final WebViewBinding owner;
    public final long token;

    public DelayedTask(WebViewBinding owner, long token, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                if (owner.view == owner.activity.webView &&
                        this.token == owner.activity.navigationEpoch &&
                        !owner.activity.destroyed &&
                        owner.activity.preparingAssets) {
                    // If assets are still being prepared when the delay ends, the restore dialog
                    // opens with this reason.
                    owner.activity.showRestoreDialog("asset_preparation_failed");
                }
                return;
            default:
                if (owner.view == owner.activity.webView &&
                        this.token == owner.activity.navigationEpoch &&
                        !owner.activity.finished && !owner.activity.destroyed) {
                    // Besides the token check, a finished activity is skipped here as well.
                    owner.activity.finishLoadingProgress();
                }
        }
    }
}
