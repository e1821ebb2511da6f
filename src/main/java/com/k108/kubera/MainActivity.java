/*
 * Hosts the app's web front end in one full-screen WebView, covered by a splash layer (a randomly
 * picked video slide, caption and progress bar) until loading finishes. onCreate builds the view
 * tree, decides whether this is a first install, loads the base URL or a push deep-link route, and
 * posts a load-timeout task and a stall task on the main handler; finishLoadingProgress cancels
 * both and hides the splash after a minimum delay. A navigation check hands any link that is not
 * https on the listed hosts to an external app. When loading fails, reloadWebView swaps in a fresh
 * WebView under the splash and resets all loading state, and showRestoreDialog offers a reload.
 * Lifecycle callbacks pause and resume the WebView, splash video and timers, and pass
 * push-notification data to the page as JavaScript events.
 */
package com.k108.kubera;

import util.Strings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.webview.WebViewBinding;
import app.webview.MainChromeClient;
import app.webview.RenderProcessWatcher;
import app.webview.VideoTextureView;
import app.webview.StartupTask;
import app.webview.WebViewLongClickListener;
import app.webview.WebViewDownloadListener;
import app.webview.JsValueCallback;
import app.webview.DismissDialogListener;
import app.webview.DialogClickListener;
import app.webview.DownloadConfirmListener;
import app.webview.DialogCancelListener;
import app.webview.RendererRecoveryListener;
import app.webview.ActivityHolder;
import app.webview.AppWebViewClient;

public class MainActivity extends Activity {
    /**
     * Static handle to the live activity, used by notifyPushRegistrationChanged; it is weak so the
     * static field does not keep a destroyed activity in memory, and onCreate replaces it while
     * onDestroy clears it only if it still points at this instance.
     */
    public static WeakReference<MainActivity> activeInstance = new WeakReference<>(null);

    static final String APK_VERSION = "1.1.12";
    /**
     * Sent in the user agent next to APK_VERSION by configureWebView.
     */
    private static final int WEB_IMPL = 15;
    private static final String PREFS = "kubera_webview";
    private static final String HEALTH_PREFS = "kubera_webview_health";
    private static final String STARTUP_PREFS = "kubera_startup";
    private static final String DOMAIN_PREFS = "kubera_app_domain";
    private static final String ACQUISITION_PREFS = "kubera_acquisition";
    private static final String DEFAULT_APP_URL = "https://main-site.example";
    /**
     * When the schema stored in PREFS is lower than this value, onCreate clears the WebView cache
     * and history once and then stores the new value.
     */
    private static final int CACHE_SCHEMA = 2;
    public static final long LOAD_TIMEOUT_MS = 30000;
    /**
     * The stall delay depends on firstInstall: 19700 ms on a first install, 14700 ms otherwise;
     * both fire well before the 30000 ms load timeout.
     */
    private static final long FIRST_LOAD_STALL_MS = 19700;
    private static final long RETURNING_LOAD_STALL_MS = 14700;
    public static final long RECOVERY_COOLDOWN_MS = 60000;

