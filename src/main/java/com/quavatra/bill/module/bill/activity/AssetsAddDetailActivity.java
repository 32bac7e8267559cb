/*
 * Collects the fields for one new asset, checks them, and saves it. initData reads an add-type
 * string and an optional AssetsModel from the Intent. It then hides or locks fields to suit that
 * type and queues a delayed click that focuses the first field the user must fill.
 * DetailClickListener turns row taps into focus plus soft keyboard. On save, it validates the
 * input, fills the shared assetsModel and hands it to AssetSyncService.saveAssets. Only when that
 * callback reports no error is the model written to the local database, event 3001 posted and the
 * screen closed.
 */
package com.quavatra.bill.module.bill.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.service.AssetSyncService;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加资产的详情编辑详情
 */
public class AssetsAddDetailActivity extends BaseSwipeBackActivity {

    private ImageView backButton;

    private TextView titleView;

    private LinearLayout bankNameLayout;
    private LinearLayout cardNumLayout;
    private LinearLayout nameLayout;
    private LinearLayout extraLayout;
    private LinearLayout valueLayout;

    private EditText bankNameEdit;
    private EditText cardNumEdit;
    private EditText nameEdit;
    private EditText extraEdit;
    private EditText valueEdit;

    private Button saveButton;

    /**
     * The model being built. It comes from the Intent when the list screen passed one, otherwise
     * it is a fresh instance. The save handler writes name, type, cardNum, extra, value, time and
     * values into this same object.
     */
    private AssetsModel assetsModel;

    private DetailClickListener clickListener = new DetailClickListener();

