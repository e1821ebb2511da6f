package app.webview;

import android.content.Context;
import android.view.View;

import com.k108.kubera.CyberLoadingProgressDrawable;
import com.k108.kubera.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import tasks.ActionRunnable;

/**
 * A Runnable whose taskId picks one of nine jobs on the activity. The jobs are: ending startup
 * progress, fading out and removing the splash, sending push registration, dispatching page
 * events, raising a load-stall dialog, sending the notification-open event, and two HTTP fetches
 * for the app origin and for update info. Case 1 chains into case 2 through the fade's end action.
 * Cases 5 and 6 block on the network and post their UI work through runOnUiThread. The other cases
 * touch views and the WebView directly.
 */
public final class StartupTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;

    public StartupTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The connection is declared outside the switch so that the finally blocks can disconnect
        // it.
        HttpURLConnection connection = null;
        switch (this.taskId) {
            case 0: {
                // The page's startup-budget hook is called, but native progress ends here whatever
                // the script returns. JsValueCallback may end the progress a second time when the
                // hook is missing.
                if (activity.active && !activity.destroyed && !activity.finished && activity.webView != null) {
                    activity.webView.evaluateJavascript("(function(){if(window.__finishKuberaApkStartupBudget){window.__finishKuberaApkStartupBudget();return true;}return false;})()", new JsValueCallback(activity, 0));
                    activity.finishLoadingProgress();
                    return;
                }
                return;
            }
            case 1: {
                // A 280 ms fade runs, then case 2. Nothing happens if the splash is no longer
                // active or has no layer.
                if (activity.active) {
                    View view = activity.splashLayer;
                    if (view != null) {
                        view.animate().alpha(0.0f).setDuration(280L).withEndAction(new StartupTask(activity, 2)).start();
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                // active is cleared first, so cases 0 and 7 and JsValueCallback stop treating the
                // splash as shown.
                activity.active = false;
                CyberLoadingProgressDrawable animation = activity.progressDrawable;
                if (animation != null) {
                    animation.stop();
                }
                VideoTextureView videoTextureView = activity.splashVideo;
                if (videoTextureView != null) {
                    // Setting destroyed before the release stops onSurfaceTextureAvailable from
                    // building a new player.
                    videoTextureView.destroyed = true;
                    videoTextureView.releasePlayer();
                }
                activity.splashLayer.setVisibility(View.GONE);
                // The completed flag is stored in the kubera_startup preferences.
                activity.getSharedPreferences("kubera_startup", Context.MODE_PRIVATE).edit().putBoolean("completed", true).apply();
                if (activity.webView == null || activity.destroyed) {
                    return;
                }
                // The window flag makes the hidden event fire once per page, even if this case
                // runs again.
                activity.webView.evaluateJavascript("if(!window.__kuberaBootHiddenMs){window.__kuberaBootHiddenMs=performance.now();window.dispatchEvent(new Event('kubera-apk-loader-hidden'));}", null);
                return;
            }
            case 3: {
                this.activity.sendPushRegistration();
                return;
            }
            case 4: {
                if (activity.webView != null) {
                    // Lets the page react to a push that has arrived.
                    activity.webView.evaluateJavascript("window.dispatchEvent(new Event('kubera-native-push-received'));", null);
                    return;
                }
                return;
            }
            case 5: {
                try {
                    // The connect and read timeouts are 2200 ms each. Only the first line of the
                    // body is read.
                    connection = (HttpURLConnection) new URL("https://app-config.example/functions/v1/app-domain-config").openConnection();
                    connection.setConnectTimeout(2200);
                    connection.setReadTimeout(2200);
                    connection.setRequestMethod("GET");
                    if (connection.getResponseCode() == 200) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String readLine = bufferedReader.readLine();
                        bufferedReader.close();
                        // A first line longer than 2048 characters is rejected, so the JSON must
                        // sit on one line.
                        if (readLine != null && readLine.length() <= 2048) {
                            String origin = new JSONObject(readLine).optString("origin", "");
                            String normalizedOrigin = MainActivity.normalizeAppUrl(origin);
                            // Only accept an origin that is already in normalized form
                            if (normalizedOrigin.equals(origin)) {
                                // The origin is saved only when it differs. ActionRunnable 7 is
                                // posted even when it is unchanged.
                                if (!normalizedOrigin.equals(activity.baseUrl)) {
                                    activity.baseUrl = normalizedOrigin;
                                    activity.getSharedPreferences("kubera_app_domain", Context.MODE_PRIVATE).edit().putString("primary_origin", normalizedOrigin).apply();
                                }
                                activity.runOnUiThread(new ActionRunnable(7, activity, normalizedOrigin));
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // The domain config is optional; the current origin stays in use.
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // The flag is cleared on success and on failure, so another request can start
                    // later.
                    activity.domainConfigRequested = false;
                }
                return;
            }
            case 6: {
                try {
                    // version.json is read under the current baseUrl with 6 s timeouts. Lines are
                    // joined without newlines before parsing.
                    connection = (HttpURLConnection) new URL(activity.baseUrl + "/apk/version.json").openConnection();
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    connection.setRequestMethod("GET");
                    int responseCode = connection.getResponseCode();
                    if (responseCode >= 200 && responseCode < 300) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            } else {
                                sb.append(line);
                            }
                        }
                        bufferedReader.close();
                        JSONObject json = new JSONObject(sb.toString());
                        // A missing versionCode defaults to 15, which fails the greater-than-15
                        // test, so no prompt is shown. A value of 16 shows one. A missing apkUrl
                        // falls back to the download page.
                        int versionCode = json.optInt("versionCode", 15);
                        boolean forceUpdate = json.optBoolean("forceUpdate", false);
                        String apkUrl = json.optString("apkUrl", activity.baseUrl + "/download/");
                        String version = json.optString("version", "");
                        String notes = json.optString("notes", "A new version is available.");
                        if (versionCode > 15) {
                            activity.runOnUiThread(new UpdatePromptTask(activity, version, notes, apkUrl, forceUpdate));
                        }
                    }
                } catch (Exception ignored) {
                    // Update checks fail silently.
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Cleared in finally, just like domainConfigRequested above.
                    activity.updateCheckRequested = false;
                }
                return;
            }
            case 7: {
                // loading_stalled is raised only while the splash is still active.
                if (activity.active && !activity.destroyed) {
                    activity.showRestoreDialog("loading_stalled");
                    return;
                }
                return;
            }
            default: {
                // Any other id sends the notification-open event.
                this.activity.sendNotificationOpen();
                return;
            }
        }
    }
}
