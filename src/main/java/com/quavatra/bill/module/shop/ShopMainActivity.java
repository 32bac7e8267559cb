/*
 * Shop screen with two pages, a shop page and a strategy page, switched through a bottom
 * navigation bar that also swaps each item's icon between normal and clicked drawables. onCreate
 * first styles the navigation, then builds the pager and fragments, then attaches the selection
 * listener. initData may also ask for coarse location through a non-cancelable dialog, which is
 * shown again only five days after the user declines it. onActivityResult logs when the permission
 * is granted.
 */
package com.quavatra.bill.module.shop;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.R;
import com.quavatra.bill.module.shop.fragment.ShopFrament;
import com.quavatra.bill.module.shop.fragment.StrategyFrament;
import com.quavatra.starts.view.CustomViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopMainActivity extends BaseSwipeBackActivity {
    private BottomNavigationView navigation;
    private CustomViewPager viewPager;
    private List<Fragment> fragments;
    private FragmentPagerAdapter pagerAdapter;
    private final int initialTab = 0;
    private PermissionChecker permissionChecker;
    /**
     * The single coarse-location permission, used both for the check and for the request.
     */
    private String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    private Dialog locationDialog;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_main);
        initViews();
        initData();
        setNavigationListener();
    }

    public void initViews() {
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        viewPager = (CustomViewPager) findViewById(R.id.tabViewpager);
        //修改item文字颜色和图标颜色
        ColorStateList csl = getResources().getColorStateList(R.color.color_navigation_menu_item);
        navigation.setItemTextColor(csl);
        // A null tint list lets each item show its drawable's own colours, which the code changes
        // by swapping icons.
        navigation.setItemIconTintList(null);
        // Item 0 starts checked with its clicked icon, matching the pager's first page.
        navigation.getMenu().getItem(0).setChecked(true);
        navigation.getMenu().getItem(0).setIcon(R.drawable.shop_main_click);
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navigation.getChildAt(0);
        for (int i = 0; i < bottomNavigationMenuView.getChildCount(); i++) {
            BottomNavigationItemView iconView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(i);
            // 修改点击事件后的背景
            iconView.setBackground(null);
            iconView.setChecked(false);
        }
    }

    public void initData() {
        permissionChecker = new PermissionChecker(this);
        fragments = new ArrayList<>();
        fragments.add(new ShopFrament());
        fragments.add(new StrategyFrament());
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 covers both pages, so neither fragment is destroyed when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setNoScroll(true);
        String locationTimeString = PrefUtils.getString("location_time");
        // An empty stored value counts as 0, so the dialog is due on first launch; a non-numeric
        // value would make parseLong throw NumberFormatException.
        long lastLocationTime = TextUtils.isEmpty(locationTimeString) ? 0 : Long.parseLong(locationTimeString);
        // Five days in milliseconds: 5 × 24 × 60 × 60 × 1000 = 432,000,000; the L suffix keeps the
        // product in long arithmetic.
        long needGapTime = 5 * 24 * 60 * 60 * 1000L;
        // Both conditions are needed: the gap has passed and the permission is still missing.
        if (System.currentTimeMillis() - lastLocationTime > needGapTime && permissionChecker.lacksPermissions(locationPermissions)) {
            showLocationDialog();
        }
    }

    public void setNavigationListener() {
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Both icons are reset first, so only the tapped item shows its clicked drawable.
                navigation.getMenu().findItem(R.id.shopMain).setIcon(R.drawable.shop_main_normal);
                navigation.getMenu().findItem(R.id.shopStrategy).setIcon(R.drawable.shop_strategy_normal);
                if (item.getItemId() == R.id.shopMain) {
                    viewPager.setCurrentItem(0);
                    item.setIcon(R.drawable.shop_main_click);
                    // Returning true shows the item as selected; returning false for any other id
                    // leaves the selection as it was.
                    return true;
                } else if (item.getItemId() == R.id.shopStrategy) {
                    viewPager.setCurrentItem(1);
                    item.setIcon(R.drawable.shop_strategy_click);
                    return true;
                }
                return false;
            }
        });
    }

    private void showLocationDialog() {
        MobclickAgent.onEvent(context, "notice_location");
        // Any dialog still held is dismissed first so that two are never stacked.
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }

        locationDialog = new Dialog(this, R.style.MyDialog);
        locationDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvNoticeContent = (TextView) locationDialog.findViewById(R.id.tvNoticeContent);
        TextView tvSettingsOk = (TextView) locationDialog.findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = (TextView) locationDialog.findViewById(R.id.tvSettingsCancel);

        tvNoticeContent
                .append("为了更好的购物体验，丰富个性化商品推荐，建议您开启定位权限！");
        tvSettingsCancel.setText("不需要");
        tvSettingsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "location_cancel");
                locationDialog.dismiss();
                // Only declining stores the time, which starts the five-day wait.
                PrefUtils.putString("location_time", String.valueOf(System.currentTimeMillis()));
            }
        });

        tvSettingsOk.setText("同意并继续");
        tvSettingsOk.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                MobclickAgent.onEvent(context, "location_ok");
                locationDialog.dismiss();
                // Request code 0 is the one onActivityResult checks; accepting stores no time, so
                // if the permission is still missing, the dialog returns on the next onCreate.
                PermissionsActivity.startForResult(ShopMainActivity.this, 0, null, locationPermissions);
            }
        });
        // Back presses and outside taps cannot close it; only the two buttons do.
        locationDialog.setCancelable(false);

        // Checked so that the dialog is not shown over a finishing activity.
        if (!locationDialog.isShowing() && !isFinishing()) {
            locationDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 matches the request code used in showLocationDialog; only a grant is logged, and a
        // refusal does nothing here.
        if (requestCode == 0) {
            if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                MobclickAgent.onEvent(context, "location_sure");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The location dialog would outlive this activity; onCreate shows it again when still due.
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
        super.onDestroy();
    }

}
