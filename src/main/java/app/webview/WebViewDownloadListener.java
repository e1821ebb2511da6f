package app.webview;

import android.net.Uri;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.k108.kubera.MainActivity;

/**
 * Handles downloads started by the page. On a trusted page, or while alive is set, media and font
 * files are refused with a toast. Every other download is handed to openExternally.
 */
public final class WebViewDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public WebViewDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The media check applies only on a trusted page or while alive. Otherwise every download
        // opens externally.
        if (activity.isCurrentPageTrusted() || activity.alive) {
            String lowerUrl = MainActivity.toLowerOrEmpty(url);
            // Checks run on lowercase values, and the file extension is taken from the path alone.
            // For example, a url ending in "/Photo.JPG?x=1" has the path "/photo.jpg", which
            // matches, so a query string does not hide the extension.
            String lowerPath = MainActivity.toLowerOrEmpty(Uri.parse(url == null ? "" : url).getPath());
            String lowerMimeType = MainActivity.toLowerOrEmpty(mimetype);
            if (lowerMimeType.startsWith("image/") || lowerMimeType.startsWith("video/") || lowerMimeType.startsWith("audio/") || lowerMimeType.startsWith("font/") || lowerPath.matches(".*\\.(avif|bmp|gif|ico|jpe?g|png|svg|webp|mp4|m4v|mov|webm|mp3|m4a|wav|ogg|flac|woff2?|ttf|otf)$") || lowerUrl.contains("/assets/dealers-v2/") || lowerUrl.contains("dealer-assets")) {
                Toast.makeText(activity, "Site media cannot be downloaded.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Anything that is not refused above is opened outside the app.
        activity.openExternally(Uri.parse(url));
    }
}
