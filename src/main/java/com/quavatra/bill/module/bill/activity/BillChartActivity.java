/*
 * Shows one month's chart inside a plain back-titled screen. The chart view is created in code and
 * added to the container. initData then reads the year and zero-based month from the intent, shows
 * them in the title and passes them to the chart.
 */
package com.quavatra.bill.module.bill.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.chart.ChartMainView;

public class BillChartActivity extends BaseSwipeBackActivity {

    private LinearLayout containerLayout;
    private ImageView backButton;
    private TextView titleView;

    private ChartMainView chartView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_chart);
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        containerLayout = (LinearLayout) findViewById(R.id.layoutConyainer);
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);

        chartView = new ChartMainView(this, false);
        containerLayout.addView(chartView);
    }

    private void initData() {
        // Both values default to -1 when the extra is missing, and they are used as is.
        int selectYear = getIntent().getIntExtra("select_year", -1);
        int selectMonth = getIntent().getIntExtra("select_month", -1);

        // The month is zero-based, so a select_month of 0 shows as month 1 in the title, while the
        // raw 0 is what goes to the chart.
        titleView.setText(selectYear + "年" + (selectMonth + 1) + "月");
        chartView.setSelectMonth(selectYear, selectMonth);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View view) {
                finish();
            }
        });
    }

}
