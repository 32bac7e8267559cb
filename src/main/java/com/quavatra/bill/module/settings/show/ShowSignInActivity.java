package com.quavatra.bill.module.settings.show;

import android.os.Bundle;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

/**
 * Shows the days signed in and the bills written, as the sign-in dialog left them.
 */
public class ShowSignInActivity extends BaseSwipeBackActivity {

    public static int signInDays;
    public static long billCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_sign_in);
        initTitleBar("我的签到");
        ((TextView) findViewById(R.id.tvDays)).setText("已签到 " + signInDays + " 天");
        ((TextView) findViewById(R.id.tvBillCount)).setText("共记账 " + billCount + " 笔");
    }
}
