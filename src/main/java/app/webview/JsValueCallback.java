package app.webview;

import android.webkit.ValueCallback;

import com.k108.kubera.MainActivity;

/**
 * Handles script results from evaluateJavascript, with callbackId choosing how. Values arrive
 * JSON-encoded, so booleans come as "true" and "false".
 */
public final class JsValueCallback implements ValueCallback<String> {
    public final int callbackId;
    public final MainActivity activity;

    public JsValueCallback(MainActivity activity, int callbackId) {
        this.callbackId = callbackId;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        switch (this.callbackId) {
            case 0: {
                // Id 0 is the startup-budget script from StartupTask case 0. A result of "false"
                // means the page had no hook, so progress ends here while the splash is active.
                if (activity.active && "false".equals(value)) {
                    activity.finishLoadingProgress();
                    return;
                }
                return;
            }
            default: {
                // For other ids, "true" means the page handled back. Anything else, including null
                // or "null", goes to the native back-or-exit path.
                if ("true".equals(value)) {
                    return;
                }
                activity.handleBackOrExit();
                return;
            }
        }
    }
}
