/*
 * Builds a bottom dialog with one equal-width text button per requested channel. A tap closes the
 * dialog and hands the page's url, title, text and thumbnail to the WeChat or QQ share helper for
 * that channel. The dialog is built and shown entirely inside share, so each call makes a fresh
 * panel.
 */
package com.quavatra.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.util.DensityUtils;
import com.quavatra.forum.R;
import com.quavatra.share.QqShare;
import com.quavatra.share.WeChatShare;

/**
 * The share panel: one button per channel, 1 WeChat chat, 2 WeChat Moments, 3 QQ, 4 Qzone.
 */
public class ShareUtil {

    /**
     * Index 0 is blank so a channel number indexes its label directly; channels outside 0..4 throw
     * when the label is read.
     */
    private static final String[] CHANNEL_NAMES = {"", "微信好友", "朋友圈", "QQ好友", "QQ空间"};

    /** Opens the panel at the bottom of the anchor's screen; a tap shares the web page there. */
    public static void share(View anchor, int[] channels, final String url, final String title,
                             final String text, final String thumb) {
        // The anchor must sit in an Activity; the cast fails for any other context.
        final Activity activity = (Activity) anchor.getContext();
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout panel = new LinearLayout(activity);
        panel.setBackgroundColor(Color.WHITE);
        for (final int channel : channels) {
            TextView button = new TextView(activity);
            button.setText(CHANNEL_NAMES[channel]);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(activity.getResources().getColor(R.color.text_color));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The WeChat scene is channel - 1, so chat (1) becomes 0 and Moments (2)
                    // becomes 1. Any channel that is not 1, 2 or 3 falls through to Qzone.
                    if (channel == 1 || channel == 2) {
                        WeChatShare.shareWeChatWebpage(activity, channel - 1, url, title, text, thumb);
                    } else if (channel == 3) {
                        QqShare.shareQqNews(activity, url, title, text, thumb);
                    } else {
                        QqShare.shareQqArticle(activity, url, title, text, thumb);
                    }
                }
            });
            // Width 0 with weight 1 splits the row evenly, so three channels each take a third.
            panel.addView(button, new LinearLayout.LayoutParams(0, DensityUtils.dp2px(64), 1));
        }
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Set after setContentView so the window spans the full width at the bottom and wraps the
        // height of the 64dp buttons.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
