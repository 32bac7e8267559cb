/*
 * Robolectric tests that drive the settings tab of BillMainActivity. They cover login and logout
 * from the header, a login requested by posting a MessageEvent, uploading unsynced bills, getting
 * cloud bills back after the local table is wiped, daily sign-in, and the rows that open other
 * screens. The static helpers idle, loginButton, loginWithQq and saveBill are public or
 * package-visible, so other tests can call them. The tests share the logged-in user, the local
 * bill database and the main looper. The @After logout puts the login state back after each test,
 * and the looper must be idled before any result posted to the main thread can be checked.
 */
package com.quavatra.bill.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.manager.ConfigManager;
import com.quavatra.bill.module.bill.activity.BillTeachActivity;
import com.quavatra.bill.module.bill.activity.TeachListActivity;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.account.AccountSettingActivity;
import com.quavatra.bill.module.settings.show.ShowSignInActivity;
import com.quavatra.bill.module.skin.SkinActivity;
import com.quavatra.bill.wxapi.WXEntryActivity;
import com.quavatra.feedback.FeedbackActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest extends ScreenTestBase {

    @After
    public void logout() {
        // Ends the session after every test, so the next test's BillMainActivity starts with the
        // logged-out header that qqLoginShowsTheUserAndLogoutClearsIt expects before it logs in.
        ConfigManager.getInstance().logout();
    }

    public static void idle(long ms) {
        // Advances the paused main looper by this much virtual time and runs every task due within
        // it; idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The QQ (0) or WeChat (1) button of the login dialog, once it is shown. */
    static Button loginButton(int which) {
        // Waits so a dialog shown by a posted or delayed task is up before getLatestDialog is
        // read. Without this wait, the assertion could see an older dialog or none at all.
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The content frame holds the dialog's own root layout as its first child, and only that
        // layout's direct children are searched for buttons.
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        layout = (ViewGroup) layout.getChildAt(0);
        int found = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The post-increment counts Button children only. For children [TextView, Button,
            // Button] and which 1, the first Button compares 0 with 1 and raises found to 1, then
            // the second Button compares 1 with 1 and is returned.
            if (layout.getChildAt(i) instanceof Button && found++ == which) {
                return (Button) layout.getChildAt(i);
            }
        }
        // Reached when the layout has fewer than which + 1 buttons.
        throw new AssertionError("no login button " + which);
    }

    /** Logs in from the settings tab's header with the QQ stand-in. */
    public static void loginWithQq(BillMainActivity main) {
        // Selects the settings tab first, so the header's login view is the one shown when it is
        // clicked.
        main.findViewById(R.id.tabSettings).performClick();
        main.getSettingView().findViewById(R.id.login).performClick();
        loginButton(0).performClick();
        // Delivers the login result that is posted back to the main thread, so callers can read
        // AVUser and the header right after this returns.
        idle(0);
    }

    public static BillModel saveBill(double value) {
        BillModel bill = new BillModel();
        bill.value = value;
        bill.time = System.currentTimeMillis();
        bill.name = "餐饮";
        bill.picIndex = 1;
        // Writes straight to the local database and bypasses the UI, so the bill stays unsynced
        // until an upload runs. That is why two calls give a counter of 2 in the sync test.
        DatabaseHelper.save(bill);
        return bill;
    }

    private static int visibility(BillMainActivity main, int id) {
        // Looks up views inside the settings view itself, so the result does not depend on which
        // tab is on screen.
        return main.getSettingView().findViewById(id).getVisibility();
    }

    @Test
    public void qqLoginShowsTheUserAndLogoutClearsIt() {
        BillMainActivity main = start(BillMainActivity.class, null);
        assertEquals(View.GONE, visibility(main, R.id.layoutSyconize));
        loginWithQq(main);

        AVUser user = AVUser.getCurrentUser();
        assertNotNull(user);
        // The openid kept in preferences must equal the one under authData.qq.openid on the cloud
        // user. A different map shape makes the casts throw, and that fails the test.
        assertEquals(PrefUtils.getString("qq_openid"), ((Map<?, ?>) ((Map<?, ?>) user.get("authData")).get("qq")).get("openid"));
        assertEquals(View.GONE, visibility(main, R.id.login));
        assertEquals(View.VISIBLE, visibility(main, R.id.sign));
        assertEquals(View.VISIBLE, visibility(main, R.id.layoutSyconize));
        assertEquals(View.VISIBLE, visibility(main, R.id.layoutLogout));
        assertEquals("Hi,终于等到你~", ((TextView) main.getSettingView().findViewById(R.id.tip)).getText().toString());

        // the avatar opens the profile, whose nickname shows in the header once saved
        main.getSettingView().findViewById(R.id.user_icon).performClick();
        // Robolectric only records the intent here, so the test starts BillUserInfoActivity itself
        // with that same intent.
        Intent profile = shadowOf(main).getNextStartedActivity();
        BillUserInfoActivity info = start(BillUserInfoActivity.class, profile);
        ((EditText) info.findViewById(R.id.etNickname)).setText("小明");
        info.findViewById(R.id.tvSave).performClick();
        // The saved nickname reaches the settings header only after the main looper runs.
        idle(0);
        assertEquals("小明", ((TextView) main.getSettingView().findViewById(R.id.username)).getText().toString());

        main.getSettingView().findViewById(R.id.layoutLogout).performClick();
        // Logout takes effect at once: the current user is null straight after the click, with no
        // idling.
        assertNull(AVUser.getCurrentUser());
        assertEquals(View.VISIBLE, visibility(main, R.id.login));
        assertEquals(View.GONE, visibility(main, R.id.layoutSyconize));
        assertEquals(View.GONE, visibility(main, R.id.layoutLogout));
    }

    @Test
    public void loginAskedForByAnEventRunsItsCallbackAfterWeChatLogin() {
        BillMainActivity main = start(BillMainActivity.class, null);
        // A one-element array lets the anonymous callback store its result. It stays null if the
        // callback never runs.
        final String[] done = {null};
        // Code 1001 asks for a login; SkinTest expects the same code when a gated skin is tapped
        // with no user.
        MessageEvent event = new MessageEvent(1001);
        event.activity = main;
        event.callback = new EventCallback() {
            @Override
            public void onResult(String tag, int action, int param) {
                done[0] = tag + action;
            }
        };
        // Posting the event opens the login dialog on the given activity, and loginButton(1) then
        // picks its second button.
        EventBus.getDefault().post(event);
        loginButton(1).performClick();
        idle(0);
        // the WeChat stand-in answers through the app's WXEntryActivity, as WeChat does
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Building WXEntryActivity with that intent is the step that finishes the login and fires
        // the event's callback.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        idle(0);
        // The callback joins tag and action, so this expects tag "weixin" with action 0.
        assertEquals("weixin0", done[0]);
        assertNotNull(AVUser.getCurrentUser());
        // The key is spelled "wexin_token" here, and the check reads that key as it stands.
        assertFalse(PrefUtils.getString("wexin_token").isEmpty());
    }

    @Test
    public void syncRowUploadsUnsyncedBillsAndTheCounterDropsToNothing() {
        BillMainActivity main = start(BillMainActivity.class, null);
        View syncRow = main.getSettingView().findViewById(R.id.layoutSyconize);
        // With no user, the sync row only shows a toast and uploads nothing.
        syncRow.performClick();
        assertEquals("登录后才可以同步数据", ShadowToast.getTextOfLatestToast());
        loginWithQq(main);
        saveBill(12);
        saveBill(30);
        // refreshData recounts unsynced bills from the database. Bills saved after the screen was
        // built would not show in the counter without this call.
        main.refreshData();
        TextView counter = (TextView) main.getSettingView().findViewById(R.id.unsyconized_text);
        assertEquals("2笔账单未同步", counter.getText().toString());

        syncRow.performClick();
        idle(0);
        // Once everything is uploaded, the counter is cleared to an empty string rather than
        // showing a zero count.
        assertEquals("", counter.getText().toString());
        // Both rows now carry hasUpLoaded true, and each gets an objectId from the cloud.
        List<BillModel> bills = DatabaseHelper.query(Collections.<String, Object>singletonMap("hasUpLoaded", true), BillModel.class);
        assertEquals(2, bills.size());
        assertNotNull(bills.get(0).objectId);
        // A third press with nothing left to send gives a different toast instead of uploading.
        syncRow.performClick();
        assertEquals("本地没有未同步数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginOnANewDeviceBringsTheUsersCloudBills() throws Exception {
        BillMainActivity main = start(BillMainActivity.class, null);
        loginWithQq(main);
        saveBill(8);
        // Uploads through ConfigManager directly instead of the sync row, and idle(0) lets the
        // upload finish before logging out.
        ConfigManager.getInstance().uploadData();
        idle(0);
        main.getSettingView().findViewById(R.id.layoutLogout).performClick();
        // Empties the local bill table, as a fresh install on a new device would be.
        DatabaseHelper.deleteBuilder(BillModel.class).delete();

        // The second login alone brings the bill back, since loginWithQq already idles the looper.
        loginWithQq(main);
        List<BillModel> bills = DatabaseHelper.getDao(BillModel.class).queryForAll();
        assertEquals(1, bills.size());
        // A delta of 0 makes this an exact comparison of the double value 8.
        assertEquals(8, bills.get(0).value, 0);
        // Bills pulled from the cloud are already flagged as uploaded, so they are not counted as
        // unsynced.
        assertTrue(bills.get(0).hasUpLoaded);
    }

    @Test
    public void signingInTwiceOnOneDayCountsOneDay() {
        BillMainActivity main = start(BillMainActivity.class, null);
        loginWithQq(main);
        saveBill(5);
        View sign = main.getSettingView().findViewById(R.id.sign);
        // Both passes expect "1" in text1 and text3, so signing in a second time on the same day
        // does not add to the count.
        for (int i = 0; i < 2; i++) {
            sign.performClick();
            // The sign-in dialog takes longer to appear, so the looper is advanced a full second.
            idle(1000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("1", ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
            assertEquals("1", ((TextView) dialog.findViewById(R.id.text3)).getText().toString());
            dialog.findViewById(R.id.show).performClick();
        }
        // After the loop, the sign-in screen is started from an intent main recorded, and it must
        // still report a single day.
        ShowSignInActivity show = start(ShowSignInActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("已签到 1 天", ((TextView) show.findViewById(R.id.tvDays)).getText().toString());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        BillMainActivity main = start(BillMainActivity.class, null);
        View settings = main.getSettingView();

        settings.findViewById(R.id.layoutHelp).performClick();
        // Each row click only records an intent on the activity that launched it; start then
        // creates the target screen from that intent.
        TeachListActivity help = start(TeachListActivity.class, shadowOf(main).getNextStartedActivity());
        help.findViewById(R.id.layoutTeach2).performClick();
        BillTeachActivity teach = start(BillTeachActivity.class, shadowOf(help).getNextStartedActivity());
        assertEquals("如何记一笔账", ((TextView) teach.findViewById(R.id.tvTitle)).getText().toString());
        // The teaching screen for this topic lays out four step views inside layoutTeach.
        assertEquals(4, ((ViewGroup) teach.findViewById(R.id.layoutTeach)).getChildCount());

        settings.findViewById(R.id.layoutAbout).performClick();
        AboutActivity about = start(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

        settings.findViewById(R.id.layoutPrivacy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        // Only the url extra is checked here: a local asset page, not the class of the screen that
        // opens it.
        assertEquals("file:////android_asset/privacy.htm", privacy.getStringExtra("url"));

        settings.findViewById(R.id.layoutAdvice).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.layoutAccount).performClick();
        assertEquals(AccountSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.layoutSkin).performClick();
        assertEquals(SkinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.layoutOnlineService).performClick();
        // With no QQ app installed in the test environment, the online service row shows a toast
        // instead of opening anything.
        assertEquals("请先安装QQ！", ShadowToast.getTextOfLatestToast());

        // the share panel hands the page to QQ
        settings.findViewById(R.id.layoutShare).performClick();
        // The share panel is the first child of the dialog's content frame; it has four children,
        // and index 2 is the QQ friend entry.
        ViewGroup panel = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, panel.getChildCount());
        assertEquals("QQ好友", ((TextView) panel.getChildAt(2)).getText().toString());
        panel.getChildAt(2).performClick();
        // Reads a static SHARED list by reflection from the class named in the string. Each share
        // request is kept there as a Bundle, and the last one is the newest.
        Field shared = Class.forName("com.tencent.tauth.Tencent").getDeclaredField("SHARED");
        shared.setAccessible(true);
        List<?> requests = (List<?>) shared.get(null);
        assertEquals("记账，简单快乐每一天", ((android.os.Bundle) requests.get(requests.size() - 1)).getString("summary"));

        // MedalActivity is started with an explicit intent, not from a row, and its back image
        // must finish it.
        MedalActivity medal = start(MedalActivity.class, new Intent(RuntimeEnvironment.getApplication(), MedalActivity.class));
        medal.findViewById(R.id.imgBack).performClick();
        assertTrue(medal.isFinishing());
    }
}
