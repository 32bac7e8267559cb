package com.quavatra.base.util;

import android.widget.Toast;

import com.quavatra.base.BaseApplication;

/**
 * Toasts on the app context; safe to call from any thread.
 */
public class ToastUtils {

    /** A short toast. */
    public static void show(String text) {
        showWithDuration(text, Toast.LENGTH_SHORT);
    }

    /** duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public static void showWithDuration(final String text, final int duration) {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.app, text, duration).show();
            }
        });
    }
}
