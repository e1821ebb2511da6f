/*
 * Draws an animated, futuristic-looking progress bar as two layers of one custom shape, a
 * rectangle with its top-left and bottom-right corners cut off. The lower layer is an outlined
 * track. The upper layer is a striped gradient fill inside a ClipDrawable, so the ProgressBar's
 * level decides how much of it shows. One looping animator writes a shared phase into both layers,
 * which moves a bright glint across them. The glint moves only after start() is called, and stop()
 * cancels it.
 */
package com.k108.kubera;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;

public final class CyberLoadingProgressDrawable extends LayerDrawable {
    /**
     * Counts from 0 to 1 every 1800 ms, forever, and its value becomes the phase of both layers.
     */
    private final ValueAnimator slide;

    CyberLoadingProgressDrawable(float density) {
        this(density, new CircuitDrawable(density, false), new CircuitDrawable(density, true));
    }

    private CyberLoadingProgressDrawable(float density, CircuitDrawable track, CircuitDrawable progress) {
        // Layer 0 is the track and layer 1 is the fill, clipped from the start edge horizontally,
        // so a level of 5000 out of 10000 shows the left half of the fill.
        super(new Drawable[]{
                track,
                new ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL)
        });
        // These platform ids are how a ProgressBar finds its background and progress layers.
        setId(0, android.R.id.background);
        setId(1, android.R.id.progress);
        // The fill sits 3dp inside the track on every side and never less than 1 px; for example,
        // density 2.75 gives round(8.25) = 8 px.
        int inset = Math.max(1, Math.round(3f * density));
        setLayerInset(1, inset, inset, inset, inset);
        slide = ValueAnimator.ofFloat(0f, 1f);
        slide.setDuration(1800);
        slide.setRepeatCount(ValueAnimator.INFINITE);
        slide.setInterpolator(new LinearInterpolator());
        // Both layers get the same phase so their glints line up, and both are invalidated so they
        // redraw on every frame.
        slide.addUpdateListener(animation -> {
            progress.phase = (float) animation.getAnimatedValue();
            track.phase = progress.phase;
            track.invalidateSelf();
            progress.invalidateSelf();
        });
    }

    void start() {
        // On API 26 and later, this skips the animation when the system has animator durations
        // turned off, and the bar stays still.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        // Without this guard, a repeated call would restart the animator and make the glint jump
        // back to the start.
        if (!slide.isStarted()) {
            slide.start();
        }
    }

    public void stop() {
        slide.cancel();
    }

    /**
     * Draws one layer: when isFill is false it draws a dark shape with a gradient border, and when
     * it is true it draws a gradient fill with stripes; both add the glint. The outline and the
     * shaders are built in onBoundsChange and only read in draw.
     */
    private static final class CircuitDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();
        private final float density;
        private final boolean isFill;
        private LinearGradient gradient;
        private LinearGradient glint;
        float phase;

        CircuitDrawable(float density, boolean isFill) {
            this.density = density;
            this.isFill = isFill;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // The outline is pulled in by half the 1dp stroke width so the stroke stays inside the
            // bounds.
            float inset = density / 2f;
            float left = bounds.left + inset;
            float top = bounds.top + inset;
            float right = bounds.right - inset;
            float bottom = bounds.bottom - inset;
            // The corner cut is 5dp but at most half the inner height, so the two cuts never
            // overlap; for example, density 2 and a height of 8 px give min(10, (8 - 2) / 2) = 3
            // px.
            float cut = Math.max(0f, Math.min(density * 5f, (bottom - top) / 2f));
            // Outline with the top-left and bottom-right corners cut off.
            outline.reset();
            outline.moveTo(left + cut, top);
            outline.lineTo(right, top);
            outline.lineTo(right, bottom - cut);
            outline.lineTo(right - cut, bottom);
            outline.lineTo(left, bottom);
            outline.lineTo(left, top + cut);
            outline.close();
            // The end x is kept at least 1 px past the start so the gradient still has a length
            // when the bounds have zero width.
            gradient = new LinearGradient(
                    bounds.left, 0, Math.max(bounds.left + 1, bounds.right), 0,
                    new int[]{
                            Color.rgb(54, 239, 244),
                            Color.rgb(106, 144, 255),
                            Color.rgb(246, 83, 219)
                    },
                    null,
                    Shader.TileMode.CLAMP);
            // The glint is 70dp wide and centred on x = 0, transparent at both ends and bright in
            // the middle; draw moves it into place by translating the canvas.
            float glintWidth = density * 70f;
            glint = new LinearGradient(
                    -glintWidth / 2f, 0,
                    glintWidth / 2f, 0,
                    new int[]{0, Color.argb(235, 236, 255, 255), 0},
                    null,
                    Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) {
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            // The track is filled with a solid dark colour, while the fill layer takes its colour
            // from the gradient shader.
            paint.setShader(isFill ? gradient : null);
            paint.setColor(Color.rgb(6, 14, 37));
            canvas.drawPath(outline, paint);
            if (!isFill) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setShader(gradient);
                canvas.drawPath(outline, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(null);
                // The clip and the translate are undone by restoreToCount, so they do not affect
                // the layer drawn after this one.
                int checkpoint = canvas.save();
                canvas.clipPath(outline);
                // Slide the glint from just left of the bounds to just right of them.
                float offset = bounds.left - (density * 70f)
                        + (bounds.width() + density * 140f) * phase;
                // For example, with density 2 and width 300, phase 0 gives left - 140 and phase 1
                // gives left + 440 = right + 140; the glint is 70 px on each side of its centre,
                // so it starts and ends fully outside the bar.
                canvas.translate(offset, 0f);
                paint.setShader(glint);
                // The rectangle spans ±35dp, which matches the glint shader, and the shader's
                // coordinates move with the translated canvas.
                canvas.drawRect(-density * 35f, bounds.top, density * 35f, bounds.bottom, paint);
                paint.setShader(null);
                canvas.restoreToCount(checkpoint);
                return;
            }
            int checkpoint = canvas.save();
            canvas.clipPath(outline);
            paint.setShader(null);
            // Translucent dark stripes are drawn over the gradient, clipped to the outline.
            paint.setColor(Color.argb(65, 3, 12, 35));
            paint.setStrokeWidth(density * 2f);
            // Each stripe runs 45° from (x, top) to (x - height, bottom), and the stripes are 12dp
            // apart; the loop runs on to right + height so that stripes starting past the right
            // edge still cover its lower part.
            for (float x = bounds.left; x < bounds.right + bounds.height(); x += density * 12f) {
                canvas.drawLine(x, bounds.top, x - bounds.height(), bounds.bottom, paint);
            }
            float offset = bounds.left - (density * 70f)
                    + (bounds.width() + density * 140f) * phase;
            canvas.translate(offset, 0f);
            paint.setShader(glint);
            canvas.drawRect(-density * 35f, bounds.top, density * 35f, bounds.bottom, paint);
            paint.setShader(null);
            canvas.restoreToCount(checkpoint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // The layers are translucent because the cut corners, the stripes and the glint leave
            // see-through pixels.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
