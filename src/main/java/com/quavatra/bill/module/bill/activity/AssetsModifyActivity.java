/*
 * Edits one existing asset, received by intent along with a type string, then saves it remotely
 * and locally. onCreate inflates the form, and initData uses the type to pick which rows to hide,
 * whether the name can be edited and which row gets focus first, then fills the fields from the
 * model. bindListeners routes every tap through one shared listener. On save, that listener checks
 * the input, writes it into the same AssetsModel, appends to the model's JSON value history and
 * passes it to AssetSyncService. Only after the remote save succeeds is the database row updated,
 * event 3002 posted and the screen closed.
 */
package com.quavatra.bill.module.bill.activity;

import android.content.Context;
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
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.service.AssetSyncService;
import com.quavatra.bill.module.bill.model.AssetsModel;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects two intent extras, assets_add_type and assets. initData reads both, and the model is
 * kept for the save step.
 */
public class AssetsModifyActivity extends BaseSwipeBackActivity {

    /**
     * One listener instance serves the back button, the five field rows and the save button;
     * onViewClick tells them apart by object identity.
     */
    private ModifyClickListener clickListener = new ModifyClickListener();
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
     * The asset being edited, taken from the intent. Save writes the edits into this object, and
     * this object is what goes to the sync service and the database.
     */
    private AssetsModel assetsModel;
    /**
     * Replaced in initData by the intent extra. Every comparison puts the string literal first, so
     * a missing (null) extra just matches no branch.
     */
    private String addType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_add_detail);
        // Views must be looked up before initData fills them and before bindListeners attaches the
        // listener to them.
        initViews();
        initData();
        bindListeners();
    }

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

    private void initData() {
        addType = getIntent().getStringExtra("assets_add_type");
        assetsModel = (AssetsModel) getIntent().getSerializableExtra("assets");

        // Cash hides the bank and card rows and locks the name to a fixed label, so focus goes
        // straight to the amount row.
        if ("cash".equals(addType)) {
            bankNameLayout.setVisibility(View.GONE);
            cardNumLayout.setVisibility(View.GONE);
            titleView.setText("编辑现金资产");
            nameEdit.setText("现金");
            nameEdit.setEnabled(false);

            // The focus click is posted to run 100 ms later, after onCreate has returned.
            // performClick goes through the shared listener, which focuses the field, moves the
            // cursor to the end and asks for the keyboard.
            AppContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    valueLayout.performClick();
                }
            }, 100L);
        } else if ("bank".equals(addType)) {
            nameLayout.setVisibility(View.GONE);
            titleView.setText("编辑借记卡资产");
            bankNameEdit.setText(assetsModel.name);
            cardNumEdit.setText(assetsModel.cardNum);

            // A picIndex of 11 or above unlocks the bank name, puts the cursor at its end, darkens
            // its text and focuses it. Below 11 the name stays locked and the amount row gets
            // focus. For example, picIndex 4 keeps it locked and 12 unlocks it.
            if (assetsModel.picIndex >= 11) {
                bankNameEdit.setEnabled(true);
                bankNameEdit.setSelection(bankNameEdit.getText().toString().length());
                bankNameEdit.setTextColor(getResources().getColor(R.color.font_color_black));

                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bankNameLayout.performClick();
                    }
                }, 100L);
            } else {
                bankNameEdit.setEnabled(false);

                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        valueLayout.performClick();
                    }
                }, 100L);
            }
        } else if ("credit".equals(addType)) {
            nameLayout.setVisibility(View.GONE);
            titleView.setText("编辑信用卡资产");
            bankNameEdit.setText(assetsModel.name);
            cardNumEdit.setText(assetsModel.cardNum);

            // Same split as debit cards, but the threshold is 13, so picIndex 12 stays locked here
            // while it would be editable as a debit card.
            if (assetsModel.picIndex >= 13) {
                bankNameEdit.setEnabled(true);
                bankNameEdit.setSelection(bankNameEdit.getText().toString().length());
                bankNameEdit.setTextColor(getResources().getColor(R.color.font_color_black));

                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bankNameLayout.performClick();
                    }
                }, 100L);
            } else {
                bankNameEdit.setEnabled(false);

                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        valueLayout.performClick();
                    }
                }, 100L);
            }
        } else if ("wallet".equals(addType)) {
            bankNameLayout.setVisibility(View.GONE);
            cardNumLayout.setVisibility(View.GONE);
            titleView.setText("编辑电子资产");
            nameEdit.setText(assetsModel.name);

            // Wallets use a threshold of 3 and the name row instead of the bank name row; the card
            // row is hidden.
            if (assetsModel.picIndex >= 3) {
                nameEdit.setEnabled(true);
                nameEdit.setSelection(nameEdit.getText().toString().length());
                nameEdit.setTextColor(getResources().getColor(R.color.font_color_black));

                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nameLayout.performClick();
                    }
                }, 100L);
            } else {
                nameEdit.setEnabled(false);

                AppContext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        valueLayout.performClick();
                    }
                }, 100L);
            }
        } else if ("liabilities".equals(addType) || "claim".equals(addType) || "others".equals(addType)) {
            // Liabilities, claims and others share one layout and differ only in the title. Their
            // name is always editable and always gets focus first.
            if ("liabilities".equals(addType)) {
                titleView.setText("编辑负债资产");
            } else if ("claim".equals(addType)) {
                titleView.setText("编辑债权资产");
            } else {
                titleView.setText("编辑其他资产");
            }

            bankNameLayout.setVisibility(View.GONE);
            cardNumLayout.setVisibility(View.GONE);
            nameEdit.setText(assetsModel.name);
            nameEdit.setEnabled(true);
            nameEdit.setSelection(nameEdit.getText().toString().length());
            nameEdit.setTextColor(getResources().getColor(R.color.font_color_black));

            AppContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nameLayout.performClick();
                }
            }, 100L);
        }

        // Runs for every type, including an unrecognised one whose branches were all skipped.
        extraEdit.setText(assetsModel.extra);
        // The stored value can be negative, but the field shows only its size. For example, -200
        // is shown as formatDouble(200), and save puts the sign back based on the type.
        valueEdit.setText(PrefUtils.formatDouble(Math.abs(assetsModel.value)));
    }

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
     * Shows or hides the keyboard for the given view, and does nothing if no InputMethodManager is
     * returned. Showing requests focus first, so the keyboard attaches to this view. Hiding only
     * needs the view's window token, which lets the save button close the keyboard opened for a
     * text field.
     */
    private void toggleSoftInput(View view, boolean isShow) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (isShow) {
                view.requestFocus();
                imm.showSoftInput(view, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private String[] presetNames = new String[] {"蚂蚁花呗", "京东白条", "中国银行", "建设银行", "农业银行", "工商银行", "招商银行", "交通银行", "中信银行", "浦发银行", "光大银行", "广发银行"};

    /**
     * Each field row passes its tap to its EditText only while that field is enabled, so a locked
     * name can't be focused; the extra and amount rows always pass the tap on. The save branch
     * does all validation and persistence.
     */
    private final class ModifyClickListener extends BaseClickListener {
        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view == bankNameLayout) {
                if (bankNameEdit.isEnabled()) {
                    bankNameEdit.requestFocus();
                    bankNameEdit.setSelection(bankNameEdit.getText().toString().length());
                    toggleSoftInput(bankNameEdit, true);
                }
            } else if (view == cardNumLayout) {
                if (cardNumEdit.isEnabled()) {
                    cardNumEdit.requestFocus();
                    cardNumEdit.setSelection(cardNumEdit.getText().toString().length());
                    toggleSoftInput(cardNumEdit, true);
                }
            } else if (view == nameLayout) {
                if (nameEdit.isEnabled()) {
                    nameEdit.requestFocus();
                    nameEdit.setSelection(nameEdit.getText().toString().length());
                    toggleSoftInput(nameEdit, true);
                }
            } else if (view == extraLayout) {
                extraEdit.requestFocus();
                extraEdit.setSelection(extraEdit.getText().toString().length());
                toggleSoftInput(extraEdit, true);
            } else if (view == valueLayout) {
                valueEdit.requestFocus();
                valueEdit.setSelection(valueEdit.getText().toString().length());
                toggleSoftInput(valueEdit, true);
            } else if (view == saveButton) {
                // Every input is trimmed, so a name made only of spaces counts as empty.
                String bankName = bankNameEdit.getText().toString().trim();
                String cardNum = cardNumEdit.getText().toString().trim();
                String name = nameEdit.getText().toString().trim();
                String extra = extraEdit.getText().toString().trim();
                String value = valueEdit.getText().toString().trim();

                // Each type writes its own code, from 0 for cash to 6 for others. The empty-name
                // check applies only when the field is editable; a locked name is saved exactly as
                // shown.
                if ("cash".equals(addType)) {
                    assetsModel.name = name;
                    assetsModel.type = 0;
                } else if ("bank".equals(addType) || "credit".equals(addType)) {
                    // Bank and credit share this check, and a locked bank name is stored without
                    // checking its contents.
                    if (bankNameEdit.isEnabled() && TextUtils.isEmpty(bankName)) {
                        ToastUtils.show("请输入所属银行名称");
                        return;
                    }
                    assetsModel.name = bankName;

                    // An empty card number leaves the old one in place, so clearing the field does
                    // not erase it.
                    if (!TextUtils.isEmpty(cardNum)) {
                        assetsModel.cardNum = cardNum;
                    }

                    if ("bank".equals(addType)) {
                        assetsModel.type = 1;
                    } else {
                        assetsModel.type = 2;
                    }
                } else if ("wallet".equals(addType)) {
                    if (nameEdit.isEnabled() && TextUtils.isEmpty(name)) {
                        ToastUtils.show("请输入电子资产名称");
                        return;
                    }
                    assetsModel.name = name;
                    assetsModel.type = 3;
                } else if ("liabilities".equals(addType)) {
                    if (nameEdit.isEnabled() && TextUtils.isEmpty(name)) {
                        ToastUtils.show("请输入负债资产名称");
                        return;
                    }
                    assetsModel.name = name;
                    assetsModel.type = 4;
                } else if ("claim".equals(addType)) {
                    if (nameEdit.isEnabled() && TextUtils.isEmpty(name)) {
                        ToastUtils.show("请输入债权资产名称");
                        return;
                    }
                    assetsModel.name = name;
                    assetsModel.type = 5;
                } else if ("others".equals(addType)) {
                    if (nameEdit.isEnabled() && TextUtils.isEmpty(name)) {
                        ToastUtils.show("请输入其他资产名称");
                        return;
                    }
                    assetsModel.name = name;
                    assetsModel.type = 6;
                }

                // An empty amount ends the save with no message. By this point the name and type
                // are already written into the model.
                if (TextUtils.isEmpty(value)) {
                    return;
                }

                // Accepted amounts are above 0 and at most 99,999,999.99; zero, negatives and
                // unparsable text such as "." are rejected.
                try {
                    if (Double.parseDouble(value) > 99999999.99 || Double.parseDouble(value) <= 0) {
                        ToastUtils.show("输入数值不符合规范");
                        return;
                    }
                } catch (NumberFormatException e) {
                    ToastUtils.show("输入数值不符合规范");
                    return;
                }

                // Reached only after every check has passed. Hiding uses the save button's window
                // token.
                toggleSoftInput(saveButton, false);
                assetsModel.extra = extra;

                // Credit cards and liabilities are stored as negative values
                if ("credit".equals(addType) || "liabilities".equals(addType)) {
                    // For example, input 250 becomes -250 for a credit card or liability, and
                    // stays 250 for any other type.
                    assetsModel.value = -Double.parseDouble(value);
                } else {
                    assetsModel.value = Double.parseDouble(value);
                }

                // This one timestamp becomes both the model's time and the t of any history entry
                // added below.
                assetsModel.time = System.currentTimeMillis();

                // Append a history entry when the value differs from the last recorded one
                final String oldValues = assetsModel.values;
                try {
                    // A missing or empty history starts a new array. Text that fails to parse
                    // throws into the catch below, which leaves values unchanged while the save
                    // goes ahead.
                    JSONArray jsonArray = TextUtils.isEmpty(assetsModel.values) ? new JSONArray() : new JSONArray(assetsModel.values);
                    // values is a JSON array of {v, t} entries. If the last v is -200, saving -200
                    // adds nothing, while saving -250 appends {v: -250, t: time}. An empty or
                    // missing history always gets the first entry.
                    if (jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(jsonArray.length() - 1);
                        // An exact double comparison between the new signed value and the last v
                        // read back from the JSON.
                        if (assetsModel.value != jsonObject.getDouble("v")) {
                            JSONObject newObject = new JSONObject();
                            newObject.put("v", assetsModel.value);
                            newObject.put("t", assetsModel.time);
                            jsonArray.put(newObject);
                        }
                    } else {
                        JSONObject newObject = new JSONObject();
                        newObject.put("v", assetsModel.value);
                        newObject.put("t", assetsModel.time);
                        jsonArray.put(newObject);
                    }

                    // Written back only if the whole block succeeded, so a failed parse or put
                    // keeps the previous string.
                    assetsModel.values = jsonArray.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The local database is written only after the remote save succeeds, matched by
                // objectId. Code 3002 is what AssetsSelectActivity reloads on. On failure the
                // screen stays open with the edits still in the model, its history put back.
                AssetSyncService.saveAssets(assetsModel, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // A null exception means the remote save succeeded.
                        if (e == null) {
                            HashMap<String, Object> conditionMap = new HashMap<>();
                            // The objectId is the key that selects which local row DatabaseHelper
                            // updates or inserts.
                            conditionMap.put("objectId", assetsModel.objectId);
                            DatabaseHelper.saveOrUpdate(assetsModel, conditionMap);
                            EventBus.getDefault().post(new MessageEvent(3002));
                            finish();
                        } else {
                            // Only the history is rolled back; name, type, value, extra and time
                            // keep the edited values, so retrying save sends them again.
                            assetsModel.values = oldValues;
                            ToastUtils.show("资产保存异常，请稍后重试");
                        }
                    }
                });
            }
        }
    }

}
