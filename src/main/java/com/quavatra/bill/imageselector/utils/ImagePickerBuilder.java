package com.quavatra.bill.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.quavatra.bill.imageselector.ImagePickerActivity;

/**
 * Options of the image picker. start() opens ImagePickerActivity for result; the chosen paths
 * come back as an ArrayList<String> under ImagePickerActivity.SELECT_RESULT ("select_result").
 */
public class ImagePickerBuilder {
    private boolean single = false;
    private boolean canPreview = true;
    private int maxSelectCount = 9;

    /**
     * A new builder with the default options each time.
     */
    public static ImagePickerBuilder getInstance() {
        return new ImagePickerBuilder();
    }

    /**
     * The picker offers no camera; the option is taken and left at off.
     */
    public ImagePickerBuilder useCamera(boolean useCamera) {
        return this;
    }

    public ImagePickerBuilder setSingle(boolean single) {
        this.single = single;
        return this;
    }

    /**
     * A tap on an image opens PreviewActivity; without it the tap selects.
     */
    public ImagePickerBuilder canPreview(boolean canPreview) {
        this.canPreview = canPreview;
        return this;
    }

    public ImagePickerBuilder setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(ImagePickerActivity.EXTRA_SINGLE, single);
        intent.putExtra(ImagePickerActivity.EXTRA_CAN_PREVIEW, canPreview);
        intent.putExtra(ImagePickerActivity.EXTRA_MAX_COUNT, single ? 1 : maxSelectCount);
        activity.startActivityForResult(intent, requestCode);
    }
}
