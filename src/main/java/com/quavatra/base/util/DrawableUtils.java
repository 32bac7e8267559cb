package com.quavatra.base.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.quavatra.bill.module.bill.adapter.BillPagingAdapter;

/**
 * Tints and state-list drawables.
 */
public class DrawableUtils {

    /** Wraps the drawable and tints it with the list. Call mutate() first to tint one instance. */
    public static Drawable tint(Drawable drawable, ColorStateList colors) {
        return BillPagingAdapter.tintDrawable(drawable, colors);
    }

    /** Tints with the category colour of colorIndex (not a colour value), as the bill rows do. */
    public static Drawable tint(Drawable drawable, int colorIndex) {
        return BillPagingAdapter.tintDrawableByColorIndex(drawable, colorIndex);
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
