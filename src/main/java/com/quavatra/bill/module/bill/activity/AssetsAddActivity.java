/*
 * Offers one tappable row for each built-in asset type and opens the matching add screen. Each row
 * carries its type's address as a view tag, and that address is passed on as the "assets_add_type"
 * extra. A single listener handles the back button and all seven rows. The activity closes itself
 * when EventBus message 3001 arrives, so it stays registered from onCreate until onDestroy.
 */
package com.quavatra.bill.module.bill.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加资产
 */
public class AssetsAddActivity extends BaseSwipeBackActivity {

	private Context context;
	private ImageView backButton;
	private LinearLayout cashLayout;
	private LinearLayout bankLayout;
	private LinearLayout creditLayout;
	private LinearLayout walletLayout;
	private LinearLayout liabilitiesLayout;
	private LinearLayout claimLayout;
	private LinearLayout othersLayout;

	/**
	 * Shared by the back button and every type row, which it tells apart by reference.
	 */
	private TypeClickListener clickListener = new TypeClickListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_assets_add);
		initViews();
		initData();
		setListeners();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgBack);
		cashLayout = (LinearLayout) findViewById(R.id.layoutCash);
		// These tag strings are the same addresses that AssetsActivity seeds for its built-in
		// entries. The click listener reads them back as the routing key.
		cashLayout.setTag("cash");
		bankLayout = (LinearLayout) findViewById(R.id.layoutBank);
		bankLayout.setTag("bank");
		creditLayout = (LinearLayout) findViewById(R.id.layoutCredit);
		creditLayout.setTag("credit");
		walletLayout = (LinearLayout) findViewById(R.id.layoutWallet);
		walletLayout.setTag("wallet");
		liabilitiesLayout = (LinearLayout) findViewById(R.id.layoutLiabilities);
		liabilitiesLayout.setTag("liabilities");
		claimLayout = (LinearLayout) findViewById(R.id.layoutClaim);
		claimLayout.setTag("claim");
		othersLayout = (LinearLayout) findViewById(R.id.layoutOthers);
		othersLayout.setTag("others");
	}

	private void setListeners() {
		backButton.setOnClickListener(clickListener);
		cashLayout.setOnClickListener(clickListener);
		bankLayout.setOnClickListener(clickListener);
		creditLayout.setOnClickListener(clickListener);
		walletLayout.setOnClickListener(clickListener);
		liabilitiesLayout.setOnClickListener(clickListener);
		claimLayout.setOnClickListener(clickListener);
		othersLayout.setOnClickListener(clickListener);
	}

	private void initData() {

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveMsg(MessageEvent messageEvent) {
		int messageCode = messageEvent.code;
		switch (messageCode) {
		// 资产添加完成后关闭
		case 3001:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops a late 3001 from calling finish on a
		// destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private final class TypeClickListener extends BaseClickListener {
		@Override
		public void onViewClick(View v) {
			if (v == backButton) {
				finish();
			} else if (v == cashLayout || v == bankLayout || v == creditLayout || v == walletLayout
					|| v == liabilitiesLayout || v == claimLayout || v == othersLayout) {
				// Every one of the seven rows had its tag set in initViews, so getTag is non-null
				// on this branch.
				String address = v.getTag().toString();
				Intent intent;
				// The same routing rule as AssetsActivity.onItemClick. Cash, liabilities, claim and
				// others go to the detail form, while bank, credit and wallet go to the list
				// screen.
				if (!"cash".equals(address) && !"liabilities".equals(address) && !"claim".equals(address)
						&& !"others".equals(address)) {
					intent = new Intent(context, AssetsAddListActivity.class);
				} else {
					intent = new Intent(context, AssetsAddDetailActivity.class);
				}
				// The extra key matches the one AssetsActivity sends, so both entry points feed
				// the add screens the same way.
				intent.putExtra("assets_add_type", address);
				startActivity(intent);
			}
		}
	}
}
