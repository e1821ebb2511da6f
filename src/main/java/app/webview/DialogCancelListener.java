/*
 * Handles a dialog being cancelled, for example by back press or an outside touch. callbackId 0
 * handles the notification-permission rationale, and any other value handles the restore dialog.
 */
package app.webview;

import android.content.DialogInterface;

import com.k108.kubera.MainActivity;
import com.k108.kubera.PushSupport;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int callbackId;
    public final MainActivity activity;

    public DialogCancelListener(MainActivity activity, int callbackId) {
        this.callbackId = callbackId;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.callbackId) {
            case 0:
                // Cancelling the rationale defers it, but push registration is still sent.
                PushSupport.deferPermissionRationale(activity);
                activity.sendPushRegistration();
                return;
            default:
                // Once both fields are cleared, ActivityHolder.responsive no longer sees
                // renderer_unresponsive as the reason being shown.
                activity.restoreDialog = null;
                activity.restoreReason = null;
                return;
        }
    }
}
