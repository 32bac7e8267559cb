/*
 * Shows a bill's images one at a time in a full-screen dialog. show parses the JSON array and
 * builds a Dialog holding a single black ImageView. Glide loads the starting image. Each tap
 * advances a counter kept in the click listener and loads the next image, or closes the dialog
 * after the last. The shared instance keeps no state between calls.
 */
package com.quavatra.bill.module.bill.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quavatra.bill.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a bill's images full screen, starting at one of them; a tap shows the next, past the last
 * it closes.
 */
public class BillImageViewer {

    private static BillImageViewer instance;

    public static synchronized BillImageViewer getInstance() {
        if (instance == null) {
            instance = new BillImageViewer();
        }
        return instance;
    }

    /** billImg is the bill's JSON array of image paths or URLs. */
    public void show(final Context context, String billImg, final int index) {
        final JSONArray images;
        try {
            // If billImg does not parse as a JSON array, the stack trace is printed and no dialog
            // is shown.
            images = new JSONArray(billImg);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        final ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            // Each show call gets its own counter starting at the given index.
            int current = index;

            @Override
            public void onClick(View v) {
                current++;
                // With 3 images and index 1, the first tap loads image 2 and the second tap makes
                // current 3, which dismisses the dialog.
                if (current < images.length()) {
                    Glide.with(context).load(images.optString(current)).into(imageView);
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Glide.with(context).load(images.optString(index)).into(imageView);
        dialog.show();
    }
}
