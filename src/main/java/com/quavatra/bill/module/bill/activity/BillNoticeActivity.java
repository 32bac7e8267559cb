/*
 * Lets the user pick a daily reminder time and message, and turn a calendar-based reminder on or
 * off through NoticeHelper. onCreate finds the views, presets 9 o'clock with the morning message,
 * checks calendar permissions and then binds the listeners. The toggle label noticeText also holds
 * the state: "开启" means the next tap adds a reminder, and "关闭" means it removes one. hour and
 * minute are shared between the time picker callback and the toggle, so a reminder uses the last
 * picked time. When permissions are missing, a dialog leads to PermissionsActivity, and a grant
 * comes back through onActivityResult to refresh the label.
 */
package com.quavatra.bill.module.bill.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.NoticeHelper;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.view.datepicker.DatePickerListener;
import com.quavatra.base.view.datepicker.UITimePicker;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.R;
import com.umeng.analytics.MobclickAgent;

public class BillNoticeActivity extends BaseSwipeBackActivity {

    private Context context;

    private ImageView backButton;
    private EditText noticeEdit;
    private LinearLayout timeLayout;
    private TextView timeText;
    private TextView noticeText;

    private UITimePicker timePicker;

    // 配置需要检查申请的权限
    private PermissionChecker permissionChecker;
    private Dialog noticeDialog;
    /**
     * Passed to PermissionsActivity and matched in onActivityResult; if the two differ, the grant
     * result is ignored.
     */
    private final int requestCode = 0;// 请求码
    private ClickHandler clickHandler = new ClickHandler();
    /**
     * Both calendar permissions are checked together, and lacksPermissions is asked about the
     * whole array.
     */
    private String[] permissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /**
     * Preset messages. The picker replaces the text only while it still equals one of these, so
     * text the user typed survives a time change.
     */
    private final String morningText = "美好的一天开始了，昨天你记账了吗？";
    private final String busyDayText = "繁忙的一天结束了，别忘了记账哟!";
    private final String diligentText = "充实的一天也要记得记账呀!";
    /**
     * setupNotice sets hour to 9 before any pick, which matches morningText; minute stays 0 until
     * a time is picked.
     */
    private int hour = 0, minute = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_bill_notice);

        // Views must be looked up before setupNotice writes to them and before listeners are
        // attached.
        initViews();
        setupNotice();
        bindListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        noticeEdit = (EditText) findViewById(R.id.etNotice);
        timeLayout = (LinearLayout) findViewById(R.id.layoutTime);
        timeText = (TextView) findViewById(R.id.tvTime);
        noticeText = (TextView) findViewById(R.id.tvNotice);
    }

    private void setupNotice() {
        hour = 9;
        noticeEdit.setText(morningText);
        // Moves the cursor to the end of the preset text.
        noticeEdit.setSelection(noticeEdit.getText().toString().length());

        permissionChecker = new PermissionChecker(this);
        // When permissions are missing, the label keeps its layout value until a grant reaches
        // onActivityResult.
        if (permissionChecker.lacksPermissions(permissions)) {
            showPermissionDialog();
        } else {
            int state = NoticeHelper.getNoticeState(context, "女生记账");
            // A state of 1 shows "关闭", so the next tap removes the reminder; any other value shows
            // "开启".
            if (1 == state) {
                noticeText.setText("关闭");
            } else {
                noticeText.setText("开启");
            }
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickHandler);
        timeLayout.setOnClickListener(clickHandler);
        noticeText.setOnClickListener(clickHandler);
        noticeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The length is read before the edit is applied. With 20 characters, typing a 21st
                // shows no toast; the next edit on 21 characters does.
                if (s.length() > 20) {
                    ToastUtils.show("最多输入20个字哦");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void showPermissionDialog() {
        // Dismisses any earlier dialog so two permission dialogs never stack.
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(BillNoticeActivity.this, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView contentView = (TextView) noticeDialog.findViewById(R.id.tvNoticeContent);
        TextView okTextView = (TextView) noticeDialog.findViewById(R.id.tvSettingsOk);
        TextView cancelTextView = (TextView) noticeDialog.findViewById(R.id.tvSettingsCancel);
        contentView.append("为了方便添加提醒，需要您授权开启存日历读写权限！");
        cancelTextView.setText("再想想");
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
                // Declining closes the screen rather than leaving it without calendar access.
                BillNoticeActivity.this.finish();
            }
        });
        okTextView.setText("同意并继续");
        okTextView.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                noticeDialog.dismiss();
                // The outcome returns to onActivityResult under this.requestCode.
                PermissionsActivity.startForResult(BillNoticeActivity.this, requestCode, null, permissions);
            }
        });
        // Back cannot dismiss the dialog, so the user must choose one of the two buttons.
        noticeDialog.setCancelable(false);
        if (!noticeDialog.isShowing() && !isFinishing()) {
            noticeDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a grant refreshes the label; a denial leaves it unchanged.
        if (requestCode == this.requestCode && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            int state = NoticeHelper.getNoticeState(context, "女生记账");
            if (1 == state) {
                noticeText.setText("关闭");
            } else {
                noticeText.setText("开启");
            }
        }
    }


    /**
     * Dispatches by comparing the clicked view's identity with the three stored views.
     */
    private final class ClickHandler extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            if (v == backButton) {
                finish();
            } else if (v == timeLayout) {
                // The picker is built once and reused, so its select listener is registered only
                // once.
                if (timePicker == null) {
                    timePicker = new com.quavatra.base.view.datepicker.UITimePicker(context);
                    timePicker.setOnPickerSelectListener(new DatePickerListener() {
                        @Override
                        public void onPickerSelect(View view, int which) {
                            // The picked values are stored as ints for addNotice, while timeText
                            // shows the strings as the picker returns them.
                            int h = Integer.parseInt(timePicker.getHour());
                            int m = Integer.parseInt(timePicker.getMinute());
                            hour = h;
                            minute = m;
                            timeText.setText(timePicker.getHour() + ":" + timePicker.getMinute());

                            String notice = noticeEdit.getText().toString().trim();
                            if (morningText.equals(notice) || busyDayText.equals(notice) || diligentText.equals(notice)) {
                                // The message follows the hour: a pick at 14 gives diligentText,
                                // 18 or later gives busyDayText, and 9 or earlier gives
                                // morningText.
                                if (h <= 9) {
                                    noticeEdit.setText(morningText);
                                } else if (h >= 18) {
                                    noticeEdit.setText(busyDayText);
                                } else {
                                    noticeEdit.setText(diligentText);
                                }
                                noticeEdit.setSelection(noticeEdit.getText().toString().length());
                            }
                        }
                    });
                }
                if (!isFinishing()) {
                    timePicker.show();
                }
            } else if (v == noticeText) {
                // Permissions are checked again on every tap, and the toggle stops here if either
                // is missing.
                if (permissionChecker.lacksPermissions(permissions)) {
                    showPermissionDialog();
                    return;
                }

                String notice = noticeEdit.getText().toString().trim();
                // An empty message falls back to the preset for the current hour; for example,
                // hour 20 uses busyDayText.
                if (TextUtils.isEmpty(notice)) {
                    if (hour <= 9) {
                        notice = morningText;
                    } else if (hour >= 18) {
                        notice = busyDayText;
                    } else {
                        notice = diligentText;
                    }
                }
                String text = noticeText.getText().toString().trim();
                // The reminder is cleared before branching, so enabling replaces an existing
                // reminder rather than adding a second one, and disabling needs no further call.
                NoticeHelper.clearNotice(context, "女生记账");
                if ("开启".equals(text)) {
                    MobclickAgent.onEvent(context, "open_notice");
                    int state = NoticeHelper.addNotice(context, "女生记账", notice, hour, minute);
                    // Only a result of 1 counts as success; on failure the label stays "开启" so the
                    // user can retry.
                    if (state == 1) {
                        ToastUtils.show("添加完成");
                        noticeText.setText("关闭");
                    } else {
                        ToastUtils.show("添加失败，请确认权限是否正确开启");
                    }
                } else {
                    MobclickAgent.onEvent(context, "close_notice");
                    // Removal was already done by the clearNotice call above; this branch only
                    // records the event and resets the label.
                    noticeText.setText("开启");
                }
            }
        }
    }
}
