/*
 * Button handler shared by several dialogs. The action decides what the click does and which type
 * target must be: actions 0 to 4 cast target to MainActivity, and any other value casts it to
 * JsResult.
 */
package app.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.k108.kubera.MainActivity;
import com.k108.kubera.PushSupport;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0: {
                ((MainActivity) target).finish();
                return;
            }
            case 1:
                ((MainActivity) target).updateDialogShown = false;
                return;
            case 2: {
                // Action 2 records the request before the system permission prompt, and the result
                // is delivered with request code 7102.
                MainActivity activity = (MainActivity) target;
                PushSupport.markPermissionRequested(activity);
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7102);
                return;
            }
            case 3: {
                // Action 3 matches a cancelled rationale: it defers the rationale and still sends
                // push registration.
                MainActivity activity = (MainActivity) target;
                PushSupport.deferPermissionRationale(activity);
                activity.sendPushRegistration();
                return;
            }
            case 4: {
                // Action 4 matches a cancelled restore dialog and clears its stored state.
                MainActivity activity = (MainActivity) target;
                activity.restoreDialog = null;
                activity.restoreReason = null;
                return;
            }
            default:
                ((JsResult) target).confirm();
                return;
        }
    }
}
