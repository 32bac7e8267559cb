/*
 * Shows one asset passed in the starting intent: its name, icon, current amount and a list of past
 * amounts parsed from a JSON string on the model. From here the user can update the amount, open
 * the add or modify screens, or delete the asset. Updates and deletions go first through
 * AssetSyncService to the remote store, then change the local database through DatabaseHelper,
 * then post an EventBus message. This activity handles its own messages: 3002 reloads the asset
 * from the database and redraws it, and 3001 closes the screen. The activity registers on EventBus
 * in onCreate and unregisters in onDestroy.
 */
package com.quavatra.bill.module.bill.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.AssetsValueAdapter;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.model.AssetsValueRecord;
import com.quavatra.bill.module.bill.service.AssetSyncService;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.view.DividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsDetailActivity extends BaseSwipeBackActivity {

    /**
     * Set to this activity in onCreate and used for inflating views, building dialogs and creating
     * intents.
     */
    private Context context;
    private ImageView backButton, addButton;
    private TextView titleView, nameView, extraView, typeView, valueView, updateView;
    private Button modifyButton, deleteButton;
    private ImageView assetsIconView;
    private RecyclerView recyclerView;

    /**
     * The asset on display. The update dialog changes it in place, and onReceiveMsg swaps it for a
     * freshly queried row.
     */
    private AssetsModel assets;
    private AssetsValueAdapter adapter;
    /**
     * One list instance reused by every showAssets call: it is cleared, refilled with the history
     * records, then handed to the adapter.
     */
    private List<AssetsValueRecord> values = new ArrayList<>();

    /**
     * Indexed by picIndex - 1 for debit-card assets, so picIndex 1 picks the first icon. There are
     * 11 entries and the last is the generic bank icon.
     */
    private int[] bankIcons = { R.drawable.icon_assets_bank_pbc, R.drawable.icon_assets_bank_ccb, R.drawable.icon_assets_bank_abc,
            R.drawable.icon_assets_bank_icbc, R.drawable.icon_assets_bank_cmb, R.drawable.icon_assets_bank_bcm,
            R.drawable.icon_assets_bank_ccbc, R.drawable.icon_assets_bank_pdb, R.drawable.icon_assets_bank_ceb,
            R.drawable.icon_assets_bank_gdb, R.drawable.icon_assets_bank_others };

    /**
     * Used for credit-card assets. The two leading entries are non-bank icons, followed by the
     * bank icons in the same order as bankIcons. So credit picIndex 3 shows the same icon as bank
     * picIndex 1. There are 13 entries in all.
     */
    private int[] creditIcons = { R.drawable.icon_assets_credit_ali, R.drawable.icon_assets_credit_jd, R.drawable.icon_assets_bank_pbc, R.drawable.icon_assets_bank_ccb,
            R.drawable.icon_assets_bank_abc, R.drawable.icon_assets_bank_icbc, R.drawable.icon_assets_bank_cmb, R.drawable.icon_assets_bank_bcm,
            R.drawable.icon_assets_bank_ccbc, R.drawable.icon_assets_bank_pdb, R.drawable.icon_assets_bank_ceb, R.drawable.icon_assets_bank_gdb, R.drawable.icon_assets_credit_others };

    /**
     * Used for wallet assets, with three entries. The last is the generic wallet icon.
     */
    private int[] walletIcons = { R.drawable.icon_assets_wallet_ali, R.drawable.icon_assets_wallet_wx, R.drawable.icon_assets_wallet_others };


    /**
     * One listener serves all five clickable views and tells them apart by object identity in
     * onViewClick.
     */
    private ButtonClickListener clickListener = new ButtonClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Registered before any view exists, so any message posted later reaches onReceiveMsg on
        // the main thread until onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_assets_detail);

        // Order matters here. initViews must run first, because setupRecyclerView uses
        // recyclerView and then calls showAssets, which writes into every view.
        initViews();
        setupRecyclerView();
        bindClickListeners();

    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        addButton = (ImageView) findViewById(R.id.imgAdd);
        titleView = (TextView) findViewById(R.id.tvTitle);
        assetsIconView = (ImageView) findViewById(R.id.assetsIcon);
        nameView = (TextView) findViewById(R.id.tvAssetsName);
        extraView = (TextView) findViewById(R.id.tvAssetsExtra);
        typeView = (TextView) findViewById(R.id.tvType);
        valueView = (TextView) findViewById(R.id.tvAssetsValue);
        updateView = (TextView) findViewById(R.id.tvUpdate);
        modifyButton = (Button) findViewById(R.id.btnModify);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    private void setupRecyclerView() {
        // Fixed size plus the enlarged view cache and drawing cache trade memory for smoother
        // scrolling of the history list.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL, 2, false));

        // The adapter starts empty and receives its data in showAssets, called a few lines below.
        adapter = new AssetsValueAdapter(context, new ArrayList<AssetsValueRecord>());
        recyclerView.setAdapter(adapter);

        // The caller must put a serializable AssetsModel under the "assets" extra. Every later
        // step reads this field.
        assets = (AssetsModel) getIntent().getSerializableExtra("assets");
        showAssets(assets);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
        updateView.setOnClickListener(clickListener);
        modifyButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    }

    /**
     * Fills the header from the model, picks an icon by type and picIndex, and rebuilds the
     * history list from the model's JSON.
     */
    private void showAssets(AssetsModel assets) {
        if(TextUtils.isEmpty(assets.cardNum)) {
            titleView.setText(assets.name);
            nameView.setText(assets.name);
        } else {
            // With a card number, the title and the name both read as name(card). For example,
            // name "A" and cardNum "1234" give "A(1234)".
            titleView.setText(assets.name + "(" + assets.cardNum +")");
            nameView.setText(assets.name + "(" + assets.cardNum +")");
        }
        if(!TextUtils.isEmpty(assets.extra)) {
            extraView.setVisibility(View.VISIBLE);
            extraView.setText(assets.extra);
        } else {
            extraView.setVisibility(View.GONE);
        }
        // Default label for the update text. Only type 2 replaces it below.
        updateView.setText("更新余额");
        // Type codes 0 to 6 each pick an icon, and any other value leaves the icon untouched. Only
        // types 1 and 2 show a type label, and only types 1, 2 and 3 choose among icons by
        // picIndex.
        if(assets.type == 0) {
            assetsIconView.setImageResource(R.drawable.icon_assets_cash1);
        } else if(assets.type == 1) {
            typeView.setVisibility(View.VISIBLE);
            typeView.setText("借记卡");
            // Accepts picIndex 1 to 11 for this 11-entry array. A value of 0, a negative value, or
            // 12 and above falls back to the generic bank icon.
            if(assets.picIndex > 0 && assets.picIndex <= bankIcons.length) {
                assetsIconView.setImageResource(bankIcons[assets.picIndex - 1]);
            } else {
                assetsIconView.setImageResource(R.drawable.icon_assets_bank_others);
            }
        } else if(assets.type == 2) {
            typeView.setVisibility(View.VISIBLE);
            typeView.setText("信用卡");
            updateView.setText("更新欠款");
            if(assets.picIndex > 0 && assets.picIndex <= creditIcons.length) {
                assetsIconView.setImageResource(creditIcons[assets.picIndex - 1]);
            } else {
                assetsIconView.setImageResource(R.drawable.icon_assets_credit_others);
            }
        } else if(assets.type == 3) {
            if(assets.picIndex > 0 && assets.picIndex <= walletIcons.length) {
                assetsIconView.setImageResource(walletIcons[assets.picIndex - 1]);
            } else {
                assetsIconView.setImageResource(R.drawable.icon_assets_wallet_others);
            }
        } else if(assets.type == 4) {
            assetsIconView.setImageResource(R.drawable.icon_assets_liabilities1);
        } else if(assets.type == 5) {
            assetsIconView.setImageResource(R.drawable.icon_assets_claim1);
        } else if(assets.type == 6) {
            assetsIconView.setImageResource(R.drawable.icon_assets_others1);
        }
        // The absolute value is shown because credit and liability amounts are stored negative. A
        // stored -250 displays as the formatted 250.
        valueView.setText(Html.fromHtml( "当前金额&nbsp;&nbsp;&nbsp;&nbsp;<strong><big>" + PrefUtils.formatMoney(Math.abs(assets.value)) + "</big></strong>" ));

        values.clear();
        // Each history element needs "v" and "t", while "des" and "id" are optional. A malformed
        // element throws, and the catch stops parsing there. Records already added, which are the
        // newer ones since the loop runs backwards, stay in the list.
        if(!TextUtils.isEmpty(assets.values)) {
            try {
                JSONArray array = new JSONArray(assets.values);
                // newest entries first
                for( int i = array.length() - 1; i >= 0; i-- ) {
                    AssetsValueRecord record = new AssetsValueRecord();
                    JSONObject jsonObject = array.getJSONObject(i);
                    record.value = jsonObject.getDouble("v");
                    record.time = jsonObject.getLong("t");
                    if(jsonObject.has("des")) {
                        record.des = jsonObject.getString("des");
                    }
                    if(jsonObject.has("id")) {
                        record.id = jsonObject.getString("id");
                    }
                    values.add(record);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With no usable history, whether the string is empty or parsing failed before the first
        // record, a single record is built from the asset's current value and time so the list is
        // never empty.
        if(values.size() == 0) {
            AssetsValueRecord record = new AssetsValueRecord();
            record.value = assets.value;
            record.time = assets.time;
            values.add(record);
        }
        adapter.setData(values);
    }

    /**
     * Asks for a new amount. On confirm it appends the amount to the history, saves remotely, and
     * only then updates the local row and broadcasts the change.
     */
    private void showEditValueDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_edittext, null, false);
        final EditText editText = (EditText) view.findViewById(R.id.editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The positive button gets a null listener here and its real handler after show(). A
        // handler set directly on the button stops the AlertDialog from closing itself, so the
        // dialog can stay open on bad input or a failed save. getButton returns the button only
        // once the dialog is shown.
        builder.setPositiveButton("确定", null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String valueStr = editText.getText().toString().trim();
                // Snapshot of the three fields this handler changes, used to restore the asset if
                // the remote save fails.
                final double oldValue = assets.value;
                final long oldTime = assets.time;
                final String oldValues = assets.values;
                // Empty input and input that is not a number both return early, leaving the asset
                // unchanged and the dialog open.
                if(TextUtils.isEmpty(valueStr)) {
                    ToastUtils.show("请输入金额");
                    return;
                } else {
                    // credit cards and liabilities are stored as negative amounts
                    try {
                        if(assets.type == 2 || assets.type == 4) {
                            // For example, typing "300" on a credit card (type 2) stores -300.
                            assets.value = -Double.parseDouble(valueStr);
                        } else {
                            assets.value = Double.parseDouble(valueStr);
                        }
                    } catch (NumberFormatException e) {
                        ToastUtils.show("输入数值不符合规范");
                        return;
                    }
                    // The update time is the moment of confirmation. The same timestamp goes into
                    // the new history entry below.
                    assets.time = System.currentTimeMillis();
                    try {
                        // The new entry goes at the end of the JSON history, an empty history
                        // starting a new one. showAssets reads the array backwards, so this update
                        // is listed first. It carries only "v" and "t", with no "des" or "id".
                        JSONArray array = TextUtils.isEmpty(assets.values) ? new JSONArray() : new JSONArray(assets.values);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("v", assets.value);
                        jsonObject.put("t", assets.time);
                        array.put(jsonObject);
                        assets.values = array.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The dialog closes and the local row changes only after the remote save succeeds.
                // On failure the asset gets its previous amount, time and history back, and the
                // dialog stays open so the user can retry.
                AssetSyncService.saveAssets(assets, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if(null == e) {
                            dialog.dismiss();
                            // DatabaseHelper.update is given the changed asset and a map holding
                            // its objectId under "objectId".
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("objectId", assets.objectId);
                            DatabaseHelper.update(assets, map);
                            // This activity receives the event itself and reloads the asset from
                            // the database. Any other subscriber sees the same code.
                            EventBus.getDefault().post(new MessageEvent(3002));
                        } else {
                            // The restore puts the model back as it was before the click, so the
                            // next try starts from the old state.
                            assets.value = oldValue;
                            assets.time = oldTime;
                            assets.values = oldValues;
                            ToastUtils.show("数据更新异常，请稍后重试");
                        }
                    }
                });

            }
        });
    }

    /**
     * Runs on the main thread because it touches views. Only codes 3002 and 3001 are acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent event) {
        if (event.code == 3002) {
            // The adapter is cleared first, so if the query throws, the list stays empty instead
            // of showing stale records.
            adapter.clear();
            try {
                QueryBuilder<AssetsModel, Integer> query = DatabaseHelper.queryBuilder(AssetsModel.class);
                // Looks the asset up again by its local _id. The field is replaced by the stored
                // row, so the screen shows what was persisted.
                query.where().eq("_id", assets._id);
                showAssets(assets = query.queryForFirst());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (event.code == 3001) {
            // Code 3001 is posted after a successful delete, so this closes the screen on a
            // deleted asset.
            finish();
        }
    }

    /**
     * Dispatches each click by comparing the clicked view with the stored view fields. Views that
     * match none do nothing.
     */
    private final class ButtonClickListener extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            if(v == backButton) {
                finish();
            } else if(v == addButton) {
                // Maps type codes 0 to 6 to the string key the next screen reads from
                // "assets_add_type". The same mapping is repeated in the modify branch. An unknown
                // code leaves the key empty.
                String type = "";
                if(assets.type == 0) {
                    type = "cash";
                } else if(assets.type == 1) {
                    type = "bank";
                } else if(assets.type == 2) {
                    type = "credit";
                } else if(assets.type == 3) {
                    type = "wallet";
                } else if(assets.type == 4) {
                    type = "liabilities";
                } else if(assets.type == 5) {
                    type = "claim";
                } else if(assets.type == 6) {
                    type = "others";
                }
                Intent intent;
                // Cash, liabilities, claims and others open the detail form directly. Bank,
                // credit, wallet and an empty key open the list screen.
                if("cash".equals(type) || "liabilities".equals(type) || "claim".equals(type) || "others".equals(type)) {
                    intent = new Intent(context, AssetsAddDetailActivity.class);
                } else {
                    intent = new Intent(context, AssetsAddListActivity.class);
                }
                intent.putExtra("assets_add_type", type);
                startActivity(intent);
            } else if(v == updateView) {
                showEditValueDialog();
            } else if(v == modifyButton) {
                // The modify screen gets both the type key and the whole asset.
                Intent intent = new Intent(context, AssetsModifyActivity.class);
                String type = "";
                if(assets.type == 0) {
                    type = "cash";
                } else if(assets.type == 1) {
                    type = "bank";
                } else if(assets.type == 2) {
                    type = "credit";
                } else if(assets.type == 3) {
                    type = "wallet";
                } else if(assets.type == 4) {
                    type = "liabilities";
                } else if(assets.type == 5) {
                    type = "claim";
                } else if(assets.type == 6) {
                    type = "others";
                }
                intent.putExtra("assets_add_type", type);
                intent.putExtra("assets", assets);
                startActivity(intent);
            } else if(v == deleteButton) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("确认删除资产?");
                // The empty handler just lets the dialog close on its own.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The remote delete runs first. Local rows change only when it reports no
                        // error.
                        AssetSyncService.deleteAssets(assets, new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if(e == null) {
                                    try {
                                        // The asset's row is deleted, then every bill pointing at
                                        // it has its assets field set to null and is saved back.
                                        DatabaseHelper.delete(assets);
                                        // detach the deleted asset from its bills
                                        Where<BillModel, Integer> where = DatabaseHelper.queryBuilder(BillModel.class).where();
                                        where.eq("assets", assets);
                                        List<BillModel> list = where.query();

                                        // One map is reused for all bills. Its "_id" entry is
                                        // overwritten with each bill's id before that bill is
                                        // updated.
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        for(BillModel billModel : list) {
                                            map.put("_id", billModel._id);
                                            billModel.assets = null;
                                            DatabaseHelper.update(billModel, map);
                                        }
                                    } catch (SQLException e1) {
                                        e1.printStackTrace();
                                    }
                                    // Posted even if the local cleanup threw, because it sits
                                    // outside the try. The remote delete has already succeeded at
                                    // this point.
                                    EventBus.getDefault().post(new MessageEvent(3001));
                                } else {
                                    // On a failed remote delete nothing local is touched and the
                                    // screen stays open.
                                    ToastUtils.show("删除失败，请稍后重试");
                                }
                            }
                        });
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown, so no event is delivered to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
