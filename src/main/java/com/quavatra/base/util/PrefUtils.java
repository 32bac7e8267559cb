package com.quavatra.base.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavatra.base.BaseApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The app's key/value store (default SharedPreferences) and the number texts.
 */
public class PrefUtils {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.app);
    }

    /** The stored string, or "" when the key is absent. */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** The stored long, or 0 when the key is absent. */
    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** Plain number, at most 2 decimals (half up), no exponent, no grouping: 12.5, -3, 0.07. */
    public static String formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return format(BigDecimal.valueOf(value));
    }

    /** As formatDouble, rounding the float's own decimal text (no float-to-double noise). */
    public static String formatFloat(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        return format(new BigDecimal(String.valueOf(value)));
    }

    /** Money text: the same plain number as formatDouble. */
    public static String formatMoney(double value) {
        return formatDouble(value);
    }

    private static String format(BigDecimal value) {
        BigDecimal rounded = value.setScale(2, RoundingMode.HALF_UP);
        if (rounded.signum() == 0) {
            return "0";
        }
        return rounded.stripTrailingZeros().toPlainString();
    }
}
