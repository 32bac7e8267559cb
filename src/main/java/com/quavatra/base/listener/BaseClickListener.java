package com.quavatra.base.listener;

import android.view.View;

/**
 * A click listener whose subclasses implement onViewClick.
 */
public abstract class BaseClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
