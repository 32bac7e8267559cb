/*
 * Shows the app name, taken from the app_name string, both in the title bar and in the body,
 * together with AppConfig's version name.
 */
package com.quavatra.bill.module.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.bill.R;

/**
 * About the app: its name and version.
 */
public class AboutActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String name = getString(R.string.app_name);
        // The title is built at runtime, so it follows any localized app name.
        initTitleBar("关于" + name);
        ((TextView) findViewById(R.id.tvName)).setText(name);
        ((TextView) findViewById(R.id.tvVersion)).setText("版本 " + AppConfig.versionName);
    }
}
