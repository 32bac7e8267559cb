package com.quavatra.base.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard shows or hides: after each layout the root view's height is
 * compared with the visible part of the window; a gap over a quarter of it is the keyboard.
 */
public class KeyboardVisibilityHelper {

    public interface KeyboardVisibilityListener {
        /** @param totalOffset the keyboard's height in pixels */
        void onKeyboardShow(int totalOffset);

        void onKeyboardHide(int totalOffset);
    }

    public static void setListener(Activity activity, final KeyboardVisibilityListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visible = new Rect();
            private boolean shown;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(visible);
                int rootHeight = root.getRootView().getHeight();
                int offset = rootHeight - visible.bottom;
                boolean keyboard = rootHeight > 0 && offset > rootHeight / 4;
                if (keyboard != shown) {
                    shown = keyboard;
                    if (keyboard) {
                        listener.onKeyboardShow(offset);
                    } else {
                        listener.onKeyboardHide(offset);
                    }
                }
            }
        });
    }
}
