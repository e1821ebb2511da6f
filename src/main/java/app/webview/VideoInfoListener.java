package app.webview;

import android.media.MediaPlayer;

/**
 * Keeps the view transparent until the player reports that rendering has started.
 */
public final class VideoInfoListener implements MediaPlayer.OnInfoListener {
    public final VideoTextureView videoView;

    public VideoInfoListener(VideoTextureView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Show the view once the first frame is drawn.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            videoView.setAlpha(1.0f);
        }
        // Returning false leaves other info events unhandled.
        return false;
    }
}
