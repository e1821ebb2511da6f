/*
 * A transparent TextureView that plays a raw video resource muted and looping, and stays invisible
 * until the first frame is drawn. A player is built each time a surface becomes available and
 * released when the surface goes. The playback position is saved so that a new surface resumes
 * where the old one stopped. The prepared, info and error listeners in this package drive
 * readiness, visibility and teardown. Callers set shouldPlay, and destroyed stops recreation.
 */
package app.webview;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.k108.kubera.MainActivity;

public final class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public final int rawResId;
    public boolean isPrepared;
    /**
     * Read when preparation finishes, to decide whether playback starts.
     */
    public boolean shouldPlay;
    public MediaPlayer mediaPlayer;
    public Surface surface;
    /**
     * Position in milliseconds, saved when the surface is destroyed.
     */
    public int resumePosition;
    public boolean destroyed;

    public VideoTextureView(MainActivity activity, int rawResId) {
        super(activity);
        this.rawResId = rawResId;
        setOpaque(false);
        setAlpha(0.0f);
        setSurfaceTextureListener(this);
        // Decorative video: hidden from accessibility services
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Safe to call repeatedly. Listeners are detached before release so that no callback reaches a
     * released player.
     */
    public final void releasePlayer() {
        this.isPrepared = false;
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            player.setOnPreparedListener(null);
            this.mediaPlayer.setOnCompletionListener(null);
            this.mediaPlayer.setOnInfoListener(null);
            this.mediaPlayer.setOnErrorListener(null);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        // The surface is released after the player that drew into it.
        Surface oldSurface = this.surface;
        if (oldSurface != null) {
            oldSurface.release();
            this.surface = null;
        }
    }

    // Scales the video to cover the view (center crop).
    public final void updateVideoTransform() {
        if (this.isPrepared && this.mediaPlayer != null && getWidth() != 0 && getHeight() != 0) {
            int videoWidth = this.mediaPlayer.getVideoWidth();
            int videoHeight = this.mediaPlayer.getVideoHeight();
            if (videoWidth == 0 || videoHeight == 0) {
                return;
            }
            // TextureView stretches each frame to fill the view, so the scales are relative to
            // view size. For a 1080x1920 view and a 1920x1080 video, scale is max(0.5625, 1.778),
            // which is 1.778. That gives x 3413/1080, about 3.16, and y 1920/1920, which is 1.
            // Pivoting at the centre crops both sides equally.
            float scale = Math.max((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
            Matrix matrix = new Matrix();
            matrix.setScale((videoWidth * scale) / getWidth(), (videoHeight * scale) / getHeight(), getWidth() / 2.0f, getHeight() / 2.0f);
            setTransform(matrix);
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (this.destroyed) {
            return;
        }
        try {
            // The descriptor is closed after a successful setup, or on failure with any close
            // error attached as suppressed. Any failure hides the view and releases the player.
            AssetFileDescriptor descriptor = getResources().openRawResourceFd(this.rawResId);
            try {
                this.surface = new Surface(surfaceTexture);
                MediaPlayer player = new MediaPlayer();
                this.mediaPlayer = player;
                player.setSurface(this.surface);
                this.mediaPlayer.setVolume(0.0f, 0.0f);
                this.mediaPlayer.setLooping(true);
                this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                this.mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
                this.mediaPlayer.setOnInfoListener(new VideoInfoListener(this));
                this.mediaPlayer.setOnErrorListener(new VideoErrorListener(this));
                // prepareAsync returns at once, and PlayerPreparedListener continues the setup.
                this.mediaPlayer.prepareAsync();
            } catch (Throwable th) {
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
            descriptor.close();
        } catch (Exception e) {
            setAlpha(0.0f);
            releasePlayer();
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        MediaPlayer player = this.mediaPlayer;
        // The position is read only after prepare. An IllegalStateException leaves the previous
        // value in place.
        if (player != null && this.isPrepared) {
            try {
                this.resumePosition = player.getCurrentPosition();
            } catch (IllegalStateException ignored) {
            }
        }
        setAlpha(0.0f);
        releasePlayer();
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Refits the crop to the new size.
        updateVideoTransform();
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
