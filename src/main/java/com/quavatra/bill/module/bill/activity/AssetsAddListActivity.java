/*
 * Shows a pick list of preset banks, credit providers or wallets for the add-type in the Intent.
 * Tapping an entry opens AssetsAddDetailActivity with that entry's AssetsModel. initData chooses
 * one name/icon array pair by type and builds one model per name for the adapter. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy. It finishes itself when event
 * 3001 arrives, which the detail screen posts after a successful save.
 */
package com.quavatra.bill.module.bill.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.view.DividerItemDecoration;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.AssetsAddListAdapter;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.yuyh.easyadapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加资产的列表页面
 */
public class AssetsAddListActivity extends BaseSwipeBackActivity implements OnItemClickListener<AssetsModel> {

    private Context context;

    private ImageView backButton;

    private TextView titleView;

    private RecyclerView recyclerView;
    private AssetsAddListAdapter adapter;

    private String addType;

    private List<AssetsModel> assetsList = new ArrayList<>();

    /**
     * Names and icons are parallel arrays matched by index, so both must keep the same length and
     * order. The last name contains "其他", which the detail screen uses to make the bank name
     * editable.
     */
    private String[] bankNames = new String[]{"中国银行", "建设银行", "农业银行", "工商银行", "招商银行", "交通银行", "中信银行", "浦发银行", "光大银行", "广发银行", "其他银行"};
    private int[] bankIcons = new int[]{R.drawable.icon_assets_bank_pbc, R.drawable.icon_assets_bank_ccb, R.drawable.icon_assets_bank_abc, R.drawable.icon_assets_bank_icbc, R.drawable.icon_assets_bank_cmb, R.drawable.icon_assets_bank_bcm, R.drawable.icon_assets_bank_ccbc, R.drawable.icon_assets_bank_pdb, R.drawable.icon_assets_bank_ceb, R.drawable.icon_assets_bank_gdb, R.drawable.icon_assets_bank_others};

    private String[] creditCardNames = new String[]{"蚂蚁花呗", "京东白条", "中国银行", "建设银行", "农业银行", "工商银行", "招商银行", "交通银行", "中信银行", "浦发银行", "光大银行", "广发银行", "其他银行"};
    private int[] creditCardIcons = new int[]{R.drawable.icon_assets_credit_ali, R.drawable.icon_assets_credit_jd, R.drawable.icon_assets_bank_pbc, R.drawable.icon_assets_bank_ccb, R.drawable.icon_assets_bank_abc, R.drawable.icon_assets_bank_icbc, R.drawable.icon_assets_bank_cmb, R.drawable.icon_assets_bank_bcm, R.drawable.icon_assets_bank_ccbc, R.drawable.icon_assets_bank_pdb, R.drawable.icon_assets_bank_ceb, R.drawable.icon_assets_bank_gdb, R.drawable.icon_assets_credit_others};

    private String[] walletNames = new String[]{"支付宝", "微信", "其他电子账户"};
    private int[] walletIcons = new int[]{R.drawable.icon_assets_ali, R.drawable.icon_assets_wx, R.drawable.icon_assets_wallet};

    /**
     * These stay null for any type other than bank, credit or wallet, and the list then remains
     * empty.
     */
    private String[] itemNames;
    private int[] itemIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_assets_add_list);

        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    private void initData() {
        addType = getIntent().getStringExtra("assets_add_type");

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL, 2, false));

        // The adapter starts empty and receives the built models through addAll once the type is
        // known. The activity itself is the item-click listener.
        adapter = new AssetsAddListAdapter(context, new ArrayList<AssetsModel>(), this);
        recyclerView.setAdapter(adapter);

        if ("bank".equals(addType)) {
            itemNames = bankNames;
            itemIcons = bankIcons;
            titleView.setText("添加借记卡");
        } else if ("credit".equals(addType)) {
            itemNames = creditCardNames;
            itemIcons = creditCardIcons;
            titleView.setText("添加信用卡");
        } else if ("wallet".equals(addType)) {
            itemNames = walletNames;
            itemIcons = walletIcons;
            titleView.setText("添加电子钱包");
        }

        if (itemNames != null && itemIcons != null) {
            for (int i = 0; i < itemNames.length; i++) {
                AssetsModel add = new AssetsModel();
                add.name = itemNames[i];
                // picIndex is the 1-based position in the chosen array. For example, "招商银行" at
                // index 4 of bankNames gets picIndex 5.
                add.picIndex = i + 1;

                //设定assets的type
                if ("bank".equals(addType)) {
                    add.type = 1;
                } else if ("credit".equals(addType)) {
                    add.type = 2;
                } else if ("wallet".equals(addType)) {
                    add.type = 3;
                }

                assetsList.add(add);
            }

            adapter.addAll(assetsList);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs on the main thread. Event 3001 comes from the detail screen after a successful save and
     * closes this list as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent event) {
        if (event.code == 3001) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the register call in onCreate, so a destroyed activity no
        // longer receives events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(View convertView, int position, AssetsModel assetsModel) {
        // The tapped model is passed under "assets" together with the same type string. The detail
        // screen reads both keys and fills this object in place before saving it.
        Intent intent = new Intent(context, AssetsAddDetailActivity.class);
        intent.putExtra("assets_add_type", addType);
        intent.putExtra("assets", assetsModel);
        startActivity(intent);
    }
}
