/*
 * Converts dp to whole pixels, rounded to the nearest: 12 dp at density 2.75 gives 33.5, which
 * becomes 33.
 */
package com.quavatra.base.util;

import android.content.res.Resources;

import com.quavatra.base.BaseApplication;

/**
 * dp to pixels with the screen density.
 */
public class DensityUtils {

    public static int dp2px(float dp) {
        Resources res = BaseApplication.app != null ? BaseApplication.app.getResources() : Resources.getSystem();
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }
}
