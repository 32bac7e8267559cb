/*
 * Builds a dialog from the given tip and wires its upgrade, cancel, trial and video buttons to one
 * listener. That listener always dismisses the dialog first. Upgrade opens VipActivity, trial and
 * video pass the tap to the caller's listeners, and cancel only closes the dialog.
 */
package com.quavatra.bill.vip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.R;
import com.quavatra.bill.vip.activity.VipActivity;

/**
 * Tells why VIP is needed and offers the ways on: mode 2 upgrade only; 3 upgrade and the one
 * listener given; 4 upgrade, trial and video. Each button closes the dialog first.
 */
public class VipDialog {

    public static void show(final Activity activity, String tip, int mode, final BaseClickListener trial, final BaseClickListener video) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_vip);
        ((TextView) dialog.findViewById(R.id.tvVipTip)).setText(tip);
        View trialButton = dialog.findViewById(R.id.tvVipTrial);
        View videoButton = dialog.findViewById(R.id.tvVipVideo);
        // The trial and video buttons appear only for a mode above 2 and only when their listener
        // is non-null. So mode 3 shows just the one given, and a visible button always has a
        // listener to call.
        trialButton.setVisibility(mode > 2 && trial != null ? View.VISIBLE : View.GONE);
        videoButton.setVisibility(mode > 2 && video != null ? View.VISIBLE : View.GONE);
        BaseClickListener listener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                // Dismissing first closes the dialog even if the action that follows opens another
                // screen or dialog.
                dialog.dismiss();
                if (v.getId() == R.id.tvVipUpgrade) {
                    activity.startActivity(new Intent(activity, VipActivity.class));
                } else if (v.getId() == R.id.tvVipTrial) {
                    trial.onViewClick(v);
                } else if (v.getId() == R.id.tvVipVideo) {
                    // Cancel matches none of the branches above, so a tap on it only dismisses.
                    video.onViewClick(v);
                }
            }
        };
        dialog.findViewById(R.id.tvVipUpgrade).setOnClickListener(listener);
        dialog.findViewById(R.id.tvVipCancel).setOnClickListener(listener);
        trialButton.setOnClickListener(listener);
        videoButton.setOnClickListener(listener);
        dialog.show();
    }
}
