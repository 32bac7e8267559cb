/*
 * Hosts three tab pages (bills, discovery posts and settings), switching them by visibility, and
 * routes event-bus messages to them. The bills page shows one period held in year and month, read
 * against AccountSettings.cycle. Cycle 0 uses months with a start day, cycle 1 steps whole years,
 * and cycle 2 labels the header 全部. refreshData pushes the period into the paging adapter,
 * rewrites the header and updates the settings page. A static instance gives other code the live
 * screen.
 */
package com.quavatra.bill;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.LoginCallback;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.bill.module.bill.activity.AssetsActivity;
import com.quavatra.bill.module.bill.activity.BillDetailActivity;
import com.quavatra.bill.module.bill.activity.BillNoticeActivity;
import com.quavatra.bill.module.bill.activity.BillRecycleActivity;
import com.quavatra.bill.module.bill.activity.BillSearchActivity;
import com.quavatra.bill.module.bill.activity.BillYearActivity;
import com.quavatra.bill.module.bill.activity.ChartActivity;
import com.quavatra.bill.module.bill.activity.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.BillPagingAdapter;
import com.quavatra.bill.module.discovery.PostMainView;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.module.settings.account.AccountSettings;
import com.quavatra.bill.module.settings.password.SetPasswordActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Calendar;

/**
 * The main screen: bottom tabs for bills, discovery and settings.
 */
public class BillMainActivity extends AppCompatActivity {

    /**
     * Set only after the password check lets the start go on. onDestroy clears it only if it still
     * points to this object, so an older screen's destroy cannot wipe a newer one.
     */
    public static BillMainActivity instance;

