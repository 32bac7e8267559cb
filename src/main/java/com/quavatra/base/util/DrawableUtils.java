package com.quavatra.base.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Tints and state-list drawables.
 */
public class DrawableUtils {

    // Category colours; index i takes COLORS[i % 9] (as BillPagingAdapter.getColorForIndex).
    private static final int[] COLORS = {0xFFFFD178, 0xFF90C7F2, 0xFFF8AA8F, 0xFFA3D989,
            0xFF8AD5B1, 0xFFE49FCE, 0xFFFFA6C0, 0xFFA8B6EA, 0xFFC2E68F};

    /** Wraps the drawable and tints it with the list. Call mutate() first to tint one instance. */
    public static Drawable tint(Drawable drawable, ColorStateList colors) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    /** Tints with the category colour of colorIndex (not a colour value). */
    public static Drawable tint(Drawable drawable, int colorIndex) {
        int i = colorIndex % COLORS.length;
        // A negative index falls to the last colour, as in BillPagingAdapter.
        int color = i < 0 ? COLORS[COLORS.length - 1] : COLORS[i];
        return tint(drawable, ColorStateList.valueOf(color));
    }

    /** A background of colour normal, pressed when pressed. */
    public static Drawable createColorSelector(int normal, int pressed) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        selector.addState(new int[]{}, new ColorDrawable(normal));
        return selector;
    }

    /** A background of drawable normalRes, pressedRes when pressed. */
    public static Drawable createSelector(Context context, int normalRes, int pressedRes) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(pressedRes));
        selector.addState(new int[]{}, context.getResources().getDrawable(normalRes));
        return selector;
    }
}
