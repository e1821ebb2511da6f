/*
 * Hands a WebView file-chooser request to the system content picker and answers it with at most
 * one vetted image URI, or null. show stores the pending callback and a fresh request code,
 * onActivityResult matches the Activity reply against that code, isReadableImage screens the
 * returned URI, and deliver settles the callback and clears the shared state. Only one request can
 * be outstanding; cancel settles it with null. The hosting Activity must forward its results to
 * onActivityResult for a request to finish.
 */
package com.k108.kubera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

/** Activity-bound fail-closed image chooser state machine for WebView uploads.
 * Accepts one still image at a time only; other chooser modes are rejected. */
public final class WebImageChooser {
    /** Conservative still-image types accepted by the editor. */
    public static final String[] MIME_TYPES = {
            "image/png",
            "image/jpeg",
            "image/jpg",
            "image/webp",
            "image/heic",
            "image/heif"
    };
    /** Stable base of app-owned request codes. */
    private static final int REQUEST_BASE = 7400;

    public final Activity activity;
    public ValueCallback<Uri[]> callback;
    public int requestCode = -1;
    public int nextRequestCode = REQUEST_BASE;

    WebImageChooser(Activity activity) {
        this.activity = activity;
    }

    /** Starts a single-select image request. Any overlapping request is rejected. */
    public boolean show(ValueCallback<Uri[]> chooserCallback, WebChromeClient.FileChooserParams params) {
        if (callback != null ||
                params == null ||
                params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN) {
            // A rejected request is still answered with null so the page is not left waiting, and
            // returning true signals that the callback has been handled here.
            chooserCallback.onReceiveValue(null);
            return true;
        }

        callback = chooserCallback;
        // Each request gets a fresh code so a late reply to an earlier request no longer matches
        // requestCode and is ignored.
        requestCode = nextRequestCode++;
        // Codes run from 7400 to 32760: after 32760 is handed out, the next value is 32761, which
        // resets the counter to 7400.
        if (nextRequestCode > 32760) {
            nextRequestCode = REQUEST_BASE;
        }

        Intent requestAccess = new Intent(Intent.ACTION_GET_CONTENT);
        requestAccess.addCategory(Intent.CATEGORY_OPENABLE);
        requestAccess.setType("image/*");
        requestAccess.putExtra(Intent.EXTRA_MIME_TYPES, MIME_TYPES);
        requestAccess.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // Asks for read access to the picked content, so the provider's URI can later be opened
        // and passed on.
        requestAccess.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(requestAccess, requestCode);
        } catch (RuntimeException cannotStart) {
            // Clearing the callback here lets a later show call start a new request instead of
            // being rejected as overlapping.
            cancel();
            Toast.makeText(activity, "Unable to open photos. Please try again.",
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /** Consumes only this chooser's request. The result is cancelled unless exactly one
     * readable PNG/JPEG/WebP/HEIC/HEIF image is returned. */
    boolean onActivityResult(int resultRequestCode, int resultCode, Intent data) {
        // Returning false leaves replies for other request codes, or stale ones, to the Activity's
        // other handlers.
        if (callback == null || resultRequestCode != requestCode) {
            return false;
        }

        Uri[] selected = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                // Some pickers return the choice only as ClipData; it is taken only when it holds
                // exactly one item.
                if (uri == null &&
                        data.getClipData() != null &&
                        data.getClipData().getItemCount() == 1) {
                    uri = data.getClipData().getItemAt(0).getUri();
                }
                if (isReadableImage(uri)) {
                    selected = new Uri[] { uri };
                } else {
                    Toast.makeText(activity,
                            "Please choose a readable PNG, JPG, WEBP, HEIC or HEIF image.",
                            Toast.LENGTH_LONG).show();
                }
            } catch (RuntimeException unreadable) {
                // Any failure while reading the reply is treated as a cancellation.
                selected = null;
            }
        }
        // Reached on success, cancel and rejection alike, so every matched reply settles the
        // callback.
        deliver(selected);
        return true;
    }

    /** Rejects provider, package, uid, type and open-descriptor spoofing before WebView gets a URI. */
    boolean isReadableImage(Uri uri) {
        // Only content URIs with an authority are considered; file and other schemes are refused.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                uri.getAuthority() == null) {
            return false;
        }
        try {
            PackageManager packageManager = activity.getPackageManager();
            ProviderInfo provider = packageManager.resolveContentProvider(uri.getAuthority(), 0);
            // URIs served by this app's own providers are refused, matched either by authority
            // prefix or by the provider's uid.
            if (uri.getAuthority().startsWith(activity.getPackageName()) ||
                    (provider != null && provider.applicationInfo != null &&
                            provider.applicationInfo.uid == android.os.Process.myUid())) {
                return false;
            }
            // The provider-reported type is compared case-insensitively; a null type matches
            // nothing and is refused.
            String type = activity.getContentResolver().getType(uri);
            boolean knownType = false;
            for (String allowed : MIME_TYPES) {
                if (allowed.equalsIgnoreCase(type)) {
                    knownType = true;
                    break;
                }
            }
            if (!knownType) {
                return false;
            }
            // Opening the content proves it is actually readable; the descriptor is closed at once
            // because only the check is needed.
            AssetFileDescriptor descriptor = activity.getContentResolver().openAssetFileDescriptor(uri, "r");
            boolean readable = descriptor != null;
            if (descriptor != null) {
                descriptor.close();
            }
            return readable;
        } catch (Exception denied) {
            return false;
        }
    }

    public void cancel() {
        deliver(null);
    }

    void deliver(Uri[] result) {
        // State is cleared before the callback runs, so a second deliver does nothing and the
        // callback may start a new request.
        ValueCallback<Uri[]> settled = callback;
        callback = null;
        requestCode = -1;
        if (settled != null) {
            try {
                settled.onReceiveValue(result);
            } catch (RuntimeException ignored) {
                // Callback failures must not crash the Activity reply path.
            }
        }
    }
}
