/*
 * Screen that shows a fixed medal layout and closes when its back image is tapped.
 */
package com.quavatra.bill.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

/***
 * 我的勋章
 */
public class MedalActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal);
        findViews();
        setListeners();
    }

    private void findViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back image registers this listener, so clicks from any other view are ignored.
        if (v == backButton) {
            finish();
        }
    }
}
