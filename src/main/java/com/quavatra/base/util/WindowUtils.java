package com.quavatra.base.util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window set-up for full-screen dialogs.
 */
public class WindowUtils {

    /** Lays the window under a translucent status bar, so it covers the whole screen. */
    public static void setupWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
