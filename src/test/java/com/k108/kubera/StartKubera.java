package com.k108.kubera;

import static com.k108.kubera.Kubera.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: Robolectric hosts the app as Android would (manifest,
 * KuberaApplication, then MainActivity created, started and resumed), plays the WebView's part for
 * one page load, prints what the screen shows and what was sent to the page, and saves a PNG of
 * the splash screen as target/kubera-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKubera {

    @Test
    public void start() throws Exception {
        MainActivity activity = Kubera.start();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Splash before the load: " + WebViewJobsTest.texts(activity.splashLayer, new ArrayList<>()));
        // Captured before loadAndDraw, so the PNG shows the splash and not the page.
        View screen = activity.getWindow().getDecorView();
        // The qualifiers give 360 by 640 dp at xhdpi (2x), so about 720 by 1280 pixels; NATIVE
        // graphics mode makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if target does not exist.
        File png = new File("target/kubera-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());

        String url = page(activity).getLastLoadedUrl();
        System.out.println("URL loaded: " + url);
        String agent = activity.webView.getSettings().getUserAgentString();
        // Skips the leading space; without the marker indexOf gives -1, so the whole user agent
        // prints.
        System.out.println("User-agent suffix: " + agent.substring(agent.indexOf(" KuberaApp/") + 1));
        loadAndDraw(activity);
        System.out.println("Splash after the load: " + WebViewJobsTest.texts(activity.splashLayer, new ArrayList<>()));
        idle(2000);
        System.out.println("Splash shown after its minimum time: " + (activity.splashLayer.getVisibility() == View.VISIBLE));
        System.out.println("Scripts sent to the page:");
        for (String script : page(activity).scripts) System.out.println("  " + script);
    }
}
