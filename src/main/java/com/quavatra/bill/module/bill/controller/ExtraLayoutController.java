package com.quavatra.bill.module.bill.controller;

import android.app.Activity;
import android.view.View;

/**
 * The write screen's extra row (note, date, asset and images) above the number keyboard.
 */
public class ExtraLayoutController {

    private final View extraLayout;

    public ExtraLayoutController(Activity activity, View extraLayout) {
        this.extraLayout = extraLayout;
    }

    /** Shows the row. */
    public void init() {
        extraLayout.setVisibility(View.VISIBLE);
    }
}
