package com.quavatra.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts in the device time zone.
 */
public class DateUtils {

    /** e.g. "2019-03-08", the date format of the write screen. */
    public static String formatDate(long millis) {
        return format(millis, "yyyy-MM-dd");
    }

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
