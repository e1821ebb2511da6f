package app.webview;

import com.k108.kubera.MainActivity;

/**
 * Holds the activity for the renderer watchdog.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
