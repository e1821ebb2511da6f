package com.k108.kubera;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, also keeping every script sent, its callback, the visual-state
 * callbacks posted, its renderer client and a renderer to hand out, so a test can play the page and renderer. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> answers = new ArrayList<>();
    public final List<WebView.VisualStateCallback> visualStates = new ArrayList<>();
    public final List<Long> visualStateIds = new ArrayList<>();
    public WebViewRenderProcess renderer;
    public WebViewRenderProcessClient rendererClient;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super keeps Robolectric's last-script record, which getLastEvaluatedJavascript reads.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        // answers lines up with scripts by index; an entry is null when no callback was given.
        answers.add(callback);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // Ids and callbacks pair by index. Nothing completes them until a test calls onComplete.
        visualStateIds.add(requestId);
        visualStates.add(callback);
    }

    @Implementation
    protected void setWebViewRenderProcessClient(WebViewRenderProcessClient client) {
        rendererClient = client;
    }

    @Implementation
    protected WebViewRenderProcess getWebViewRenderProcess() {
        // Null unless a test sets renderer.
        return renderer;
    }

    /** True when some script sent to the page contains the text. */
    public boolean sent(String text) {
        return scripts.stream().anyMatch(script -> script.contains(text));
    }
}
