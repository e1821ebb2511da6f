package app.webview;

import android.webkit.ValueCallback;

import com.k108.kubera.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Handles evaluateJavascript results; the value arrives as a JSON-encoded string such as "true".
 */
public final class JsValueCallback implements ValueCallback {
    public final int callbackId;
    public final MainActivity activity;

    public JsValueCallback(MainActivity activity, int callbackId) {
        this.callbackId = callbackId;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        switch (this.callbackId) {
            case 0: {
                MainActivity activity = this.activity;
                String value = (String) obj;
                // "false" means the page had no budget hook, so progress is finished here.
                if (activity.active && "false".equals(value)) {
                    activity.finishLoadingProgress();
                    return;
                }
                return;
            }
            default: {
                String value = (String) obj;
                WeakReference weakReference = MainActivity.activeInstance;
                MainActivity activity = this.activity;
                activity.getClass();
                // A page reply of true means JavaScript handled back; anything else falls back to
                // native back or exit.
                if ("true".equals(value)) {
                    return;
                }
                activity.handleBackOrExit();
                return;
            }
        }
    }
}
