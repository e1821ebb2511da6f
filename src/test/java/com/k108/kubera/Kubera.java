package com.k108.kubera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android would and plays the WebView's part in the tests. */
final class Kubera {
    private Kubera() {
    }

    static MainActivity start() {
        return start(new Intent());
    }

    static MainActivity start(Intent intent) {
        // setup() drives create, start, resume and visible, as a launch would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static RecordingWebView page(MainActivity activity) {
        // Works only while the test runs with the RecordingWebView shadow.
        return Shadow.extract(activity.webView);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock and runs every task due by then. idle(0) runs
        // only what is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One page load of the URL the WebView was asked for: started, progress, finished. */
    static WebViewClient load(MainActivity activity) {
        WebView view = activity.webView;
        String url = page(activity).getLastLoadedUrl();
        WebViewClient client = page(activity).getWebViewClient();
        // Same order as a real load: started, full progress, then finished.
        client.onPageStarted(view, url, null);
        page(activity).getWebChromeClient().onProgressChanged(view, 100);
        client.onPageFinished(view, url);
        return client;
    }

    /** load(), then the renderer draws the page: the visual-state callback it was given. */
    static void loadAndDraw(MainActivity activity) {
        load(activity);
        RecordingWebView page = page(activity);
        // Answers only the first visual-state request, with the id it was posted with.
        page.visualStates.get(0).onComplete(page.visualStateIds.get(0));
    }

    /** Taps a dialog button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static boolean showing(String title) {
        AlertDialog dialog = dialog();
        // contentEquals because the shadow's title is a CharSequence.
        return dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle());
    }
}
