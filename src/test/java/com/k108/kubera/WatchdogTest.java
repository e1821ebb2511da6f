/*
 * Drives MainActivity's renderer watchdog under Robolectric with the recorded WebView, advancing
 * time with idle(). A liveness probe is the script 'kubera-alive', and the page replies through
 * the callback stored beside it. A visual-state callback stands for the renderer drawing the next
 * frame. The tests pin the timings (first probe 750 ms after the page draws, the next 20 s after
 * an answer, restore offered 12 s after an unanswered one). They also check that pausing stops
 * probing, that replies from an old navigation, WebView or renderer token are ignored, and how
 * reloads and renderer crashes rebuild the WebView.
 */
package com.k108.kubera;

import static com.k108.kubera.Kubera.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;

import app.webview.AliveCheckCallback;
import app.webview.VisualStateHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WatchdogTest {

    /**
     * Counts only scripts equal to the probe string, so other scripts sent to the page, even ones
     * containing it, are not counted.
     */
    static long probes(MainActivity activity) {
        return page(activity).scripts.stream().filter("'kubera-alive'"::equals).count();
    }

    /** The page answers the newest probe, then the renderer draws. */
    static void answer(MainActivity activity) {
        RecordingWebView page = page(activity);
        // answers holds one reply callback per script at the same index, so this replies to the
        // newest probe with the quoted JSON string the page would return.
        page.answers.get(page.scripts.lastIndexOf("'kubera-alive'")).onReceiveValue("\"kubera-alive\"");
        // visualStates and visualStateIds are paired by index; completing the last request with
        // its own id stands for the renderer drawing the frame that the reply asked for.
        int last = page.visualStates.size() - 1;
        page.visualStates.get(last).onComplete(page.visualStateIds.get(last));
    }

    @Test
    public void answeredProbeSchedulesTheNextIn20Seconds() {
        MainActivity activity = start();
        loadAndDraw(activity);
        // 749 ms after the draw nothing has been sent; one more millisecond sends the first probe,
        // so it fires at exactly 750 ms.
        idle(749);
        assertEquals(0, probes(activity));
        idle(1);
        assertEquals(1, probes(activity));
        answer(activity);
        // After an answer the next probe is due 20 000 ms later: at 19 999 ms there is still one
        // probe and no restore dialog, and the last millisecond sends probe two.
        idle(19999);
        assertEquals(1, probes(activity));
        assertNull(activity.restoreDialog);
        idle(1);
        assertEquals(2, probes(activity));
    }

    @Test
    public void resumeAndAResponsiveRendererProbeAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        loadAndDraw(activity);
        controller.pause();
        // While paused, a full minute passes without a single probe.
        idle(60000);
        assertEquals(0, probes(activity));
        controller.resume();
        idle(750);
        assertEquals(1, probes(activity));
        // The first probe is never answered, yet a renderer that reports itself responsive again
        // schedules another probe 750 ms later.
        page(activity).rendererClient.onRenderProcessResponsive(activity.webView, null);
        idle(750);
        assertEquals(2, probes(activity));
    }

    @Test
    public void unansweredProbeOffersRestoreUntilTheRendererAnswers() {
        MainActivity activity = start();
        loadAndDraw(activity);
        // The probe goes out at 750 ms and stays unanswered for 12 000 ms, which brings up the
        // restore dialog with the reason renderer_unresponsive.
        idle(750 + 12000);
        assertTrue(showing("Restore Kubera"));
        assertEquals("renderer_unresponsive", activity.restoreReason);
        // A late answer, followed by its frame, closes the dialog and clears restoreDialog.
        answer(activity);
        assertNull(activity.restoreDialog);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void staleAnswersChangeNothing() {
        MainActivity activity = start();
        loadAndDraw(activity);
        idle(750);
        RecordingWebView page = page(activity);
        AliveCheckCallback firstProbe = (AliveCheckCallback) page.answers.get(page.scripts.indexOf("'kubera-alive'"));
        // The page starts another load: the first probe now belongs to an old navigation.
        page.getWebViewClient().onPageStarted(activity.webView, "https://main-site.example/#/vip", null);
        page.getWebViewClient().onPageFinished(activity.webView, "https://main-site.example/#/vip");
        // Visual-state requests so far; an accepted reply would add one.
        int drawn = page.visualStates.size();
        // The reply from the old navigation is ignored.
        firstProbe.onReceiveValue("\"kubera-alive\"");
        idle(750);
        AliveCheckCallback current = (AliveCheckCallback) page.answers.get(page.scripts.lastIndexOf("'kubera-alive'"));
        // Right epoch and token but a different WebView instance: this reply must not request a
        // frame either, which the next assertion checks.
        new AliveCheckCallback(activity, new WebView(activity), activity.navigationEpoch, current.rendererToken)
                .onReceiveValue("\"kubera-alive\"");
        assertEquals(drawn, page.visualStates.size());
        // A frame completion for the live WebView and epoch but with the first probe's renderer
        // token does not count as an answer, so 12 s later restore is still offered.
        new VisualStateHandler(activity, activity.webView, activity.navigationEpoch, firstProbe.rendererToken)
                .onComplete(firstProbe.rendererToken);
        idle(12000);
        assertEquals("renderer_unresponsive", activity.restoreReason);
    }

    /**
     * Renderer whose terminate() reports the given result.
     */
    static WebViewRenderProcess renderer(boolean terminates) {
        return new WebViewRenderProcess() {
            public boolean terminate() { return terminates; }
        };
    }

    @Test
    public void reloadTerminatesTheRendererThenRebuildsAtTheSavedRoute() {
        MainActivity activity = start();
        WebView old = activity.webView;
        old.loadUrl("https://main-site.example/#/vip?tab=1");
        // The renderer can be terminated, so the restore click kills it first and keeps the same
        // WebView until the rebuild 3000 ms later.
        page(activity).renderer = renderer(true);
        activity.showRestoreDialog("renderer_unresponsive");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertSame(old, activity.webView);
        idle(3000);
        assertNotSame(old, activity.webView);
        // The rebuild loads the saved #/vip route with the apk parameter, dropping its ?tab=1
        // query, and leaves userRestartRequested false.
        assertEquals("https://main-site.example/?apk=1.1.12#/vip", page(activity).getLastLoadedUrl());
        assertFalse(activity.userRestartRequested);
        // A late call for the replaced WebView leaves the live one's callbacks current.
        long epoch = activity.navigationEpoch;
        activity.reloadWebView(old);
        assertEquals(epoch, activity.navigationEpoch);

        // No renderer to terminate: rebuilt at once.
        WebView current = activity.webView;
        activity.showRestoreDialog("main_frame_error_-2");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotSame(current, activity.webView);
    }

    /**
     * Detail of a renderer that crashed, as handed to onRenderProcessGone.
     */
    static RenderProcessGoneDetail crash() {
        return new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
    }

    @Test
    public void goneRendererIsRebuiltOnceAMinuteElseRestoreIsOffered() {
        MainActivity activity = start();
        WebView first = activity.webView;
        // Returning true reports the crash as handled; the first crash rebuilds at once and stores
        // renderer_crashed in the kubera_webview_health preferences.
        assertTrue(page(activity).getWebViewClient().onRenderProcessGone(first, crash()));
        assertNotSame(first, activity.webView);
        assertNotNull(activity.webView);
        assertEquals("renderer_crashed", activity.getSharedPreferences("kubera_webview_health", 0).getString("reason", ""));

        // A second crash 30 000 ms later falls within the minute, so nothing is rebuilt (webView
        // becomes null) and restore is offered with renderer_unavailable.
        idle(30000);
        WebView second = activity.webView;
        page(activity).getWebViewClient().onRenderProcessGone(second, crash());
        assertNull(activity.webView);
        assertTrue(showing("Restore Kubera"));
        assertEquals("renderer_unavailable", activity.restoreReason);
    }
}