    public boolean jsBackEnabled;
    public long backRequestedAt;
    public AlertDialog exitDialog;
    public FrameLayout container;
    public volatile WebView webView;
    public WebViewHealthMonitor watchdog;
    public boolean resumed;
    public volatile boolean destroyed;
    public boolean finished;
    public volatile boolean domainConfigRequested;
    /**
     * Incremented once by every reloadWebView call.
     */
    public volatile long navigationEpoch;
    /**
     * Uptime of the last WebView recreation started from onResume; 0 means none has happened yet,
     * which lets the first recreation through without waiting for RECOVERY_COOLDOWN_MS.
     */
    public long lastRecreateAt;
    /**
     * startUrl is the URL loaded into the current WebView, while rootUrl is the base URL plus the
     * home hash route, which reloadWebView loads instead of any deep link.
     */
    public String startUrl;
    public String rootUrl;
    /**
     * pendingRestoreReason holds a restore request that arrived while paused and is shown on the
     * next onResume; restoreReason is the reason of the dialog on screen. dismissDialogs clears
     * both.
     */
    public String pendingRestoreReason;
    public String restoreReason;
    public AlertDialog restoreDialog;
    public boolean userRestartRequested;
    public WebImageChooser fileChooser;
    public FrameLayout splashLayer;
    public ProgressBar progressBar;
    public CyberLoadingProgressDrawable progressDrawable;
    public TextView percentLabel;
    public VideoTextureView splashVideo;
    /**
     * Two worker threads for the StartupTask jobs queued from onCreate and onResume; onDestroy
     * calls shutdownNow on this pool.
     */
    public final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean active = true;
    public volatile boolean reloadPending = false;
    /**
     * Splash progress in percent; setLoadProgress only ever raises it, so reloadWebView has to
     * assign 3 directly before redrawing the bar.
     */
    public int progress = 3;
    /**
     * Each task is created once and reused, so removeCallbacks can cancel the very instance that
     * was posted before posting it again.
     */
    public final StartupTask loadTimeoutTask = new StartupTask(this, 7), stallTask = new StartupTask(this, 0), splashHideTask = new StartupTask(this, 1);
    public boolean watchdogArmed = false;
    /**
     * Makes sure finishLoadingProgress queues splashHideTask only once per load; reloadWebView
     * resets it.
     */
    public boolean splashHidePosted = false;
    public long startTimeMillis = 0, lastResetMillis = 0;
    public boolean firstInstall = false;
    public int retryCount = 0;
    public boolean updateDialogShown = false;
    public volatile boolean updateCheckRequested = false;
    /**
     * Starts as the default origin and is replaced in onCreate by the normalized stored origin;
     * volatile because it is also read from the background pool.
     */
    public volatile String baseUrl = DEFAULT_APP_URL;
    public boolean alive = false;
    public boolean preparingAssets = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored origin goes through normalizeAppUrl, so a malformed stored value falls back
        // to DEFAULT_APP_URL instead of being loaded.
        baseUrl = normalizeAppUrl(getSharedPreferences(DOMAIN_PREFS, MODE_PRIVATE).getString("primary_origin", DEFAULT_APP_URL));
        activeInstance = new WeakReference<>(this);
        startTimeMillis = SystemClock.uptimeMillis();
        lastResetMillis = startTimeMillis;
        SharedPreferences startupPrefs = getSharedPreferences(STARTUP_PREFS, MODE_PRIVATE);
        // This must run before the cache-schema block further down writes CACHE_SCHEMA: on a fresh
        // install the stored schema is still 0, so the default becomes true; the value is then
        // saved, so later launches reuse it instead of re-deriving it.
        boolean newInstall = startupPrefs.getBoolean("first_install",
                getSharedPreferences(PREFS, MODE_PRIVATE).getInt("cache_schema", 0) == 0);
        startupPrefs.edit().putBoolean("first_install", newInstall).apply();
        // Stays a first install only until the startup prefs record completed, which switches the
        // splash text and timings to the returning-launch variants.
        firstInstall = newInstall && !startupPrefs.getBoolean("completed", false);
        // The launch intent is checked for push-open data before any view exists; handlePushIntent
        // only queues a payload and does not touch the WebView.
        PushSupport.initialize(this); handlePushIntent(getIntent());

        container = new FrameLayout(this);
        container.setBackgroundColor(Color.rgb(3, 11, 32));

