package app.webview;

import android.content.DialogInterface;

import com.k108.kubera.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Button handler that only closes its dialog.
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        WeakReference weakReference = MainActivity.activeInstance;
        dialogInterface.dismiss();
    }
}
