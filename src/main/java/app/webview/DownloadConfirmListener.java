package app.webview;

import android.content.DialogInterface;
import android.net.Uri;

import com.k108.kubera.MainActivity;

/**
 * Confirm button of the update dialog. It opens the download link outside the app and, for a
 * mandatory update, shows the dialog again so it stays up.
 */
public final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final boolean mandatory;
    public final String version;
    public final String notes;

    public DownloadConfirmListener(MainActivity activity, String url, String version, String notes, boolean mandatory) {
        this.activity = activity;
        this.url = url;
        this.mandatory = mandatory;
        this.version = version;
        this.notes = notes;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The flag is cleared before the mandatory re-show below.
        activity.updateDialogShown = false;
        // A null or empty url falls back to baseUrl plus "/download/".
        activity.openExternally(Uri.parse((url == null || url.isEmpty()) ? activity.baseUrl + "/download/" : url));
        if (mandatory) {
            // The original url is passed on, so a null url falls back again on the next click.
            activity.showUpdateDialog(true, version, notes, url);
        }
    }
}
