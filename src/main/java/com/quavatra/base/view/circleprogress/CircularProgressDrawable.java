/*
 * Indeterminate circular progress drawable that hands its drawing to a strategy object: a rotating
 * strategy normally, or an arc strategy when ProgressUtils reports power-save mode. Builder
 * collects stroke, colors, speeds and arc-angle limits into a ProgressConfig, and the private
 * constructor builds the shared stroke Paint from that config. The strategies draw with getPaint
 * and getProgressBounds. start re-checks the power state every time it runs, and nothing is drawn
 * until start has been called.
 */
package com.quavatra.base.view.circleprogress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.quavatra.base.util.DensityUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressLint("NewApi")
public class CircularProgressDrawable extends Drawable implements Animatable {

    /**
     * Drawable bounds inset by half the stroke so the ring stays inside them; onBoundsChange
     * refreshes them.
     */
    private final RectF bounds = new RectF();
    private ProgressConfig config;
    private PowerManager powerManager;
    private Paint paint;
    /**
     * Set by start and cleared by stop; draw checks it before doing anything.
     */
    private boolean running;
    private ProgressStrategy strategy;

    private CircularProgressDrawable(PowerManager powerManager, ProgressConfig config) {
        this.config = config;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(config.strokeWidth);
        // A strokeCap value of 1 gives rounded arc ends; any other value gives flat ends.
        paint.setStrokeCap(config.strokeCap == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        // The paint starts with the first configured color, so colors must hold at least one
        // entry.
        paint.setColor(config.colors[0]);

        this.powerManager = powerManager;
        // Choosing a strategy here means stop and draw already have one before start is ever
        // called.
        updateStrategy();
    }

    @Override
    public void draw(Canvas canvas) {
        // While stopped, the canvas is left untouched even when the drawable is invalidated.
        if (!isRunning()) return;

        strategy.draw(canvas, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        float strokeWidth = this.config.strokeWidth;

        // Insets each side by half the stroke plus half a pixel. With an 8 px stroke and bounds
        // from 0 to 100, the arc rectangle runs from 4.5 to 95.5, so the stroke is not clipped.
        this.bounds.left = bounds.left + strokeWidth / 2f + 0.5f;
        this.bounds.right = bounds.right - strokeWidth / 2f - 0.5f;
        this.bounds.top = bounds.top + strokeWidth / 2f + 0.5f;
        this.bounds.bottom = bounds.bottom - strokeWidth / 2f - 0.5f;
    }

    @Override
    public void start() {
        // Re-evaluated on every start, so turning power-save on or off between runs switches the
        // strategy.
        updateStrategy();
        strategy.start();
        running = true;

        // Invalidating asks the host to call draw, which now passes the running check.
        invalidateSelf();
    }

    // power-save mode uses the simpler arc strategy, otherwise the rotating one
    private void updateStrategy() {
        if (ProgressUtils.isPowerSave(powerManager)) {
            // A strategy is replaced only when its kind has to change, and the old one is stopped
            // first so two never run at once.
            if (strategy == null || !(strategy instanceof ArcStrategy)) {
                if (strategy != null) {
                    strategy.stop();
                }

                strategy = new ArcStrategy(this);
            }
        } else {
            if (strategy == null || strategy instanceof ArcStrategy) {
                if (strategy != null) {
                    strategy.stop();
                }

                strategy = new RotationStrategy(this, config);
            }
        }
    }

    @Override
    public void stop() {
        running = false;
        strategy.stop();

        invalidateSelf();
    }

    /**
     * With no callback the drawable has no host, so it stops the animation; it asks for a redraw
     * in either case.
     */
    public void checkCallback() {
        if (getCallback() == null) {
             this.stop();
        }
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public Paint getPaint() {
        return paint;
    }

    public RectF getProgressBounds() {
        return bounds;
    }

    public static class Builder {
        /**
         * These interpolators are static and shared by every builder.
         */
        private static final Interpolator linearInterpolator = new LinearInterpolator();
        private static final Interpolator easeInterpolator = new EaseInterpolator();
        private PowerManager powerManager;
        private Interpolator sweepInterpolator = easeInterpolator;
        private Interpolator rotationInterpolator = linearInterpolator;
        private float strokeWidth;

        private int[] colors;
        private float sweepSpeed;
        private float rotationSpeed;
        private int minArcAngle;
        private int maxArcAngle;
        int style;

        public Builder(Context context, boolean lightColor) {
            init(context, lightColor);
        }

        public Builder(Context context) {
            this(context, false);
        }

        private void init(Context context, boolean lightColor) {
            // Defaults are a 4 dp stroke, unit speeds and arcs between 20 and 300 degrees;
            // lightColor changes only the single default color.
            strokeWidth = DensityUtils.dp2px(4f);
            sweepSpeed = 1;
            rotationSpeed = 1;

            if (lightColor) {
                colors = new int[]{0xff0000ff};
                minArcAngle = 20;
                maxArcAngle = 300;
            } else {
                colors = new int[]{0xff33b5e5};
                minArcAngle = 20;
                maxArcAngle = 300;
            }
            style = 1;
            // The PowerManager is looked up once here and handed to the drawable for its
            // power-save checks.
            powerManager = ProgressUtils.getPowerManager(context);
        }

        public Builder setColor(int color) {
            this.colors = new int[]{color};
            return this;
        }

        /**
         * Unlike setColor, this passes the array to ProgressUtils.checkColors before keeping it,
         * and keeps it as given.
         */
        public Builder setColors(int[] colors) {
            ProgressUtils.checkColors(colors);
            this.colors = colors;
            return this;
        }

        public Builder setSweepSpeed(float speed) {
            // Each numeric setter passes its value to ProgressUtils.checkPositive before storing
            // it.
            ProgressUtils.checkPositive(speed);
            this.sweepSpeed = speed;
            return this;
        }

        public Builder setRotationSpeed(float speed) {
            ProgressUtils.checkPositive(speed);
            this.rotationSpeed = speed;
            return this;
        }

        public Builder setMinArcAngle(int angle) {
            ProgressUtils.checkPositive(angle);
            this.minArcAngle = angle;
            return this;
        }

        public Builder setMaxArcAngle(int angle) {
            ProgressUtils.checkPositive(angle);
            this.maxArcAngle = angle;
            return this;
        }

        public Builder setStrokeWidth(float width) {
            ProgressUtils.checkPositive(width, "StrokeWidth");
            this.strokeWidth = width;
            return this;
        }

        /**
         * Every build creates a new ProgressConfig from the current settings, so setter calls made
         * afterwards apply only to later builds.
         */
        public CircularProgressDrawable build() {
            return new CircularProgressDrawable(powerManager, new ProgressConfig(rotationInterpolator, sweepInterpolator, strokeWidth, colors, sweepSpeed, rotationSpeed, minArcAngle, maxArcAngle, style));
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Style {
    }
}
