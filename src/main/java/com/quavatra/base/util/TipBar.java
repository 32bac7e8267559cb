/*
 * Builds a TextView with white text and 10dp padding in the anchor's context, then lets the
 * chained setters style it. On show it adds that view to the window's content FrameLayout, lined
 * up with the anchor's top, and removes it again after the duration. build returns the same
 * object, so the setters may be called in any order before show.
 */
package com.quavatra.base.util;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A line of text shown over the top edge of a view for a while:
 * TipBar.make(view, text, ms).setBackgroundColor(c).setGravity(g).build().show().
 */
public class TipBar {

    private final View anchor;
    private final TextView bar;
    private final int duration;

    private TipBar(View anchor, String text, int duration) {
        this.anchor = anchor;
        this.duration = duration;
        bar = new TextView(anchor.getContext());
        bar.setText(text);
        bar.setTextColor(Color.WHITE);
        int padding = DensityUtils.dp2px(10);
        bar.setPadding(padding, padding, padding, padding);
    }

    public static TipBar make(View anchor, String text, int durationMs) {
        return new TipBar(anchor, text, durationMs);
    }

    public TipBar setBackgroundColor(int color) {
        bar.setBackgroundColor(color);
        return this;
    }

    public TipBar setGravity(int gravity) {
        bar.setGravity(gravity);
        return this;
    }

    public TipBar build() {
        return this;
    }

    /** Shown once the anchor is laid out, over the window's content, then removed. */
    public void show() {
        // Deferred to the anchor's message queue, so the window locations below are read on the UI
        // thread when that queued task runs.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                final FrameLayout content = (FrameLayout) anchor.getRootView().findViewById(android.R.id.content);
                int[] anchorAt = new int[2];
                int[] contentAt = new int[2];
                anchor.getLocationInWindow(anchorAt);
                content.getLocationInWindow(contentAt);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The difference of the two window y values puts the bar's top at the anchor's
                // top: an anchor at y 300 and content at y 75 give a margin of 225.
                params.topMargin = anchorAt[1] - contentAt[1];
                content.addView(bar, params);
                bar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the bar through the same content reference once duration
                        // milliseconds have passed since it was added.
                        content.removeView(bar);
                    }
                }, duration);
            }
        });
    }
}
