package app.webview;

import android.content.DialogInterface;
import android.net.Uri;

import com.k108.kubera.MainActivity;

/**
 * Opens the update download; a forced update shows the dialog again so it cannot be dismissed.
 */
public final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final boolean keepOpen;
    public final String title;
    public final String message;

    public DownloadConfirmListener(MainActivity activity, String url, String title, String message, boolean keepOpen) {
        this.activity = activity;
        this.url = url;
        this.keepOpen = keepOpen;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.updateDialogShown = false;
        // An empty or null url falls back to the site's /download/ page.
        activity.openExternally(Uri.parse((url == null || url.isEmpty()) ? activity.baseUrl + "/download/" : url));
        if (keepOpen) {
            activity.showUpdateDialog(true, title, message, url);
        }
    }
}