        // The WebView is added to the container first, so the splash layer added later draws on
        // top of it.
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(3, 11, 32));
        container.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        splashLayer = new FrameLayout(this);
        splashLayer.setBackgroundColor(Color.rgb(3, 11, 32));
        splashLayer.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        int[][] slides = {{R.raw.slide1, R.drawable.splash_poster_1}, {R.raw.slide2, R.drawable.splash_poster_2}, {R.raw.slide3, R.drawable.splash_poster_3}};
        // Picks one of the three video and poster pairs at random; the poster sits underneath the
        // video in the same frame.
        int[] slide = slides[new Random().nextInt(slides.length)];
        ImageView poster = new ImageView(this);
        poster.setImageResource(slide[1]);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setContentDescription("Kubera");
        splashLayer.addView(poster, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        splashVideo = new VideoTextureView(this, slide[0]);
        splashLayer.addView(splashVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        android.view.View scrim = new android.view.View(this);
        // Bottom gradient, 220 dp tall, fading from transparent to a dark tint behind the caption
        // and progress bar.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, Color.argb(220, 9, 4, 3)}));
        splashLayer.addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(220), Gravity.BOTTOM));
        // Only the second slide gets the extra top shade and the gold title drawn in the bundled
        // Cinzel font.
        if (slide[0] == R.raw.slide2) {
            android.view.View topShade = new android.view.View(this);
            topShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(140, 9, 4, 3), 0}));
            splashLayer.addView(topShade, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(140), Gravity.TOP));
            TextView gold = createStyledLabel("KUBERA", 36, Color.rgb(255, 233, 176));
            gold.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Cinzel-Bold.ttf"));
            gold.setLetterSpacing(0.19f);
            gold.setGravity(Gravity.CENTER);
            LayoutParams title = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(52), Gravity.TOP);
            title.topMargin = dpToPx(28);
            splashLayer.addView(gold, title);
        }

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.HORIZONTAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        // Caption and note text differ for a first install, and the note then gets a taller 42 dp
        // row for its two lines instead of 22 dp.
        TextView caption = createStyledLabel(firstInstall ? "FIRST SYNC" : "LOADING", 12, Color.rgb(159, 247, 255));
        labels.addView(caption, new LinearLayout.LayoutParams(0, dpToPx(24), 1));
        percentLabel = createStyledLabel("3%", 14, Color.rgb(243, 173, 255));
        percentLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        labels.addView(percentLabel, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(24)));
        bottom.addView(labels, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(24)));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        progressDrawable = new CyberLoadingProgressDrawable(getResources().getDisplayMetrics().density);
        progressBar.setProgressDrawable(progressDrawable);
        progressBar.setPadding(0, 0, 0, 0);
        // The bar starts at the initial progress of 3, matching the "3%" label above.
        progressBar.setProgress(progress);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(14));
        barParams.topMargin = dpToPx(5);
        bottom.addView(progressBar, barParams);
        TextView note = createStyledLabel(firstInstall ? "INITIAL LOAD MAY TAKE LONGER.\nPLEASE WAIT." : "PREPARING YOUR TABLE",
                firstInstall ? 10 : 9, Color.argb(235, 159, 247, 255));
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(firstInstall ? 42 : 22));
        noteParams.topMargin = dpToPx(3);
        bottom.addView(note, noteParams);
        LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bottomParams.leftMargin = dpToPx(32);
        bottomParams.rightMargin = dpToPx(32);
        bottomParams.bottomMargin = dpToPx(26);
        splashLayer.addView(bottom, bottomParams);
        // Adding the splash layer after the WebView puts it on top until splashHideTask runs.
        container.addView(splashLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView statusView = new TextView(this);
        statusView.setText("");
        statusView.setTextColor(Color.rgb(248, 223, 154));
        statusView.setGravity(Gravity.CENTER);
        // The status view is added with a 0 by 0 size and empty text.
        container.addView(statusView, new LayoutParams(0, 0));
        setContentView(container);

        fileChooser = new WebImageChooser(this);
        // The health monitor gets two separate ActivityHolder wrappers around this activity.
        watchdog = new WebViewHealthMonitor(new ActivityHolder(this), new ActivityHolder(this));

        configureWebView();

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Clearing cache and history once per schema bump; the stored version is raised right
        // after, so this runs only on the first launch after a bump.
        if (prefs.getInt("cache_schema", 0) < CACHE_SCHEMA) {
            webView.clearCache(true);
            webView.clearHistory();
            prefs.edit().putInt("cache_schema", CACHE_SCHEMA).apply();
        }

        Intent launch = getIntent();
        // A push deep link is passed through PushSupport.safeDeepLink before it becomes the hash
        // route; without the extra the plain base URL is loaded.
        startUrl = launch != null && launch.hasExtra("kubera_push_deep_link")
                ? buildBaseUrl() + "#" + PushSupport.safeDeepLink(launch.getStringExtra("kubera_push_deep_link"))
                : buildBaseUrl();
        // rootUrl always points at the home hash route, whatever startUrl was.
        rootUrl = buildBaseUrl() + "#/";
        webView.loadUrl(startUrl);
        // Both timers are posted only after loadUrl starts; finishLoadingProgress removes them
        // when loading completes.
        handler.postDelayed(loadTimeoutTask, LOAD_TIMEOUT_MS);
        handler.postDelayed(stallTask, firstInstall ? FIRST_LOAD_STALL_MS : RETURNING_LOAD_STALL_MS);

        // updateCheckRequested is set before the task is queued, so onResume cannot start a
        // second copy.
        if (!updateCheckRequested) {
            updateCheckRequested = true;
            backgroundExecutor.execute(new StartupTask(this, 6));
        }
    }

    /**
     * Configures whichever WebView is current, so reloadWebView calls it again for each
     * replacement; every client, listener and the KuberaNative bridge are new instances bound to
     * this activity.
     */
    public final void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Pages loaded over https may not pull in any http sub-resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends " KuberaApp/1.1.12 KuberaAndroidWebView/15" to the system user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " KuberaApp/" + APK_VERSION + " KuberaAndroidWebView/" + WEB_IMPL);
        webView.addJavascriptInterface(new WebViewBinding(this, webView), "KuberaNative");
        webView.setOnLongClickListener(new WebViewLongClickListener(this));
        webView.setWebViewClient(new AppWebViewClient(this));
        // The render-process client API exists only from Android 10 (API 29), so older devices run
        // without RenderProcessWatcher.
        if (Build.VERSION.SDK_INT >= 29) webView.setWebViewRenderProcessClient(new RenderProcessWatcher(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        webView.setDownloadListener(new WebViewDownloadListener(this));
    }

    /**
     * Builds the splash text style shared by caption, percent and note labels: Orbitron font, 0.08
     * letter spacing, no font padding and a dp-scaled drop shadow; sp is passed to setTextSize,
     * which treats it as scaled pixels.
     */
    public final TextView createStyledLabel(String text, int sp, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Orbitron.ttf"));
        label.setLetterSpacing(0.08f);
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setShadowLayer(dpToPx(2), 0, dpToPx(1), Color.argb(220, 0, 0, 0));
        return label;
    }

    public final void finishLoadingProgress() {
        // Ignored after the load already finished, after a deactivation, or once the activity is
        // destroyed, so late page callbacks cannot restart the splash hide.
        if (!active || finished || destroyed) return;
        // Cancelling both timers first keeps a stall or timeout from firing after success;
        // dismissDialogs also closes any restore dialog that was already showing.
        handler.removeCallbacks(stallTask); handler.removeCallbacks(loadTimeoutTask); dismissDialogs();
        if (splashLayer != null) splashLayer.removeCallbacks(loadTimeoutTask);
        setLoadProgress(100);
        if (splashLayer != null && splashLayer.getVisibility() == android.view.View.VISIBLE && !splashHidePosted) {
            splashHidePosted = true;
            long elapsed = SystemClock.uptimeMillis() - startTimeMillis;
            // Keeps the splash up for a minimum time counted from startTimeMillis: 1000 ms on a
            // first install, 250 ms otherwise. For example, a returning launch finishing after 100
            // ms waits 150 ms more; one finishing after 400 ms gets max(0, -150) = 0.
            long delay = Math.max(0, (firstInstall ? 1000 : 250) - elapsed);
            splashLayer.postDelayed(splashHideTask, delay);
        }
    }

    /**
     * Callers pass a lowercased, non-null host. The current baseUrl host is accepted alongside
     * four fixed hosts, so a stored alternative origin works without changing the list.
     */
    public final boolean isTrustedHost(String host) {
        String base = toLowerOrEmpty(Uri.parse(baseUrl).getHost());
        return host.equals(base) || host.equals("main-site.example") || host.equals("www.main-site.example")
                || host.equals("alt-site.example") || host.equals("www.alt-site.example");
    }

    public final boolean isCurrentPageTrusted() {
        // A WebView with no URL yet gives an empty string, whose parsed scheme is null, so the
        // check returns false.
        String url = webView.getUrl() == null ? "" : webView.getUrl();
        Uri parsed = Uri.parse(url);
        return "https".equals(parsed.getScheme()) && isTrustedHost(toLowerOrEmpty(parsed.getHost()));
    }

    /**
     * Reads the acquisition channel on every call; only the exact value TG adds the channel and
     * utm parameters, so the result is baseUrl + "/?apk=1.1.12" optionally followed by those
     * parameters.
     */
    public final String buildBaseUrl() {
        SharedPreferences acquisition = getSharedPreferences(ACQUISITION_PREFS, MODE_PRIVATE);
        String channel = acquisition.getString("channel", "");
        String campaign = "TG".equals(channel)
                ? "&channel=TG&utm_source=TG&utm_medium=paid_social&utm_campaign=tg" : "";
        return baseUrl + "/?apk=" + APK_VERSION + campaign;
    }

    /**
     * WebView history comes first; only with no page to go back to does the exit dialog appear,
     * and a second press while it is showing does nothing.
     */
    public final void handleBackOrExit() {
        if (webView != null && webView.canGoBack()) { webView.goBack(); return; }
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new AlertDialog.Builder(this).setTitle("See you tomorrow").setMessage("Come back to check your next rewards.")
                .setPositiveButton("Stay in Kubera", new DismissDialogListener())
                .setNegativeButton("Exit app", new DialogClickListener(0, this)).create();
        exitDialog.show();
    }

    @Override
    public final void onBackPressed() {
        // When the page has enabled JS back handling, it gets a cancelable kubera-native-back
        // event instead; the script yields true when a listener called preventDefault, and
        // JsValueCallback receives that result together with the recorded backRequestedAt.
        if (webView != null && jsBackEnabled) {
            backRequestedAt = SystemClock.uptimeMillis();
            webView.evaluateJavascript("!window.dispatchEvent(new Event('kubera-native-back',{cancelable:true}));", new JsValueCallback(this, 1));
            return;
        }
        handleBackOrExit();
    }

    public final void dismissDialogs() {
        // Clearing the pending reason too stops a deferred restore dialog from appearing on the
        // next onResume once loading has moved on.
        restoreReason = null;
        pendingRestoreReason = null;
        if (restoreDialog != null) { restoreDialog.dismiss(); restoreDialog = null; }
    }

    /**
     * Accepts only a bare https origin: no port, user info, path beyond "/", query or fragment,
     * and a dotted host of lowercase letters, digits, dots and dashes that is not all digits and
     * dots. Null, or anything that fails, returns DEFAULT_APP_URL.
     */
    public static String normalizeAppUrl(String value) {
        if (value == null) return DEFAULT_APP_URL;
        Uri uri = Uri.parse(value.trim()); String host = toLowerOrEmpty(uri.getHost());
        boolean valid = "https".equals(uri.getScheme()) && uri.getPort() == -1 && uri.getUserInfo() == null && host.matches("[a-z0-9.-]+") && host.contains(".") && !host.matches("[0-9.]+") && (uri.getPath() == null || uri.getPath().isEmpty() || uri.getPath().equals("/")) && uri.getQuery() == null && uri.getFragment() == null;
        return valid ? "https://" + host : DEFAULT_APP_URL;
    }

    // Returns true when the link was handed to another app instead of being loaded in the WebView.
    public static boolean shouldBlockNavigation(MainActivity activity, Uri target) {
        // Every non-https scheme, including http, and every https link whose host is off the list
        // is opened externally and reported as handled; only https to a listed host returns false
        // and stays in the WebView.
        String scheme = toLowerOrEmpty(target.getScheme()), host = toLowerOrEmpty(target.getHost());
        if ("http".equals(scheme)) activity.openExternally(target);
        else if (!"https".equals(scheme)) activity.openExternally(target);
        else if (!activity.isTrustedHost(host)) activity.openExternally(target);
        else return false;
        return true;
    }

    public static String toLowerOrEmpty(String value) {
        // Locale.US keeps the lowercasing independent of the device language, so host comparisons
        // match the lowercase constants.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    public final void openExternally(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK opens the target app in its own task rather than on top of this activity's
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "No app available to open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    public final void reloadWebView(final WebView old) {
        // A non-null old that is no longer the current WebView means another reload already
        // replaced it, so the call is dropped; null forces a rebuild, as onResume does when
        // webView is null.
        if (destroyed || old != null && webView != old) return;
        watchdog.stop(); navigationEpoch++;
        if (old != null) {
            // webView is cleared before the old view is destroyed, and any pending file chooser is
            // answered with null so it is not left waiting on a destroyed view.
            webView = null; fileChooser.deliver(null); container.removeView(old); old.destroy();
        }
        // Resets every per-load flag, so the new WebView runs the same timers, watchdog arming and
        // splash hide as a fresh launch.
        dismissDialogs(); jsBackEnabled = false; finished = watchdogArmed = reloadPending = false; active = true; splashHidePosted = false;
        lastResetMillis = startTimeMillis = SystemClock.uptimeMillis(); splashLayer.removeCallbacks(splashHideTask);
        // The splash is made fully visible again, cancelling any fade that was running.
        retryCount = 0; splashLayer.animate().cancel(); splashLayer.setAlpha(1); splashLayer.setVisibility(android.view.View.VISIBLE);

        // progress is assigned first because setLoadProgress never lowers it. The splash video is
        // marked destroyed and released, so onResume does not restart it.
        progress = 3; setLoadProgress(progress); if (splashVideo != null) { splashVideo.destroyed = true; splashVideo.releasePlayer(); }

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(3, 11, 32));
        // Index 0 puts the new WebView beneath the splash layer, as in onCreate.
        container.addView(webView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        configureWebView();
        // Matches the new WebView to the current lifecycle state so it does not run while the
        // activity is paused.
        if (resumed) webView.onResume();
        else webView.onPause();
        // Reloads always go to the home route, not to the deep link or the last visited page.
        startUrl = rootUrl == null ? buildBaseUrl() + "#/" : rootUrl;
        handler.removeCallbacks(loadTimeoutTask); handler.postDelayed(loadTimeoutTask, LOAD_TIMEOUT_MS);
        handler.removeCallbacks(stallTask); handler.postDelayed(stallTask, firstInstall ? FIRST_LOAD_STALL_MS : RETURNING_LOAD_STALL_MS);
        webView.loadUrl(startUrl);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The file chooser sees every result first; only results it does not claim go to the
        // default handling.
        if (fileChooser == null || !fileChooser.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onDestroy() {
        // Marking destroyed first and clearing every queued handler callback keeps any
        // already-posted task from running against torn-down views.
        destroyed = true; resumed = false; handler.removeCallbacksAndMessages(null);
        if (watchdog != null) watchdog.stop();
        dismissDialogs();
        if (fileChooser != null) fileChooser.deliver(null);
        if (progressDrawable != null) progressDrawable.stop();
        active = false;
        if (splashLayer != null) { splashLayer.removeCallbacks(loadTimeoutTask); splashLayer.removeCallbacks(splashHideTask); splashLayer.animate().cancel(); }
        if (splashVideo != null) { splashVideo.destroyed = true; splashVideo.releasePlayer(); }
        // Cleared only if it still points here, so a newer instance that already registered itself
        // keeps its reference.
        if (activeInstance.get() == this) activeInstance = new WeakReference<>(null);
        alive = false;
        // Drops any secure-window flag before the window goes away.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (webView != null) {
            webView.destroy();
        }
        // shutdownNow interrupts running background tasks and drops queued ones.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    public final void handlePushIntent(Intent intent) {
        // Only intents carrying a delivery id are reported; the deep link goes through
        // safeDeepLink before it is stored. Any JSON or queueing exception is swallowed so a bad
        // push extra cannot stop the activity from starting.
        if (intent == null || !intent.hasExtra("kubera_push_delivery_id")) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("delivery_id", intent.getStringExtra("kubera_push_delivery_id"));
            payload.put("campaign_id", intent.getStringExtra("kubera_push_campaign_id"));
            payload.put("deep_link", PushSupport.safeDeepLink(intent.getStringExtra("kubera_push_deep_link")));
            PushSupport.enqueueNotificationOpen(this, payload);
        } catch (Exception ignored) { }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this intent instead of the launch one; the
        // deep link then loads in the existing WebView rather than a new activity.
        super.onNewIntent(intent); setIntent(intent); handlePushIntent(intent);
        if (intent != null && intent.hasExtra("kubera_push_deep_link")) {
            String route = PushSupport.safeDeepLink(intent.getStringExtra("kubera_push_deep_link"));
            if (webView != null) webView.loadUrl(buildBaseUrl() + "#" + route);
        }
        // Runs after handlePushIntent has queued the payload, so the page can receive the open
        // event right away.
        sendNotificationOpen();
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Only the load timeout is removed here; onResume posts a fresh full 30000 ms one while
        // loading is still active.
        handler.removeCallbacks(loadTimeoutTask);
        if (watchdog != null) watchdog.stop();
        if (webView != null) webView.onPause();
        if (splashVideo != null) {
            splashVideo.shouldPlay = false;
            if (splashVideo.mediaPlayer != null && splashVideo.isPrepared) {
                // If the player is in an invalid state, the video is hidden and released, leaving
                // the poster image visible.
                try { if (splashVideo.mediaPlayer.isPlaying()) splashVideo.mediaPlayer.pause(); } catch (IllegalStateException ignored) { splashVideo.setAlpha(0f); splashVideo.releasePlayer(); }
            }
        }
        if (progressDrawable != null) progressDrawable.stop();
        super.onPause();
    }

    public final void recordWebViewFailure(String reason) {
        // Stores the last reason and its wall-clock time and raises a counter capped at 100000, so
        // it cannot overflow however often failures repeat.
        SharedPreferences prefs = getSharedPreferences(HEALTH_PREFS, MODE_PRIVATE); prefs.edit().putString("reason", reason).putLong("at", System.currentTimeMillis()).putInt("count", Math.min(100000, prefs.getInt("count", 0) + 1)).apply(); Log.w("KuberaWebView", reason);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        long now = SystemClock.uptimeMillis();
        // Recreates a missing WebView at most once per RECOVERY_COOLDOWN_MS: after a recreation at
        // uptime 10000, a resume at 50000 is 40000 ms later and skipped, while one at 75000
        // rebuilds it.
        if (webView == null && (lastRecreateAt == 0 || now - lastRecreateAt >= RECOVERY_COOLDOWN_MS)) {
            lastRecreateAt = now; reloadWebView(null);
        }
        if (webView != null) {
            webView.onResume();
            webView.postInvalidateOnAnimation();
            if (watchdogArmed && !finished) {
                // Restart the watchdog after coming back to the foreground. The first probe
                // follows 750 ms later on the activity's main handler, the one onDestroy clears.
                watchdog.start();
            }
        }
        // Restarts the full load timeout while loading, since onPause removed the one posted
        // before.
        if (active && !finished) {
            handler.removeCallbacks(loadTimeoutTask);
            handler.postDelayed(loadTimeoutTask, LOAD_TIMEOUT_MS);
        }
        // A restore request deferred while paused is shown now; the field is cleared first, as
        // showRestoreDialog will not defer again once resumed.
        if (pendingRestoreReason != null) { String reason = pendingRestoreReason; pendingRestoreReason = null; showRestoreDialog(reason); }
        if (splashVideo != null) {
            splashVideo.shouldPlay = true;
            // destroyed is checked so a player released by reloadWebView is not restarted.
            if (splashVideo.mediaPlayer != null && splashVideo.isPrepared && !splashVideo.destroyed) try { splashVideo.mediaPlayer.start(); } catch (IllegalStateException ignored) { splashVideo.setAlpha(0f); splashVideo.releasePlayer(); }
        }
        if (active && progressDrawable != null) progressDrawable.start();
        // The domain-config task is queued at most once per activity instance; the flag is set
        // before queueing so repeated resumes do not add copies.
        if (!domainConfigRequested && !destroyed) {
            domainConfigRequested = true;
            backgroundExecutor.execute(new StartupTask(this, 5));
        }
        // The token refresh and the page registration event run on every resume.
        PushSupport.refreshToken(this); sendPushRegistration();
        if (!updateCheckRequested) { updateCheckRequested = true; backgroundExecutor.execute(new StartupTask(this, 6)); }
    }

    /** A new push token was stored: the live activity sends the registration to its page. */
    public static void notifyPushRegistrationChanged() {
        MainActivity activity = activeInstance.get();
        // The registration is sent through StartupTask on the UI thread, as this may be called
        // from another thread; without a live activity the change is dropped.
        if (activity != null) activity.runOnUiThread(new StartupTask(activity, 3));
    }

    public final void sendNotificationOpen() {
        if (webView == null) return;
        String payload = PushSupport.peekNotificationOpen(this);
        // Nothing is dispatched when no notification-open payload is waiting.
        if (payload.isEmpty()) return;
        // JSONObject.quote turns the payload into a JavaScript string literal, which the page
        // turns back into an object with JSON.parse and receives as the event detail.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('kubera-native-notification-open',{detail:JSON.parse(" + JSONObject.quote(payload) + ")}));", null);
    }

    public final void sendPushRegistration() {
        if (webView == null) return;
        String payload = PushSupport.registrationJson(this);
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('kubera-native-push-registration',{detail:JSON.parse(" + JSONObject.quote(payload) + ")}));", null);
    }

    public final void setLoadProgress(int value) {
        // Clamps to 100 and never goes backwards: with progress at 40, a value of 20 leaves 40 and
        // a value of 130 gives 100.
        progress = Math.max(progress, Math.min(100, value));
        if (progressBar != null) progressBar.setProgress(progress, true);
        if (percentLabel != null) percentLabel.setText(progress + "%");
    }

    public final int dpToPx(int value) {
        // Rounds to the nearest pixel; at density 2.75, 14 dp gives 38.5, which rounds to 39 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void showRestoreDialog(String reason) {
        if (destroyed || isFinishing()) return;
        // While paused, the reason is parked and shown by onResume, and only the latest reason is
        // kept.
        if (!resumed) { pendingRestoreReason = reason; return; }
        if (restoreDialog != null && restoreDialog.isShowing()) return;
        restoreReason = reason;
        // Three messages: loading_stalled and renderer_unresponsive get their own text, and every
        // other reason gets the connection message.
        String message = "loading_stalled".equals(reason) ?
                "The page has not finished preparing. You can keep waiting or reload it. Loading will finish only when the page is ready."
                : "renderer_unresponsive".equals(reason)
                ? "The page stopped responding. Reload to restore it. A game or payment will return to Home; no action will be submitted again."
                : "The page could not be loaded. Check your connection and retry. Your saved sign-in is preserved.";
        // Only stall and renderer failures are recorded in the health prefs.
        if ("loading_stalled".equals(reason) || "renderer_unresponsive".equals(reason)) recordWebViewFailure(reason);
        restoreDialog = new AlertDialog.Builder(this).setTitle("Restore Kubera").setMessage(message)
                .setPositiveButton("Reload", new RendererRecoveryListener(this, reason))
                .setNegativeButton("Keep waiting", new DialogClickListener(4, this)).create();
        // Cancelling the dialog, for example with the back key, goes to DialogCancelListener
        // rather than either button.
        restoreDialog.setOnCancelListener(new DialogCancelListener(this, 1));
        restoreDialog.show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled; a grant refreshes the push token, a denial defers the
        // rationale, and either way the page gets the current registration.
        if (requestCode == 7102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) PushSupport.refreshToken(this);
            else PushSupport.deferPermissionRationale(this);
            sendPushRegistration();
        }
    }

    public final void showUpdateDialog(final boolean mandatory, String version, String notes, String url) {
        // Shown at most once per activity instance, even if the update check reports again.
        if (destroyed || isFinishing() || updateDialogShown) return;
        updateDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(mandatory ? "Update required" : "Update available")
                .setMessage((version.isEmpty() ? "" : "Version " + version + "\n\n") + notes)
                .setPositiveButton("Update", new DownloadConfirmListener(this, url, version, notes, mandatory));
        // A mandatory update has no Later button and cannot be dismissed by back or an outside
        // tap, so only Update closes it.
        if (!mandatory) builder.setNegativeButton("Later", new DialogClickListener(1, this));
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(!mandatory);
        dialog.show();
    }

    // Keeps only known hash routes; anything else falls back to the home route.
    public final String resolveRoute(String requested) {
        // Only the fragment of the requested URL matters; a null request or a blank fragment keeps
        // the home route "/".
        String route = requested == null ? null : Uri.parse(requested).getFragment();
        String path = "/";
        if (route != null && !Strings.isBlank(route)) {
            // Text after the first "?" in the fragment is dropped before matching, so a fragment
            // of /games?tab=2 gives #/games, and one of /settings, not on the list, gives #/.
            String candidate = route.split("[?]", 2)[0];
            for (String allowed : new String[]{"/", "/profile", "/activity", "/referral", "/games", "/lucky-wheel", "/vip", "/bonus-conversion"})
                if (allowed.equals(candidate)) { path = allowed; break; }
        }
        return buildBaseUrl() + "#" + path;
    }
}
