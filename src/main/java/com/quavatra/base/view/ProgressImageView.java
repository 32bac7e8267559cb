/*
 * Draws a progress ring and a percentage label over the image. setProgress turns a count into
 * degrees and schedules a redraw, and onDraw paints the arc only while the angle is strictly
 * between 0 and 360.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.quavatra.base.R;

public class ProgressImageView extends AppCompatImageView {

    private Context context;
    private Paint paint;
    /**
     * Sweep angle in degrees from 0 to 360, not a percentage.
     */
    private long progress = 0 ;
    /**
     * Used as the ring's diameter in pixels rather than as a progress limit.
     */
    private int maxProgress = 100;

    public ProgressImageView(Context context) {
        super(context);
        this.context = context;
        initPaint();
    }

    public ProgressImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    public ProgressImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress >0 && progress < 360){
            paint.setAntiAlias(true);
            paint.setStrokeWidth(10);
            paint.setColor(context.getResources().getColor(R.color.title_bg_color));
            paint.setStyle(Paint.Style.STROKE);
            // Centers a maxProgress-sized square in the view; for a 300x200 view, x is 100 and y
            // is 50.
            int x = (getMeasuredWidth() - maxProgress) / 2;
            int y = (getMeasuredHeight() - maxProgress) / 2;
            RectF rectF = new RectF();
            rectF.left = x;
            rectF.top = y;
            rectF.right = x + maxProgress;
            rectF.bottom = y + maxProgress;
            canvas.drawArc(rectF, -90, progress, false, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1);
            paint.setTextSize(25);
            // Converts degrees back to percent, so 90 / 3.6 gives 25 and the label reads "25%";
            // the fixed offsets place the label near the center.
            canvas.drawText((int)(progress/3.6) + "%", getMeasuredWidth()/2 - 20, getMeasuredHeight()/2 + 10, paint);
        }
    }
    public void setProgress(long len, long total){
        // Multiplies before dividing in long arithmetic, so 1 of 3 gives 120 degrees rather than
        // 0; postInvalidate lets this be called off the UI thread.
        this.progress = 360 * len /total;
        postInvalidate();
    }

}
