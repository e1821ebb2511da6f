/*
 * Carries one update check's result (version, notes, URL and whether it is mandatory) as a
 * Runnable; when run, it passes these values to the activity's update dialog, and it keeps no
 * other state.
 */
package app.webview;

import com.k108.kubera.MainActivity;

/**
 * Hands the update check's result to the activity on the UI thread.
 */
public final class UpdatePromptTask implements Runnable {
    public final MainActivity activity;
    public final String version;
    public final String notes;
    public final String url;
    public final boolean mandatory;

    public UpdatePromptTask(MainActivity activity, String version, String notes, String url, boolean mandatory) {
        this.activity = activity;
        this.version = version;
        this.notes = notes;
        this.url = url;
        this.mandatory = mandatory;
    }

    @Override
    public void run() {
        activity.showUpdateDialog(mandatory, version, notes, url);
    }
}
