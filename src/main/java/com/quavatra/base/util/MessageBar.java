/*
 * Builds a short-lived text overlay. Builder.build picks the host ViewGroup and wraps a padded
 * white-on-colour TextView in a full-size FrameLayout, then hands both to a MessageBar. show adds
 * that layer to the host and schedules its removal after the duration in milliseconds.
 */
package com.quavatra.base.util;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A short message laid over the anchor (over its parent when the anchor is no ViewGroup) for a
 * while, then removed.
 */
public class MessageBar {

    private final ViewGroup host;
    private final FrameLayout layer;
    private final int duration;

    private MessageBar(ViewGroup host, FrameLayout layer, int duration) {
        this.host = host;
        this.layer = layer;
        this.duration = duration;
    }

    public static Builder make(View anchor, String text, int durationMs) {
        return new Builder(anchor, text, durationMs);
    }

    public void show() {
        // The layer has one parent at a time, so each built bar suits a single display.
        host.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The removal runs after duration ms; 2000 gives two seconds.
        layer.postDelayed(new Runnable() {
            @Override
            public void run() {
                host.removeView(layer);
            }
        }, duration);
    }

    public static class Builder {
        private final View anchor;
        private final String text;
        private final int duration;
        /**
         * Black with alpha 0xCC, about 80% opaque.
         */
        private int backgroundColor = 0xCC000000;
        private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        Builder(View anchor, String text, int duration) {
            this.anchor = anchor;
            this.text = text;
            this.duration = duration;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        /** Where the message sits over the anchor. */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public MessageBar build() {
            // A plain view's parent becomes the host, so the message covers the parent's whole
            // area.
            ViewGroup host = anchor instanceof ViewGroup ? (ViewGroup) anchor : (ViewGroup) anchor.getParent();
            FrameLayout layer = new FrameLayout(anchor.getContext());
            TextView message = new TextView(anchor.getContext());
            // 12 dp of padding on every side, turned into pixels for this screen.
            int padding = DensityUtils.dp2px(12);
            message.setPadding(padding, padding, padding, padding);
            message.setText(text);
            message.setTextColor(Color.WHITE);
            message.setBackgroundColor(backgroundColor);
            // The gravity places the wrapped message inside the full-size layer, bottom centre by
            // default.
            layer.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
            return new MessageBar(host, layer, duration);
        }
    }
}
