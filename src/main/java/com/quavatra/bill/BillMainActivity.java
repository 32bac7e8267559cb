package com.quavatra.bill;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The main screen: bottom tabs for bills, discovery and settings.
 */
public class BillMainActivity extends AppCompatActivity {

    public static BillMainActivity instance;

    private View[] tabs;
    private View[] pages;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_bill_main);
        tabs = new View[]{findViewById(R.id.tabBill), findViewById(R.id.tabDiscovery), findViewById(R.id.tabSettings)};
        pages = new View[]{findViewById(R.id.layoutBill), findViewById(R.id.layoutDiscovery), findViewById(R.id.layoutSettings)};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        selectTab(0);
    }

    public void selectTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    public View getSettingView() {
        return pages[2];
    }

    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** The user logged out: show the bills of this device again. */
    public void onLogout() {
        refreshData();
    }

    /** Reloads what the tabs show. */
    public void refreshData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
