/*
 * The app password is kept under the preference key "password", and an empty value means no
 * password. When started with "check", the screen asks for that password and, on a match, opens
 * the main screen with the "unlocked" extra. askAtStart checks for that extra, so the main screen
 * it opens does not ask again. Without "check", save replaces or clears the password. When a
 * password already exists, either action first requires the old one.
 */
package com.quavatra.bill.module.settings.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;

/**
 * Sets, changes or clears the app password. With the extra "check" it is the ask at start:
 * the right password opens the main screen.
 */
public class SetPasswordActivity extends BaseSwipeBackActivity {

    private static final String KEY_PASSWORD = "password";
    // Put on the main screen's intent once the password was given.
    private static final String EXTRA_UNLOCKED = "unlocked";

    private boolean check;
    private String password;
    private EditText oldEdit;
    private EditText newEdit;
    private EditText confirmEdit;

    /**
     * Called by the main screen at start: when a password is set and was not given for this
     * start, opens the ask and returns true (the caller then closes).
     */
    public static boolean askAtStart(Activity main) {
        // Returns false when no password is set, or when this main screen was opened by unlock
        // after a correct entry. That second case keeps the ask from looping.
        if (TextUtils.isEmpty(PrefUtils.getString(KEY_PASSWORD)) || main.getIntent().getBooleanExtra(EXTRA_UNLOCKED, false)) {
            return false;
        }
        main.startActivity(new Intent(main, SetPasswordActivity.class).putExtra("check", true));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        check = getIntent().getBooleanExtra("check", false);
        password = PrefUtils.getString(KEY_PASSWORD);
        boolean isSet = !TextUtils.isEmpty(password);
        oldEdit = (EditText) findViewById(R.id.etOldPassword);
        newEdit = (EditText) findViewById(R.id.etPassword);
        confirmEdit = (EditText) findViewById(R.id.etConfirm);
        TextView title = (TextView) findViewById(R.id.tvTitle);
        // In check mode the new-password field serves as the single entry field, and the confirm,
        // old-password and clear views are hidden.
        if (check) {
            title.setText("请输入密码");
            newEdit.setHint("密码");
            ((TextView) findViewById(R.id.tvSave)).setText("确定");
            // Hiding the back button leaves unlock as the only way out of this screen's own
            // buttons.
            findViewById(R.id.tvBack).setVisibility(View.GONE);
        } else {
            title.setText(isSet ? "修改密码" : "设置密码");
        }
        // The old-password field appears only when changing an existing password, because save
        // checks it only in that case.
        oldEdit.setVisibility(isSet && !check ? View.VISIBLE : View.GONE);
        confirmEdit.setVisibility(check ? View.GONE : View.VISIBLE);
        findViewById(R.id.tvClear).setVisibility(isSet && !check ? View.VISIBLE : View.GONE);

        BaseClickListener clickListener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                if (v.getId() == R.id.tvBack) {
                    finish();
                } else if (check) {
                    unlock();
                } else {
                    save(v.getId() == R.id.tvClear);
                }
            }
        };
        findViewById(R.id.tvBack).setOnClickListener(clickListener);
        findViewById(R.id.tvSave).setOnClickListener(clickListener);
        findViewById(R.id.tvClear).setOnClickListener(clickListener);
    }

    private void unlock() {
        if (!password.equals(newEdit.getText().toString())) {
            ToastUtils.show("密码错误");
            // The field is emptied after a wrong entry, so the next try starts blank.
            newEdit.setText("");
            return;
        }
        startActivity(new Intent(this, BillMainActivity.class).putExtra(EXTRA_UNLOCKED, true));
        finish();
    }

    private void save(boolean clear) {
        // When no password is stored, the old-password field is hidden and its content is ignored.
        if (!TextUtils.isEmpty(password) && !password.equals(oldEdit.getText().toString())) {
            ToastUtils.show("原密码错误");
            return;
        }
        String newPassword = newEdit.getText().toString();
        // Clearing skips the new and confirm fields but still needs the right old password. With a
        // wrong one, the message "原密码错误" appears and nothing is stored.
        if (clear) {
            newPassword = "";
        } else if (TextUtils.isEmpty(newPassword)) {
            ToastUtils.show("请输入新密码");
            return;
        } else if (!newPassword.equals(confirmEdit.getText().toString())) {
            ToastUtils.show("两次输入的密码不一致");
            return;
        }
        // Storing "" is what makes askAtStart and the next opening of this screen treat the
        // password as unset.
        PrefUtils.putString(KEY_PASSWORD, newPassword);
        ToastUtils.show(clear ? "密码已清除" : "密码设置成功");
        finish();
    }
}
