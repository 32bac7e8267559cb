/*
 * Shows the user's name, VIP state and membership end date, and opens InviteActivity from the
 * invite row. The state is redrawn on each resume: the user record is asked to refresh, then
 * VipChecker turns the record's end date into one of three states, each with its own pair of
 * texts. The header takes the skin's title colour once, in onCreate.
 */
package com.quavatra.bill.vip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.manager.ConfigManager;
import com.quavatra.bill.vip.VipChecker;
import com.quavatra.bill.vip.VipManager;
import com.zhy.changeskin.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user's VIP state and its end date, from the user's record, and the way to earn VIP days:
 * inviting friends.
 */
public class VipActivity extends BaseSwipeBackActivity {

    private TextView nameView;
    private TextView stateView;
    private TextView expireView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        nameView = (TextView) findViewById(R.id.tvVipName);
        stateView = (TextView) findViewById(R.id.tvVipState);
        expireView = (TextView) findViewById(R.id.tvVipExpire);
        int color = SkinManager.getInstance().getResourceManager().getColor("title_bg_color");
        // A colour of 0 from the skin's resources falls back to the app's own title colour.
        findViewById(R.id.layoutTop).setBackgroundColor(color != 0 ? color : getResources().getColor(R.color.title_bg_color));
        BaseClickListener listener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                // Back closes the screen. The only other view using this listener is the invite
                // row, which needs a logged-in user.
                if (v.getId() == R.id.imgBack) {
                    finish();
                } else if (AVUser.getCurrentUser() == null) {
                    ToastUtils.show("请先登录");
                } else {
                    startActivity(new Intent(VipActivity.this, InviteActivity.class));
                }
            }
        };
        findViewById(R.id.imgBack).setOnClickListener(listener);
        findViewById(R.id.layoutInvite).setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Days earned meanwhile (e.g. by invites) are on the record read again.
        VipManager.refreshConfig();
        AVUser user = AVUser.getCurrentUser();
        // The second argument is the fallback label: "未登录" with no user, "记账用户" for a logged-in
        // one.
        nameView.setText(ConfigManager.getInstance().getNickname(user, user == null ? "未登录" : "记账用户"));
        Date expire = VipChecker.getVipExpire(user);
        // With no end date the string stays "", which only the non-VIP branch below, where it is
        // not shown, can meet.
        String date = expire == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(expire);
        int type = VipChecker.getVipType(user);
        // Type 0 is an end date still in the future, 2 is one already passed, and 1 is no end date
        // or no user.
        if (type == 0) {
            stateView.setText("会员");
            expireView.setText("有效期至 " + date);
        } else if (type == 2) {
            stateView.setText("会员已过期");
            expireView.setText("已于 " + date + " 到期");
        } else {
            stateView.setText("您还不是会员");
            expireView.setText("邀请好友即可获得会员天数");
        }
    }
}
