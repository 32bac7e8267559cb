package com.quavatra.base.util;

import android.view.View;
import android.widget.RelativeLayout;

import com.quavatra.base.event.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 引导层: shows one guide view in an overlay container. A tap on the overlay posts
 * MessageEvent(guide's Integer tag), the code of the next step.
 */
public class GuideOverlay {

    /**
     * @param guide the view to show, or null to hide the container
     */
    public static void show(RelativeLayout container, final View guide) {
        container.removeAllViews();
        if (guide == null) {
            container.setOnClickListener(null);
            container.setVisibility(View.GONE);
            return;
        }
        container.addView(guide);
        container.setVisibility(View.VISIBLE);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent((Integer) guide.getTag()));
            }
        });
    }
}
