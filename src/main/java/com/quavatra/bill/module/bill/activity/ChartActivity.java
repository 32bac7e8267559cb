/*
 * Hosts a ChartMainView, created in code and placed in the layout's container, with a back button
 * that closes the screen. When a result comes back for request code 10002 with RESULT_OK, the
 * chart is refreshed and a MessageEvent with code 1006 is posted on the default EventBus so that
 * its subscribers can update as well.
 */
package com.quavatra.bill.module.bill.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.chart.ChartMainView;

import org.greenrobot.eventbus.EventBus;

/**
 * 图表界面，用于包装图表视图
 */
public class ChartActivity extends BaseSwipeBackActivity {

    private ChartMainView chartView;
    private RelativeLayout container;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        container = (RelativeLayout) findViewById(R.id.layout);
        // The chart view is built in code rather than declared in the layout, and is kept in a
        // field so onActivityResult can refresh it.
        chartView = new ChartMainView(this);
        container.addView(chartView);

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10002 && resultCode == RESULT_OK) {
            chartView.refresh();
            EventBus.getDefault().post(new MessageEvent(1006));
        }
    }
}
