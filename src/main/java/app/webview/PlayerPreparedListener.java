/*
 * Continues the asynchronous prepare started by VideoTextureView. It marks the player ready,
 * applies the crop transform now that the video size is known, restores a saved position, and
 * starts playback if requested.
 */
package app.webview;

import android.media.MediaPlayer;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoTextureView videoView;

    public PlayerPreparedListener(VideoTextureView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        videoView.isPrepared = true;
        videoView.updateVideoTransform();
        // A resumePosition of 0 starts from the beginning without a seek.
        if (videoView.resumePosition > 0) {
            mp.seekTo(videoView.resumePosition);
        }
        if (videoView.shouldPlay) {
            mp.start();
        }
    }
}