    /**
     * Parallel arrays, with tabs[i] showing pages[i], in the order bills, discovery, settings.
     */
    private View[] tabs;
    private View[] pages;
    private ProgressDialog loadingDialog;
    private BillPagingAdapter billAdapter;
    private TextView tvMonth;
    private SettingMainView settingView;
    /**
     * month is 0-based like Calendar.MONTH.
     */
    private int year, month;
    private PostMainView postView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the password check takes over, the activity finishes before any view, field or bus
        // registration is set up, so those stay null.
        if (SetPasswordActivity.askAtStart(this)) {
            finish();
            return;
        }
        instance = this;
        setContentView(R.layout.activity_bill_main);
        tabs = new View[]{findViewById(R.id.tabBill), findViewById(R.id.tabDiscovery), findViewById(R.id.tabSettings)};
        pages = new View[]{findViewById(R.id.layoutBill), findViewById(R.id.layoutDiscovery), findViewById(R.id.layoutSettings)};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of i, for the anonymous listener to capture.
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        selectTab(0);
        // settingView must exist before initBillTab, whose closing refreshData calls
        // settingView.updateUnsyncedText.
        settingView = new SettingMainView(this);
        ((FrameLayout) pages[2]).addView(settingView);
        initBillTab();
        postView = new PostMainView(this);
        ((ViewGroup) pages[1]).addView(postView);
        // Registration comes last, so bus events only arrive once postView and the bills views
        // exist.
        EventBus.getDefault().register(this);
    }

    private void initBillTab() {
        Calendar now = Calendar.getInstance();
        // With cycle 0, a day before the start day belongs to the period that began last month.
        // For example, startDay 10 and the 5th of March give February.
        if (AccountSettings.getInstance().cycle == 0 && now.get(Calendar.DAY_OF_MONTH) < AccountSettings.getInstance().startDay) {
            now.add(Calendar.MONTH, -1); // today lies in the period that began last month
        }
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        tvMonth = (TextView) findViewById(R.id.tvMonth);
        billAdapter = new BillPagingAdapter();
        final ListView listBill = (ListView) findViewById(R.id.listBill);
        listBill.setAdapter(billAdapter);
        listBill.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BillMainActivity.this, BillDetailActivity.class);
                intent.putExtra("bill", billAdapter.getBill(position));
                startActivity(intent);
            }
        });
        listBill.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll runs repeatedly while the last row stays in view, so loadMore may be
                // called many times for one page.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    billAdapter.loadMore();
                }
            }
        });
        View.OnClickListener monthListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous button steps -1 and the next button +1. Cycle 1 steps the year;
                // otherwise the month steps and wraps, e.g. month 11 + 1 becomes 0 with year + 1.
                int step = v.getId() == R.id.tvNextMonth ? 1 : -1;
                if (AccountSettings.getInstance().cycle == 1) year += step;
                else month += step;
                if (month < 0) {
                    month = 11;
                    year--;
                } else if (month > 11) {
                    month = 0;
                    year++;
                }
                refreshData();
            }
        };
        findViewById(R.id.tvPrevMonth).setOnClickListener(monthListener);
        findViewById(R.id.tvNextMonth).setOnClickListener(monthListener);
        findViewById(R.id.tvWrite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BillMainActivity.this, WriteBillActivity.class));
            }
        });
        findViewById(R.id.tvEntrySearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BillMainActivity.this, BillSearchActivity.class));
            }
        });
        findViewById(R.id.tvEntryYear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the year view on the year now shown.
                startActivity(new Intent(BillMainActivity.this, BillYearActivity.class).putExtra("selectYear", year));
            }
        });
        findViewById(R.id.tvEntryChart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BillMainActivity.this, ChartActivity.class));
            }
        });
        findViewById(R.id.tvEntryAssets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BillMainActivity.this, AssetsActivity.class));
            }
        });
        findViewById(R.id.tvEntryRecycle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BillMainActivity.this, BillRecycleActivity.class));
            }
        });
        findViewById(R.id.tvEntryNotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BillMainActivity.this, BillNoticeActivity.class));
            }
        });
        refreshData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent event) {
        // Runs on the main thread, so it may touch views. 1006 reloads the bills and then posts
        // 1000. 2001 to 2003 go to the discovery page, and 2002 passes event.tag on with 1.
        if (event.code == 1006) {
            refreshData();
            EventBus.getDefault().post(new MessageEvent(1000));
        } else if (event.code == 2001) {
            postView.refreshAll();
        } else if (event.code == 2002) {
            postView.updatePostCount(1, event.tag);
        } else if (event.code == 2003) {
            postView.refreshAttention();
        } else if (event.code == 1001) {
            // login needed: the event's callback runs once the login succeeded
            Activity activity = event.activity != null ? event.activity
                    : event.context instanceof Activity ? (Activity) event.context : this;
            final EventCallback callback = event.callback;
            SettingMainView.showLoginDialog(activity, new LoginCallback() {
                @Override
                public void onLoginResult(String type, int code) {
                    // The callback runs only on code 0, with the login type as tag, 0 as action
                    // and 0 as param; failures call nothing.
                    if (code == 0 && callback != null) {
                        callback.onResult(type, code, 0);
                    }
                }
            });
        }
    }

    public void selectTab(int index) {
        // Only the page at index is visible; an index outside 0 to 2 hides every page and selects
        // no tab.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    public SettingMainView getSettingView() {
        return settingView;
    }

    /** The bills tab. */
    public View getHomeView() {
        return pages[0];
    }

    public void showLoading(String message) {
        // One dialog is created lazily and reused. It cannot be cancelled by the user, so it stays
        // up until hideLoading.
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
        postView.refreshAttention();
    }

    /** Reloads the bills of the shown month. */
    public void refreshData() {
        int cycle = AccountSettings.getInstance().cycle;
        // Cycle 1 shows the year followed by 年; cycle 0 adds month + 1 because month is 0-based.
        tvMonth.setText(cycle == 2 ? "全部" : cycle == 1 ? year + "年" : year + "年" + (month + 1) + "月");
        // The range is set before refresh, so the reload uses the new period; notifyDataSetChanged
        // then redraws the list.
        billAdapter.setTimeRange(year, month);
        billAdapter.refresh();
        billAdapter.notifyDataSetChanged();
        settingView.updateUnsyncedText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (postView != null) { // null while the start waits for the password
            postView.applySkin(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the bus no longer delivers events to this destroyed screen.
        EventBus.getDefault().unregister(this);
        if (instance == this) {
            instance = null;
        }
    }
}
