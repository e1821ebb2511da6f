/*
 * Plays a muted, looping raw-resource video in a transparent TextureView and keeps it invisible
 * until the first frame renders. A MediaPlayer is built when the surface texture becomes available
 * and torn down when it is destroyed; the position is saved at that point so the next surface can
 * seek back to it. resumePlayback and pausePlayback record the wanted state in resumed, which the
 * prepared callback applies if preparation has not finished yet. releasePlayback ends playback for
 * good, and any player error hides the view and frees the player.
 */
package com.k108.kubera;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

final class LoadingVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private final int videoResource;
    private MediaPlayer player;
    private Surface surface;
    /**
     * Set only between the prepared callback and releasePlayer; start and pause are guarded by it
     * because calling them on an unprepared MediaPlayer throws IllegalStateException.
     */
    private boolean prepared;
    private boolean resumed;
    private boolean released;
    /**
     * The position in milliseconds saved when the surface is destroyed; 0 means play from the
     * beginning.
     */
    private int resumePosition;

    LoadingVideoView(Context context, int videoResource) {
        super(context);
        this.videoResource = videoResource;
        setOpaque(false);
        // The view stays transparent until MEDIA_INFO_VIDEO_RENDERING_START, so no empty frame
        // shows before the video does.
        setAlpha(0f);
        setSurfaceTextureListener(this);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void resumePlayback() {
        resumed = true;
        // If the player is not prepared yet, the resumed flag alone makes the prepared listener
        // start playback.
        if (player != null && prepared && !released) {
            try {
                player.start();
            } catch (IllegalStateException ignored) {
                fail();
            }
        }
    }

    void pausePlayback() {
        resumed = false;
        if (player != null && prepared) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (IllegalStateException ignored) {
                fail();
            }
        }
    }

    void releasePlayback() {
        // The flag is set first so that a later onSurfaceTextureAvailable returns early and never
        // builds a new player.
        released = true;
        releasePlayer();
    }

    private void fail() {
        setAlpha(0f);
        releasePlayer();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            // The listeners are cleared before release so that no late callback reaches this view
            // through a dead player.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnInfoListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    // Scales the video to fill the view (center crop).
    private void updateCrop() {
        if (!prepared || player == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        // The larger scale covers the whole view, and the matrix turns TextureView's default
        // stretch into that scale; for example, a 1080x1920 view with 1920x1080 video gives scale
        // 1.778, an x factor of about 3.16 and a y factor of 1.0, so the sides are cropped around
        // the centre.
        float scale = Math.max(
                getWidth() / (float) videoWidth,
                getHeight() / (float) videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(
                scale * videoWidth / getWidth(),
                scale * videoHeight / getHeight(),
                getWidth() / 2f,
                getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (released) return;
        // The descriptor is closed when the block ends, which is after setDataSource has used it.
        try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(videoResource)) {
            surface = new Surface(texture);
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setVolume(0f, 0f);
            player.setLooping(true);
            player.setDataSource(
                    descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            player.setOnPreparedListener(preparedPlayer -> {
                prepared = true;
                updateCrop();
                // Restores the position saved by onSurfaceTextureDestroyed.
                if (resumePosition > 0) {
                    preparedPlayer.seekTo(resumePosition);
                }
                if (resumed) {
                    preparedPlayer.start();
                }
            });
            player.setOnInfoListener((infoPlayer, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    setAlpha(1f);
                }
                return false;
            });
            player.setOnErrorListener((errorPlayer, what, extra) -> {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (Exception ignored) {
            fail();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        updateCrop();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The position is read only from a prepared player; reading it in any other state could
        // throw.
        if (player != null && prepared) {
            try {
                resumePosition = player.getCurrentPosition();
            } catch (IllegalStateException ignored) {
            }
        }
        setAlpha(0f);
        releasePlayer();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
