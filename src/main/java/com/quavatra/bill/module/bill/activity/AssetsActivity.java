/*
 * Shows the user's asset accounts along with totals for assets, liabilities and net worth. Each
 * load first creates one zero-balance default account for every built-in type from 0 to 6 that has
 * no row yet. It then reads all accounts ordered by type, sums positive balances into assets and
 * negative ones into liabilities, and appends a trailing add row before handing the list to the
 * adapter. Taps open a screen chosen from the entry's address, and a long press deletes a user
 * entry. EventBus messages 3001 and 3002 rerun the same load, so registration in onCreate is
 * paired with unregistration in onDestroy.
 */
package com.quavatra.bill.module.bill.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.view.DividerItemDecoration;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.AssetsAdapter;
import com.quavatra.bill.module.bill.service.AssetSyncService;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.yuyh.easyadapter.OnItemClickListener;
import com.yuyh.easyadapter.OnItemLongClickListener;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetsActivity extends BaseSwipeBackActivity implements OnItemClickListener<AssetsModel>,OnItemLongClickListener<AssetsModel> {
	private Context context;

	private RelativeLayout topLayout;
	private ImageView backButton;
	private TextView titleView;
	private TextView netAssetsView;
	private TextView assetsValueView;
	private TextView liabilitiesView;

	private RecyclerView assetsRecycler;
	private AssetsAdapter adapter;
	/**
	 * Replaced by a fresh query result on every load, then handed to the adapter through setData.
	 */
	private List<AssetsModel> assetsList = new ArrayList<AssetsModel>();

	/**
	 * Running sums rebuilt from zero on each load. totalLiabilities only ever receives negative
	 * balances, so it stays zero or below.
	 */
	private double totalAssets = 0;
	private double totalLiabilities = 0;

	/**
	 * One instance serves both the back button and the adapter rows, which get it through the
	 * AssetsAdapter constructor.
	 */
	private ButtonClickListener clickListener = new ButtonClickListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// From here until onDestroy, messages 3001 and 3002 reload the list.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_assets);
		initViews();
		setupViews();
		setListeners();
	}

	private void initViews() {
		topLayout = (RelativeLayout) findViewById(R.id.top_layout);
		backButton = (ImageView) findViewById(R.id.imgBack);
		titleView = (TextView) findViewById(R.id.tvTitle);

		assetsValueView = (TextView) findViewById(R.id.tvAssetsValue);
		liabilitiesView = (TextView) findViewById(R.id.tvLiabilities);
		netAssetsView = (TextView) findViewById(R.id.tvNetAssets);
		assetsRecycler = (RecyclerView) findViewById(R.id.recyclerview);
	}

	private void setupViews() {
		// Integer multiplication runs before the division so precision is kept: a 1080 px wide
		// screen gives a 520 px header, and a 720 px screen gives 346 px.
		topLayout.getLayoutParams().height = AppConfig.screenWidth * 520 / 1080;

		assetsRecycler.setHasFixedSize(true);
		assetsRecycler.setItemViewCacheSize(10);
		assetsRecycler.setDrawingCacheEnabled(true);
		assetsRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		assetsRecycler.setLayoutManager(layoutManager);
		assetsRecycler.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL, 0, false));
		// The adapter starts empty and is filled by loadAssets. This activity acts as both the
		// item click listener and the long-click listener.
		adapter = new AssetsAdapter(context, new ArrayList<AssetsModel>(),this,this, clickListener);
		assetsRecycler.setAdapter(adapter);

		applyTheme();
		loadAssets();
	}

	private void setListeners() {
		backButton.setOnClickListener(clickListener);
	}

	// 应用主题设置的字体颜色
	private void applyTheme() {
		// Colors change only when a font color preference is stored; otherwise the layout's own
		// colors stay.
		String color = PrefUtils.getString("font_color");
		if (!TextUtils.isEmpty(color)) {
			Resources res = context.getResources();
			int fontColor = Color.parseColor(color);
			ColorStateList colorStateList = ColorStateList.valueOf(fontColor);

			titleView.setTextColor(colorStateList);
			assetsValueView.setTextColor(colorStateList);
			liabilitiesView.setTextColor(colorStateList);
			netAssetsView.setTextColor(colorStateList);

			// mutate() keeps the tint from reaching other drawables that share this resource's
			// state.
			Drawable backDrawable = res.getDrawable(R.drawable.back).mutate();
			backDrawable = DrawableUtils.tint(backDrawable, colorStateList);
			backButton.setImageDrawable(backDrawable);
		}
	}

	private void loadAssets() {
		try {
			// Each of the seven blocks counts rows of one type and saves a default only when the
			// count is zero. Because this runs on every load, a built-in type always has a row
			// again after reloading.
			long cashCount = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("type", 0).countOf();
			if (cashCount == 0) {
				AssetsModel cash = new AssetsModel();
				cash.name = "现金";
				cash.value = 0;
				cash.type = 0;
				// The address marks a built-in entry. Click routing in onItemClick and the delete rule
				// in onItemLongClick rely on it, and user-created entries have an empty address.
				cash.address = "cash";
				DatabaseHelper.save(cash);
			}

			long bankCount = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("type", 1).countOf();
			if (bankCount == 0) {
				AssetsModel bank = new AssetsModel();
				bank.name = "借记卡";
				bank.value = 0;
				bank.type = 1;
				bank.address = "bank";
				DatabaseHelper.save(bank);
			}

			long creditCount = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("type", 2).countOf();
			if (creditCount == 0) {
				AssetsModel credit = new AssetsModel();
				credit.name = "信用卡";
				credit.extra = "信用卡/蚂蚁花呗/京东白条";
				credit.value = 0;
				credit.type = 2;
				credit.address = "credit";
				DatabaseHelper.save(credit);
			}

			long walletCount = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("type", 3).countOf();
			if (walletCount == 0) {
				AssetsModel wallet = new AssetsModel();
				wallet.name = "电子钱包";
				wallet.extra = "支付宝/微信";
				wallet.value = 0;
				wallet.type = 3;
				wallet.address = "wallet";
				DatabaseHelper.save(wallet);
			}

			long liabilitiesCount = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("type", 4).countOf();
			if (liabilitiesCount == 0) {
				AssetsModel liabilities = new AssetsModel();
				liabilities.name = "负债";
				liabilities.extra = "贷款/借入";
				liabilities.value = 0;
				liabilities.type = 4;
				liabilities.address = "liabilities";
				DatabaseHelper.save(liabilities);
			}

			long claimCount = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("type", 5).countOf();
			if (claimCount == 0) {
				AssetsModel claim = new AssetsModel();
				claim.name = "债权";
				claim.extra = "应收/出借";
				claim.value = 0;
				claim.type = 5;
				claim.address = "claim";
				DatabaseHelper.save(claim);
			}

			long othersCount = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("type", 6).countOf();
			if (othersCount == 0) {
				AssetsModel others = new AssetsModel();
				others.name = "其他资产";
				others.value = 0;
				others.type = 6;
				others.address = "others";
				DatabaseHelper.save(others);
			}

			// Ascending type order puts the built-in entries in the order 0 to 6.
			assetsList = DatabaseHelper.queryBuilder(AssetsModel.class).orderBy("type", true).query();

			totalAssets = 0;
			totalLiabilities = 0;

			BigDecimal assetsDecimal;
			for (AssetsModel assetsModel : assetsList) {
				// Values go through String.valueOf so BigDecimal gets the double's short decimal
				// form, not its binary expansion. For example, 0.1 plus 0.2 sums to 0.3 rather
				// than 0.30000000000000004. Zero balances count toward neither total.
				BigDecimal valueDecimal = new BigDecimal(String.valueOf(assetsModel.value));
				if (assetsModel.value > 0) {
					assetsDecimal = new BigDecimal(String.valueOf(totalAssets));
					assetsDecimal = assetsDecimal.add(valueDecimal);
					totalAssets = assetsDecimal.doubleValue();
				} else if (assetsModel.value < 0) {
					assetsDecimal = new BigDecimal(String.valueOf(totalLiabilities));
					assetsDecimal = assetsDecimal.add(valueDecimal);
					totalLiabilities = assetsDecimal.doubleValue();
				}
			}

			updateTotals();
			// 列表末尾的添加资产入口
			AssetsModel add = new AssetsModel();
			add.type = 11;
			add.address = "AddAssets";
			assetsList.add(add);
			adapter.setData(assetsList);
		} catch (SQLException e) {
			// The error is only printed. Callers that cleared the adapter beforehand are then left
			// with an empty list.
			e.printStackTrace();
		}
	}

	private void updateTotals() {
		// Net assets is a sum because liabilities are already negative. For example, assets of
		// 1500.5 and liabilities of -300.25 give a net of 1200.25.
		BigDecimal netAssetsDecimal = new BigDecimal(String.valueOf(totalAssets));
		BigDecimal liabilitiesDecimal = new BigDecimal(String.valueOf(totalLiabilities));
		netAssetsDecimal = netAssetsDecimal.add(liabilitiesDecimal);
		double netAssets = netAssetsDecimal.doubleValue();
		assetsValueView.setText(Html.fromHtml("资产<br><font>" + PrefUtils.formatMoney(totalAssets) + "</font>"));
		liabilitiesView.setText(Html.fromHtml("负债<br><font>" + PrefUtils.formatMoney(totalLiabilities) + "</font>"));
		netAssetsView.setText(Html
				.fromHtml("净资产<br><font><strong><big><big>" + PrefUtils.formatMoney(netAssets) + "</big></big></strong></font>"));
	}

	/**
	 * MAIN delivery keeps the adapter and TextView updates on the UI thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveMsg(MessageEvent messageEvent) {
		int messageCode = messageEvent.code;
		switch (messageCode) {
		// 资产变更后刷新
		case 3001:
		case 3002:
			// The adapter is emptied first, then refilled by setData inside loadAssets.
			adapter.clear();
			loadAssets();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops events from reaching a finishing activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private final class ButtonClickListener extends BaseClickListener {

		@Override
		public void onViewClick(View view) {
			// The back button is matched by reference. The add button is matched by id because it
			// lives inside an adapter row.
			if (view == backButton) {
				finish();
			} else if (view.getId() == R.id.assetsAdd) {
				Intent intent = new Intent(context,AssetsAddActivity.class);
				startActivity(intent);
			} 
		}
	}

	@Override
	public void onItemClick(View view, int position, AssetsModel data) {
		if(data!=null){
			if(!TextUtils.isEmpty(data.address)){
				String address = data.address;
				Intent intent;
				// A non-empty address marks a built-in entry. Cash, liabilities, claim and others
				// open the detail form, and any other address opens the list screen.
				if (!"cash".equals(address) && !"liabilities".equals(address) && !"claim".equals(address)
						&& !"others".equals(address)) {
					intent = new Intent(context, AssetsAddListActivity.class);
				} else {
					intent = new Intent(context, AssetsAddDetailActivity.class);
				}
				intent.putExtra("assets_add_type", address);
				startActivity(intent);
			}else{
				// An empty address marks a user-created entry, so the whole model is passed as an
				// extra to the detail screen.
				Intent intent = new Intent(context, AssetsDetailActivity.class);
				intent.putExtra("assets", data);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onItemLongClick(View view, int position, final AssetsModel data) {
		// Only user-created entries, which have an empty address, get the delete menu, so the
		// seeded defaults cannot be removed here.
		if (data != null &&TextUtils.isEmpty(data.address)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String[] items = { "删除"};
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgressDialog("正在删除");
					// The remote delete runs first. The local row is deleted and the list reloaded
					// only when the callback reports no error; on failure the row stays and a
					// toast is shown.
					AssetSyncService.deleteAssets(data,new SaveCallback() {
						
						@Override
						public void done(AVException e) {
							AssetsActivity.this.dismissProgressDialog();
							if(e == null){
								DatabaseHelper.delete(data);
								adapter.clear();
								loadAssets();
							}else{
								ToastUtils.show("删除异常，请稍后重试");
							}
						}
					});
				}
			});
			builder.create();
			builder.show();
		}
	}
}
