/*
 * Checks MainActivity's WebView shell under Robolectric with the recorded WebView. The tests cover
 * the startup splash and first URL, progress and splash hiding, and restore offers on stalls and
 * main-frame errors. They also cover which links stay in the WebView, URL and route normalising,
 * downloads, long presses, image upload through the file chooser, JavaScript alerts and the back
 * button. Each test starts its activity with start(). Preferences written after one start are read
 * by the next start in the same test, which is how the second-launch case is set up.
 */
package com.k108.kubera;

import static com.k108.kubera.Kubera.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebViewJobsTest {

    /**
     * Collects the text of every TextView under view, depth first in child order, into the given
     * list and returns it; buttons and edit fields count too since they are TextViews.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    @Test
    public void startShowsTheSplashAndLoadsTheSite() {
        MainActivity activity = start();
        List<String> splash = texts(activity.splashLayer, new ArrayList<>());
        // splash.toString() is the failure message, so every collected text shows if either
        // expected one is missing.
        assertTrue(splash.toString(), splash.contains("FIRST SYNC") && splash.contains("3%"));
        assertEquals(View.VISIBLE, activity.splashLayer.getVisibility());
        assertEquals("https://main-site.example/?apk=1.1.12", page(activity).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" KuberaApp/1.1.12 KuberaAndroidWebView/15"));
        assertTrue(page(activity).wasClearCacheCalled());
        assertTrue(page(activity).getJavascriptInterface("KuberaNative") != null);

        // Second launch: returning texts, no cache reset; the TG channel adds the campaign.
        activity.getSharedPreferences("kubera_startup", 0).edit().putBoolean("completed", true).apply();
        // Second launch with startup completed and channel TG: LOADING text, no cache clearing,
        // and the channel plus three utm parameters appended after apk.
        activity.getSharedPreferences("kubera_acquisition", 0).edit().putString("channel", "TG").apply();
        MainActivity again = start();
        assertTrue(texts(again.splashLayer, new ArrayList<>()).contains("LOADING"));
        assertFalse(page(again).wasClearCacheCalled());
        assertEquals("https://main-site.example/?apk=1.1.12&channel=TG&utm_source=TG&utm_medium=paid_social&utm_campaign=tg",
                page(again).getLastLoadedUrl());
    }

    @Test
    public void finishedLoadHidesTheSplashOnce() {
        MainActivity activity = start();
        WebView view = activity.webView;
        WebChromeClient chrome = page(activity).getWebChromeClient();
        chrome.onProgressChanged(view, 40);
        // Progress never goes backwards: 20 after 40 leaves 40.
        chrome.onProgressChanged(view, 20);
        assertEquals(40, activity.progress);
        // A reported 100 is held at 90 until the page has drawn; only then does the bar reach 100.
        chrome.onProgressChanged(view, 100);
        assertEquals(90, activity.progress);
        loadAndDraw(activity);
        assertEquals(100, ((ProgressBar) activity.progressBar).getProgress());
        // After the 2000 ms minimum the splash is gone, startup is marked completed, and the hide
        // script was sent exactly once.
        idle(2000);
        assertEquals(View.GONE, activity.splashLayer.getVisibility());
        assertTrue(activity.getSharedPreferences("kubera_startup", 0).getBoolean("completed", false));
        assertEquals(1, page(activity).scripts.stream().filter(s -> s.contains("kubera-apk-loader-hidden")).count());
    }

    @Test
    public void stallAndFailuresOfferRestore() {
        MainActivity activity = start();
        // With no load finishing, the startup budget ends by 19 700 ms: the page is told and
        // progress is forced to 100.
        idle(19700);
        assertTrue(page(activity).sent("__finishKuberaApkStartupBudget"));
        assertEquals(100, activity.progress);

        // The load timeout while the loader still shows.
        MainActivity slow = start();
        // Runs the load timeout directly rather than waiting for it.
        slow.loadTimeoutTask.run();
        assertTrue(showing("Restore Kubera"));
        assertEquals("Keep waiting", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("loading_stalled", slow.getSharedPreferences("kubera_webview_health", 0).getString("reason", ""));

        MainActivity failing = start();
        WebViewClient client = page(failing).getWebViewClient();
        // A 503 for the main frame ends the load and offers restore with main_frame_http_503.
        client.onReceivedHttpError(failing.webView, request("https://main-site.example/", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        assertTrue(failing.finished);
        assertEquals("main_frame_http_503", failing.restoreReason);
        assertTrue(showing("Restore Kubera"));
    }

    /**
     * Minimal request for the WebViewClient callbacks: a GET with a user gesture, not a redirect,
     * with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void linksStayOnlyForTrustedHttpsHosts() {
        MainActivity activity = start();
        WebViewClient client = page(activity).getWebViewClient();
        // False keeps the page in the WebView; true means the URL was handed to an outside
        // activity, as the next check shows.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.alt-site.example/x", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://other.example/"), opened.getData());

        // Hit type 7 is WebView.HitTestResult.SRC_ANCHOR_TYPE; onCreateWindow opens the link's URL
        // outside and returns false so no window is created.
        shadowOf(activity.webView).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(7, "https://news.example/"));
        assertFalse(page(activity).getWebChromeClient().onCreateWindow(activity.webView, false, true, null));
        assertEquals(Uri.parse("https://news.example/"), shadowOf(activity).getNextStartedActivity().getData());

        // checkActivities(true) makes Robolectric throw when no activity handles an intent, so the
        // tg link ends in the no-app toast while still being reported as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tg://join"));
        assertEquals("No app available to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shouldBlockNavigationRules() {
        MainActivity activity = start();
        activity.baseUrl = "https://mirror.example";
        // Host matching ignores case and allows the main site beside baseUrl; it blocks plain
        // http, intent links and a host that only begins with the main site's name.
        assertFalse(MainActivity.shouldBlockNavigation(activity, Uri.parse("https://MIRROR.example/#/vip")));
        assertFalse(MainActivity.shouldBlockNavigation(activity, Uri.parse("https://main-site.example/")));
        assertTrue(MainActivity.shouldBlockNavigation(activity, Uri.parse("http://main-site.example/")));
        assertTrue(MainActivity.shouldBlockNavigation(activity, Uri.parse("intent://main-site.example/")));
        assertTrue(MainActivity.shouldBlockNavigation(activity, Uri.parse("https://main-site.example.evil.example/")));
    }

    @Test
    public void normalizeAppUrlAcceptsOnlyBareHttpsOrigins() {
        // Trims, lowercases the host and drops the trailing slash.
        assertEquals("https://mirror.example", MainActivity.normalizeAppUrl(" https://Mirror.example/ "));
        String fallback = "https://main-site.example";
        // Each input is its own assertion message; every one of them, null included, falls back to
        // the main site origin.
        for (String bad : new String[]{null, "http://mirror.example", "https://mirror.example:8443", "https://u@mirror.example",
                "https://mirror.example/app", "https://mirror.example/?a=1", "https://mirror.example/#x", "https://10.0.0.1",
                "https://localhost", "https://mir_ror.example"})
            assertEquals(bad, fallback, MainActivity.normalizeAppUrl(bad));
    }

    @Test
    public void resolveRouteKeepsOnlyKnownRoutes() {
        MainActivity activity = start();
        String base = "https://main-site.example/?apk=1.1.12#";
        // #/vip keeps its path but loses its query; #/game/7, a blank fragment and null all give
        // #/, each on the base URL with apk.
        assertEquals(base + "/vip", activity.resolveRoute("https://main-site.example/#/vip?tab=2"));
        assertEquals(base + "/", activity.resolveRoute("https://main-site.example/#/game/7"));
        assertEquals(base + "/", activity.resolveRoute("https://main-site.example/# "));
        assertEquals(base + "/", activity.resolveRoute(null));
    }

    @Test
    public void siteMediaDownloadsAreBlockedOnTrustedPages() {
        MainActivity activity = start();
        // An image extension on the site is matched without regard to case and gives a toast and
        // no activity; the PDF below goes to an outside activity.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://main-site.example/a/logo.PNG", "ua", "", "", 1);
        assertEquals("Site media cannot be downloaded.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://main-site.example/files/guide.pdf", "ua", "", "application/pdf", 1);
        assertEquals(Uri.parse("https://main-site.example/files/guide.pdf"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void longPressIsConsumedOnTrustedPagesOutsideEditableText() {
        MainActivity activity = start();
        // Type 5 is IMAGE_TYPE, so the press is consumed; type 9, EDIT_TEXT_TYPE, is left to the
        // WebView.
        shadowOf(activity.webView).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(5, "x"));
        assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
        shadowOf(activity.webView).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(9, null));
        assertFalse(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
    }

    /** Serves one readable PNG file. */
    public static class ImageProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The type comes only from the path suffix, so a.png is image/png and anything else, such
         * as a.pdf, is application/pdf.
         */
        public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "application/pdf"; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open writes a new temporary file holding the three characters png, not
                // image data, and opens it read-only.
                File file = File.createTempFile("upload", ".png");
                try (FileWriter writer = new FileWriter(file)) { writer.write("png"); }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Chooser parameters asking for images; createIntent gives null.
     */
    static WebChromeClient.FileChooserParams params(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void imageUploadHandsOnlyAReadableImageToTheTrustedPage() {
        ImageProvider photos = new ImageProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = "photos.example";
        // Registers the provider under photos.example before start so content URIs on that
        // authority resolve through it.
        photos.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal("photos.example", photos);
        MainActivity activity = start();
        WebChromeClient chrome = page(activity).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Request code of the pending picker; the result must come back with it.
        int code = activity.fileChooser.requestCode;
        chrome.onShowFileChooser(activity.webView, answers::add, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(1, answers.size()); // the overlapping request gets null at once
        assertNull(answers.get(0));

        Uri image = Uri.parse("content://photos.example/a.png");
        // The image result answers the first callback with a one-element array.
        activity.onActivityResult(code, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, (Uri[]) answers.get(1));

        chrome.onShowFileChooser(activity.webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        // The PDF's type fails the image check: null is answered and a toast names the accepted
        // formats.
        activity.onActivityResult(activity.fileChooser.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos.example/a.pdf")));
        assertNull(answers.get(2));
        assertEquals("Please choose a readable PNG, JPG, WEBP, HEIC or HEIF image.", ShadowToast.getTextOfLatestToast());

        // Once the WebView is on another host the chooser answers null at once and keeps no
        // pending callback.
        activity.webView.loadUrl("https://other.example/");
        chrome.onShowFileChooser(activity.webView, callback, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertNull(answers.get(3));
        assertNull(activity.fileChooser.callback);
    }

    @Test
    public void jsAlertIsANativeDialogThatConfirms() {
        MainActivity activity = start();
        boolean[] confirmed = {false};
        // JsResult reports confirm or cancel through this receiver into confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(page(activity).getWebChromeClient().onJsAlert(activity.webView, "https://main-site.example/", "Bonus ready", result));
        assertTrue(showing("Kubera"));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
    }

    @Test
    public void backGoesThroughHistoryThenAsksToExitOnce() {
        MainActivity activity = start();
        // With history, back calls goBack once; without it, back shows the exit dialog, a second
        // back shows no new one, and its negative button finishes the activity.
        page(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page(activity).getGoBackInvocations());
        page(activity).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog exit = dialog();
        assertTrue(showing("See you tomorrow"));
        activity.onBackPressed();
        assertSame(exit, dialog());
        click(exit, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
