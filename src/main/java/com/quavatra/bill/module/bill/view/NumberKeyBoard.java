/*
 * A KeyboardView that paints over the confirm key (code -3525) after the normal drawing. It fills
 * the key with the title colour and draws its label centred in white at 18sp. The paints are set
 * up once in the constructor and reused on every onDraw.
 */
package com.quavatra.bill.module.bill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.quavatra.bill.R;

/**
 * 记账数字键盘: a KeyboardView that draws the confirm key (code -3525) in the title colour.
 */
public class NumberKeyBoard extends KeyboardView {
    private static final int CODE_CONFIRM = -3525;
    private Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyPaint.setColor(context.getResources().getColor(R.color.title_bg_color));
        labelPaint.setColor(context.getResources().getColor(R.color.white));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The super call draws every key first, so the confirm key's fill covers its default look.
        super.onDraw(canvas);
        Keyboard keyboard = getKeyboard();
        if (keyboard == null) {
            return;
        }
        // 确认键重画: 背景主题色, 白字 (label is "保存" or "=")
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] != CODE_CONFIRM) {
                continue;
            }
            // Key coordinates are relative to the keyboard, so the view's padding is added to
            // match where super drew it.
            float left = key.x + getPaddingLeft();
            float top = key.y + getPaddingTop();
            // A pressed key is drawn at alpha 180 out of 255, so it shows lighter while held.
            keyPaint.setAlpha(key.pressed ? 180 : 255);
            canvas.drawRect(left, top, left + key.width, top + key.height, keyPaint);
            if (key.label != null) {
                // Ascent is negative and descent positive, so subtracting half their sum centres
                // the glyphs. With ascent -17 and descent 4 the sum is -13, so the baseline sits
                // 6.5 below the key's middle.
                float baseline = top + key.height / 2f - (labelPaint.descent() + labelPaint.ascent()) / 2f;
                canvas.drawText(key.label.toString(), left + key.width / 2f, baseline, labelPaint);
            }
        }
    }
}
