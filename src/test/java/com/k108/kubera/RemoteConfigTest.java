/*
 * Robolectric tests of two remote checks run by the startup task. The update check reads
 * version.json from the activity's base URL. The domain config fetches an origin that can replace
 * the base URL and move the page. A local JDK HttpServer serves each response, and for the domain
 * config a process-wide URL handler reroutes its fixed https host to that server, using a system
 * property that holds the port. After each test the server is stopped and the property cleared.
 */
package com.k108.kubera;

import static com.k108.kubera.Kubera.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;

import app.webview.StartupTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RemoteConfigTest {
    /** System property with the port of the local server that stands for the domain-config host. */
    static final String CONFIG_PORT = "kubera.test.configPort";
    /**
     * One server per serve call; a test that serves twice calls stop() in between, as the tests
     * here do.
     */
    private HttpServer server;

    /** Serves body at path on 127.0.0.1 and returns the server's base URL. */
    String serve(String path, int status, String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Every request to the path gets the same status and body, with the body's exact byte
            // length sent as the length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // server is null only when the test never served anything.
        if (server != null) server.stop(0);
        System.clearProperty(CONFIG_PORT);
    }

    MainActivity checkUpdate(int status, String json) throws IOException {
        MainActivity activity = start();
        // Pointing baseUrl at the local server makes the update check fetch /apk/version.json from
        // it.
        activity.baseUrl = serve("/apk/version.json", status, json);
        new StartupTask(activity, 6).run();
        return activity;
    }

    @Test
    public void newerVersionOffersAnUpdateThatOpensTheApk() throws Exception {
        // versionCode 16 is above 15, which a later test shows counts as current, so the optional
        // dialog shows the version and notes; running the check again while it is up keeps the
        // same dialog.
        MainActivity activity = checkUpdate(200, "{\"versionCode\":16,\"version\":\"1.2.0\",\"notes\":\"Faster tables\",\"apkUrl\":\"https://main-site.example/k.apk\"}");
        assertTrue(showing("Update available"));
        AlertDialog update = dialog();
        assertEquals("Version 1.2.0\n\nFaster tables", shadowOf(update).getMessage().toString());
        new StartupTask(activity, 6).run();
        assertSame(update, dialog());
        // The positive button opens apkUrl in another activity and dismisses the dialog.
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://main-site.example/k.apk"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(update.isShowing());
    }

    @Test
    public void forcedUpdateCannotBeLeftAndFallsBackToTheDownloadPage() throws Exception {
        // forceUpdate with an empty apkUrl: the dialog has no negative button and cannot be
        // cancelled, and the positive button falls back to the base URL's /download/ page.
        MainActivity activity = checkUpdate(200, "{\"versionCode\":20,\"forceUpdate\":true,\"apkUrl\":\"\"}");
        assertTrue(showing("Update required"));
        AlertDialog update = dialog();
        assertEquals(View.GONE, update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse(activity.baseUrl + "/download/"), shadowOf(activity).getNextStartedActivity().getData());
        // After that page opens, a new mandatory dialog takes the old one's place, so the update
        // cannot be skipped.
        assertNotSame(update, dialog());
        assertTrue(showing("Update required"));
    }

    @Test
    public void currentVersionOrAFailedCheckShowsNothing() throws Exception {
        // versionCode 15 shows nothing, and neither does a 500 response, even one carrying a
        // higher code.
        checkUpdate(200, "{\"versionCode\":15}");
        assertNull(dialog());
        stop();
        checkUpdate(500, "{\"versionCode\":99}");
        assertNull(dialog());
    }

    /** Sends the fixed domain-config host to the local server; every other URL goes as before. */
    static void routeDomainConfig() throws IOException {
        // Made before the factory is installed, this URL keeps the JVM's built-in https handler,
        // and new URL(https, ...) passes that handler on, so other hosts open normally without
        // looping back into the factory.
        URL https = new URL("https://localhost/");
        try {
            // The factory can be set only once per JVM; returning null for other protocols leaves
            // them on their defaults.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty(CONFIG_PORT);
                    if (port == null || !"app-config.example".equals(url.getHost())) return new URL(https, url.toString()).openConnection();
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // The JVM keeps the first factory; it reads the port from the system property.
        }
    }

    MainActivity configure(String pageUrl, String origin) throws Exception {
        routeDomainConfig();
        MainActivity activity = start();
        // The page URL loaded here is the one whose host and route decide whether the new origin
        // moves the page.
        activity.webView.loadUrl(pageUrl);
        String base = serve("/functions/v1/app-domain-config", 200, "{\"origin\":\"" + origin + "\"}");
        System.setProperty(CONFIG_PORT, base.substring(base.lastIndexOf(':') + 1));
        new StartupTask(activity, 5).run();
        return activity;
    }

    @Test
    public void configuredOriginIsStoredAndThePageMovesToIt() throws Exception {
        // Another host on a route that is not busy: the origin becomes baseUrl and is stored, the
        // page reloads on it with the version query and the route minus its query, and a later
        // start uses the stored origin.
        MainActivity activity = configure("https://main-site.example/?apk=1.1.12#/vip?x=1", "https://mirror.example");
        assertEquals("https://mirror.example", activity.baseUrl);
        assertEquals("https://mirror.example", activity.getSharedPreferences("kubera_app_domain", 0).getString("primary_origin", ""));
        assertEquals("https://mirror.example/?apk=1.1.12#/vip", page(activity).getLastLoadedUrl());
        assertEquals("https://mirror.example/?apk=1.1.12", page(start()).getLastLoadedUrl());
    }

    @Test
    public void busyRouteStaysAndANonNormalizedOriginIsIgnored() throws Exception {
        // An origin with uppercase letters and a trailing slash is ignored, leaving both baseUrl
        // and the page unchanged.
        MainActivity loose = configure("https://main-site.example/?apk=1.1.12#/vip", "https://Mirror.example/");
        assertEquals("https://main-site.example", loose.baseUrl);
        assertEquals("https://main-site.example/?apk=1.1.12#/vip", page(loose).getLastLoadedUrl());
        stop();

        // A route under recharge counts as busy: the origin is still adopted, but the page stays
        // where it is.
        MainActivity busy = configure("https://main-site.example/?apk=1.1.12#/recharge/card", "https://mirror.example");
        assertEquals("https://mirror.example", busy.baseUrl);
        assertEquals("https://main-site.example/?apk=1.1.12#/recharge/card", page(busy).getLastLoadedUrl());
    }
}
