/*
 * Two settings pages in one screen. The bills tab's period (cycle and monthly start day) lives in
 * the AccountSettings singleton; each change is saved, the start-day row is updated, and
 * MessageEvent 1006 is posted. The account list holds a null first entry for the default book,
 * followed by the stored books. A tap makes that book current, a long press asks to delete any
 * book except the default, and the add dialog rejects empty or duplicate names. After each add or
 * delete the list is rebuilt with loadAccounts.
 */
package com.quavatra.bill.module.settings.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The bill period of the bills tab and the account books: add, switch (tap), delete (long press).
 */
public class AccountSettingActivity extends BaseSwipeBackActivity {

    private static final String DEFAULT_NAME = "默认账本";
    /**
     * Indexed by settings.cycle, so cycle must be 0, 1 or 2 or the lookup throws.
     */
    private static final int[] CYCLE_IDS = {R.id.rbMonth, R.id.rbYear, R.id.rbAll};

    private final AccountSettings settings = AccountSettings.getInstance();
    private TextView startDayText;
    private ListView accountList;
    // Row 0 is the default book (null).
    private final List<AccountModel> accounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        ((TextView) findViewById(R.id.tvTitle)).setText("账本设置");
        startDayText = (TextView) findViewById(R.id.tvStartDay);
        RadioGroup cycleGroup = (RadioGroup) findViewById(R.id.rgCycle);
        // Checked before the listener is attached, so showing the stored value does not trigger a
        // save and event.
        cycleGroup.check(CYCLE_IDS[settings.cycle]);
        showStartDay();
        cycleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button back to the cycle value; any id other than year or all
                // counts as monthly (0).
                settings.cycle = checkedId == R.id.rbYear ? 1 : checkedId == R.id.rbAll ? 2 : 0;
                saveSettings();
            }
        });

        accountList = (ListView) findViewById(R.id.listAccount);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping row 0 sets the current account to null, which is the default book.
                AccountManager.setCurrentAccount(accounts.get(position));
                EventBus.getDefault().post(new MessageEvent(1006));
            }
        });
        accountList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the default book and cannot be deleted; returning true consumes the
                // press so no tap follows it.
                if (position > 0) {
                    confirmDelete(accounts.get(position));
                }
                return true;
            }
        });
        loadAccounts();

        BaseClickListener clickListener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                if (v == startDayText) {
                    pickStartDay();
                } else if (v.getId() == R.id.tvAddAccount) {
                    showAddDialog();
                } else {
                    finish();
                }
            }
        };
        startDayText.setOnClickListener(clickListener);
        findViewById(R.id.tvAddAccount).setOnClickListener(clickListener);
        findViewById(R.id.tvBack).setOnClickListener(clickListener);
    }

    private void saveSettings() {
        settings.save();
        showStartDay();
        EventBus.getDefault().post(new MessageEvent(1006));
    }

    private void showStartDay() {
        startDayText.setText("每月起始日：" + settings.startDay + "日");
        // The start day only matters for the monthly cycle, so the row is hidden for year and all.
        startDayText.setVisibility(settings.cycle == 0 ? View.VISIBLE : View.GONE);
    }

    private void pickStartDay() {
        // Days every month has.
        String[] days = new String[28];
        for (int i = 0; i < days.length; i++) {
            days[i] = (i + 1) + "日";
        }
        new AlertDialog.Builder(this).setTitle("每月起始日").setItems(days, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list position is 0-based, e.g. the fifth item stores start day 5.
                settings.startDay = which + 1;
                saveSettings();
            }
        }).show();
    }

    private void loadAccounts() {
        accounts.clear();
        // Placeholder for the default book, which has no stored AccountModel.
        accounts.add(null);
        accounts.addAll(AccountManager.getAllAccounts());
        List<String> names = new ArrayList<>();
        int current = 0;
        AccountModel currentAccount = AccountManager.getCurrentAccount();
        for (int i = 0; i < accounts.size(); i++) {
            AccountModel account = accounts.get(i);
            names.add(account == null ? DEFAULT_NAME : account.name);
            // Matches by _id rather than by reference; with no current account, current stays 0
            // and the default book is checked.
            if (account != null && currentAccount != null && account._id == currentAccount._id) {
                current = i;
            }
        }
        accountList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // The single-choice row layout makes the list show one checked row, and later taps move
        // that check.
        accountList.setItemChecked(current, true);
    }

    private void showAddDialog() {
        final EditText nameEdit = new EditText(this);
        nameEdit.setHint("账本名称");
        nameEdit.setSingleLine();
        new AlertDialog.Builder(this).setTitle("添加账本").setView(nameEdit)
                .setNegativeButton("取消", null)
                .setPositiveButton("添加", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            ToastUtils.show("请输入账本名称");
                            return;
                        }
                        // The recycle bin finds books by name.
                        for (AccountModel account : accounts) {
                            // The comparison includes the default name, so no book can be called
                            // the same as the default one; names are compared after trimming.
                            if (name.equals(account == null ? DEFAULT_NAME : account.name)) {
                                ToastUtils.show("账本已存在");
                                return;
                            }
                        }
                        // Adding neither switches the current book nor posts an event; the list is
                        // just rebuilt.
                        AccountManager.add(name);
                        loadAccounts();
                    }
                }).show();
    }

    private void confirmDelete(final AccountModel account) {
        new AlertDialog.Builder(this).setTitle("删除账本")
                .setMessage("删除“" + account.name + "”及其中的账单？登录后可在回收站恢复30天内删除的账本。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountManager.delete(account);
                        loadAccounts();
                        // Posted after the reload so listeners see the book already removed.
                        EventBus.getDefault().post(new MessageEvent(1006));
                    }
                }).show();
    }
}
