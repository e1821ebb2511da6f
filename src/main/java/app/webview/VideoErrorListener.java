package app.webview;

import android.media.MediaPlayer;

/**
 * Hides the splash video and frees the player on any playback error.
 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoTextureView videoView;

    public VideoErrorListener(VideoTextureView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        videoView.setAlpha(0.0f);
        videoView.releasePlayer();
        // Returning true marks the error as handled, so no completion callback follows.
        return true;
    }
}