    /**
     * Drives both layout and save rules: cash, bank, credit, wallet, liabilities, claim or others.
     * initData replaces it with the Intent extra, which may be null; then no branch matches and
     * every field stays visible and editable.
     */
    private String addType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_add_detail);

        // initData uses the views, so initViews must run first. bindListeners runs last, which is
        // why initData posts its focus clicks with a delay instead of clicking at once.
        initViews();
        initData();
        bindListeners();
    }

    /**
     * 初始化一些视图
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);

        bankNameLayout = (LinearLayout) findViewById(R.id.layoutBankName);
        cardNumLayout = (LinearLayout) findViewById(R.id.layoutCardNum);
        nameLayout = (LinearLayout) findViewById(R.id.layoutName);
        extraLayout = (LinearLayout) findViewById(R.id.layoutExtra);
        valueLayout = (LinearLayout) findViewById(R.id.layoutValue);

        bankNameEdit = (EditText) findViewById(R.id.etBankName);
        cardNumEdit = (EditText) findViewById(R.id.etCardNum);
        nameEdit = (EditText) findViewById(R.id.etName);
        extraEdit = (EditText) findViewById(R.id.etExtra);
        valueEdit = (EditText) findViewById(R.id.etValue);

        saveButton = (Button) findViewById(R.id.btnSave);
    }

    /**
     * 初始一些数据
     */
    private void initData() {
        addType = getIntent().getStringExtra("assets_add_type");
        assetsModel = (AssetsModel) getIntent().getSerializableExtra("assets");

        if (assetsModel == null) {
            assetsModel = new AssetsModel();
        }

        // Cash has a fixed name "现金" that cannot be edited, so only the amount is left for the
        // user to enter.
        if ("cash".equals(addType)) {
            //现金资产
            bankNameLayout.setVisibility(View.GONE);
            cardNumLayout.setVisibility(View.GONE);
            titleView.setText("添加现金资产");

            nameEdit.setText("现金");
            nameEdit.setEnabled(false);

            // The click is posted to run 100 ms later, after onCreate has returned and
            // bindListeners has attached clickListener. That way performClick reaches onViewClick,
            // which focuses the amount field and shows the keyboard.
            AppContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    valueLayout.performClick();
                }
            }, 100);
        } else if ("bank".equals(addType) || "credit".equals(addType)) {
            nameLayout.setVisibility(View.GONE);

            if (assetsModel != null) {
                if ("bank".equals(addType)) {
                    //储蓄卡
                    titleView.setText("添加借记卡资产");
                } else {
                    //信用卡
                    titleView.setText("添加信用卡资产");
                }

                // A list entry such as "其他银行" contains "其他", so the bank name is cleared and left
                // editable, and focus goes to it. Any preset bank name is shown locked, and focus
                // goes straight to the amount.
                if (assetsModel.name.contains("其他")) {
                    bankNameEdit.setText("");
                    bankNameEdit.setEnabled(true);
                    bankNameEdit.setTextColor(getResources().getColor(R.color.font_color_black));

                    AppContext.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bankNameLayout.performClick();
                        }
                    }, 100);
                } else {
                    bankNameEdit.setText(assetsModel.name);
                    bankNameEdit.setEnabled(false);

                    AppContext.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            valueLayout.performClick();
                        }
                    }, 100);
                }
            }
        } else if ("wallet".equals(addType)) {
            //电子账户
            bankNameLayout.setVisibility(View.GONE);
            cardNumLayout.setVisibility(View.GONE);
            titleView.setText("添加电子资产");

            if (assetsModel != null) {
                // Only the two preset wallets keep their name locked. "其他电子账户" or any other name
                // clears the field and focuses it for typing.
                if ("支付宝".equals(assetsModel.name) || "微信".equals(assetsModel.name)) {
                    nameEdit.setText(assetsModel.name);
                    nameEdit.setEnabled(false);
                    AppContext.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            valueLayout.performClick();
                        }
                    }, 100);
                } else {
                    nameEdit.setText("");
                    nameEdit.setEnabled(true);
                    nameEdit.setTextColor(getResources().getColor(R.color.font_color_black));

                    AppContext.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nameLayout.performClick();
                        }
                    }, 100);
                }


            }
        } else if ("liabilities".equals(addType) || "claim".equals(addType) || "others".equals(addType)) {
            //负债，债权，其他资产
            if ("liabilities".equals(addType)) {
                titleView.setText("添加负债资产");
            } else if ("claim".equals(addType)) {
                titleView.setText("添加债权资产");
            } else {
                titleView.setText("添加其他资产");
            }

            // Liabilities, claims and others have no preset name; the user types one and focus
            // starts on the name field.
            bankNameLayout.setVisibility(View.GONE);
            cardNumLayout.setVisibility(View.GONE);
            nameEdit.setText("");
            nameEdit.setEnabled(true);
            nameEdit.setTextColor(getResources().getColor(R.color.font_color_black));

            AppContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nameLayout.performClick();
                }
            }, 100);
        }
    }

    /**
     * 各个视图绑定事件
     */
    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        bankNameLayout.setOnClickListener(clickListener);
        cardNumLayout.setOnClickListener(clickListener);
        nameLayout.setOnClickListener(clickListener);
        extraLayout.setOnClickListener(clickListener);
        valueLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
    }

    /**
     * 键盘显示和隐藏的逻辑
     */
    private void toggleSoftInput(View view, boolean show) {
        // Shows the keyboard for view after giving it focus, or hides it using the view's window
        // token. Nothing happens if the input service is unavailable.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (show) {
                view.requestFocus();
                imm.showSoftInput(view, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Assets模块的event处理
     */
    private final class DetailClickListener extends BaseClickListener {
        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view == bankNameLayout) {
                // Tapping a row only opens the keyboard when its EditText is enabled. Locked
                // fields, such as the cash name or a preset bank, ignore the tap.
                if (bankNameEdit.isEnabled()) {
                    bankNameEdit.requestFocus();
                    toggleSoftInput(bankNameEdit, true);
                }
            } else if (view == cardNumLayout) {
                if (cardNumEdit.isEnabled()) {
                    cardNumEdit.requestFocus();
                    toggleSoftInput(cardNumEdit, true);
                }
            } else if (view == nameLayout) {
                if (nameEdit.isEnabled()) {
                    nameEdit.requestFocus();
                    toggleSoftInput(nameEdit, true);
                }
            } else if (view == extraLayout) {
                if (extraEdit.isEnabled()) {
                    extraEdit.requestFocus();
                    toggleSoftInput(extraEdit, true);
                }
            } else if (view == valueLayout) {
                if (valueEdit.isEnabled()) {
                    valueEdit.requestFocus();
                    toggleSoftInput(valueEdit, true);
                }
            } else if (view == saveButton) {
                //保存操作
                String bankName = bankNameEdit.getText().toString().trim();
                String cardNum = cardNumEdit.getText().toString().trim();
                String name = nameEdit.getText().toString().trim();
                String extra = extraEdit.getText().toString().trim();
                String value = valueEdit.getText().toString().trim();

                // Each branch sets the name and a numeric type: cash 0, bank 1, credit 2, wallet
                // 3, liabilities 4, claim 5, others 6. A name is required only when its field is
                // enabled, so locked preset names skip the empty check.
                if ("cash".equals(addType)) {
                    //现金   名字 + 余额
                    assetsModel.name = name;
                    assetsModel.type = 0;
                } else if ("bank".equals(addType) || "credit".equals(addType)) {
                    //添加信用和储蓄 银行名称 + 卡号（不是必填） + 余额
                    if (bankNameEdit.isEnabled() && TextUtils.isEmpty(bankName)) {
                        ToastUtils.show("请输入所属银行名称");
                        return;
                    } else {
                        assetsModel.name = bankName;
                    }

                    // The card number is optional. Leaving it blank keeps whatever cardNum the
                    // model already had.
                    if (!TextUtils.isEmpty(cardNum)) {
                        assetsModel.cardNum = cardNum;
                    }

                    if ("bank".equals(addType)) {
                        assetsModel.type = 1;
                    } else {
                        assetsModel.type = 2;
                    }
                } else if ("wallet".equals(addType)) {
                    //电子账户  名称 + 余额
                    if (nameEdit.isEnabled() && TextUtils.isEmpty(name)) {
                        ToastUtils.show("请输入电子资产名称");
                        return;
                    } else {
                        assetsModel.name = name;
                    }

                    assetsModel.type = 3;
                } else if ("liabilities".equals(addType)) {
                    //负债    名称 + 余额
                    if (nameEdit.isEnabled() && TextUtils.isEmpty(name)) {
                        ToastUtils.show("请输入负债资产名称");
                        return;
                    } else {
                        assetsModel.name = name;
                    }

                    assetsModel.type = 4;
                } else if ("claim".equals(addType)) {
                    //债权    名称 + 余额
                    if (nameEdit.isEnabled() && TextUtils.isEmpty(name)) {
                        ToastUtils.show("请输入债权资产名称");
                        return;
                    } else {
                        assetsModel.name = name;
                    }

                    assetsModel.type = 5;
                } else if ("others".equals(addType)) {
                    //其他    名称 + 余额
                    if (nameEdit.isEnabled() && TextUtils.isEmpty(name)) {
                        ToastUtils.show("请输入其他资产名称");
                        return;
                    } else {
                        assetsModel.name = name;
                    }

                    assetsModel.type = 6;
                }

                //验证余额数值合法
                if (TextUtils.isEmpty(value)) {
                    ToastUtils.show("请输入资产金额");
                    return;
                } else {
                    try {
                        // Accepts amounts above 0 and up to 99999999.99. For example, "12.5"
                        // passes, "0" and "-3" fail, and "abc" fails through
                        // NumberFormatException. Each failure shows a toast and aborts the save.
                        if (Double.parseDouble(value) > 99999999.99 || Double.parseDouble(value) <= 0) {
                            ToastUtils.show("输入数值不符合规范");
                            return;
                        }
                    } catch (NumberFormatException e) {
                        ToastUtils.show("输入数值不符合规范");
                        return;
                    }
                }

                toggleSoftInput(saveButton, false);

                assetsModel.extra = extra;

                // Credit and liability amounts are stored negative, all others positive. For
                // example, entering 12.5 on a credit card stores -12.5.
                if ("credit".equals(addType) || "liabilities".equals(addType)) {
                    assetsModel.value = -Double.parseDouble(value);
                } else {
                    assetsModel.value = Double.parseDouble(value);
                }

                assetsModel.time = System.currentTimeMillis();
                //走保存的逻辑
                try {
                    // Builds a one-element history array holding the signed value and the save
                    // time, e.g. [{"v":-12.5,"t":<millis>}]. If building it throws, values is left
                    // as it was and the save still goes ahead.
                    JSONArray ja = new JSONArray();
                    JSONObject jo = new JSONObject();
                    jo.put("v", assetsModel.value);
                    jo.put("t", assetsModel.time);
                    ja.put(jo);

                    assetsModel.values = ja.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The callback decides the outcome. On error, only a toast appears and the screen
                // stays open with the filled model, so the user can press save again.
                AssetSyncService.saveAssets(assetsModel, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            //刷新本地的UI界面
                            try {//删除本地 address 与当前类型相同的记录
                                // Before the new model is saved, every local row whose address
                                // column equals addType is deleted.
                                if (DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("address", addType).countOf() > 0) {
                                    com.j256.ormlite.stmt.DeleteBuilder<AssetsModel, Integer> deleteBuilder = DatabaseHelper.deleteBuilder(AssetsModel.class);
                                    deleteBuilder.where().eq("address", addType);
                                    deleteBuilder.delete();
                                }

                                DatabaseHelper.save(assetsModel);

                                // Code 3001 tells AssetsAddListActivity to finish too, so both
                                // screens close together. If the database step throws, neither the
                                // event nor finish happens.
                                EventBus.getDefault().post(new MessageEvent(3001));
                                finish();
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            ToastUtils.show("资产保存异常，请稍后重试");
                        }
                    }
                });
            }
        }
    }
}
