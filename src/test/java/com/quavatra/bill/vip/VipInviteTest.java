/*
 * Robolectric tests for the membership screen and the invitation screen. They cover reading VIP
 * state from the user's cloud record, the invite counts and lists, the invite card with its stored
 * code, and saving or sharing the card depending on storage permission and on whether the share
 * folder can be made. Before each test, signIn logs in a fresh cloud user, and every test works
 * through that account. settle orders the waits: it runs the main looper so cloud work is queued,
 * blocks until a marker task has run on the CloudManager executor, and then idles the main looper
 * again to deliver the results.
 */
package com.quavatra.bill.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.bill.CloudData;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.vip.activity.InviteActivity;
import com.quavatra.bill.vip.activity.VipActivity;
import com.quavatra.cloud.CloudManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class VipInviteTest extends ScreenTestBase {

    private AVUser user;

    @Before
    public void signIn() {
        user = CloudData.login();
    }

    /** Lets the cloud thread finish, then the main thread and its short delays. */
    private static void settle() throws Exception {
        // Runs tasks that are already due on the main thread, so cloud calls they make are
        // submitted before the empty marker task.
        shadowOf(Looper.getMainLooper()).idle();
        // get() blocks the test thread until this empty task has run on the cloud executor.
        CloudManager.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // Delivers results posted back from the cloud thread, plus any short delays that follow
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private InviteActivity openInvites() throws Exception {
        InviteActivity screen = start(InviteActivity.class, null);
        settle();
        return screen;
    }

    @Test
    public void vipStateIsReadFromTheUsersRecord() {
        // getVipType gives 1 both for no user and for a user without membership, 2 once it has
        // expired and 0 while it is active.
        assertEquals(1, VipChecker.getVipType(null));
        // launch returns the controller, so pause and resume can be driven later in the test.
        ActivityController<VipActivity> controller = launch(VipActivity.class, null);
        assertEquals("您还不是会员", text(controller.get(), R.id.tvVipState));
        assertEquals(1, VipChecker.getVipType(user));

        // The backend ends the membership: the screen reads the record again when shown
        CloudData.setVipExpire(user.getObjectId(), new Date(System.currentTimeMillis() - 1000L));
        // Pausing and resuming makes the screen read the record again; without it the old state
        // would still show.
        controller.pause().resume();
        assertEquals("会员已过期", text(controller.get(), R.id.tvVipState));
        assertEquals(2, VipChecker.getVipType(AVUser.getCurrentUser()));

        CloudData.setVipExpire(user.getObjectId(), new Date(System.currentTimeMillis() + 86400000L));
        controller.pause().resume();
        assertEquals("会员", text(controller.get(), R.id.tvVipState));
        assertEquals(0, VipChecker.getVipType(AVUser.getCurrentUser()));
    }

    @Test
    public void vipScreenLeadsToTheInvitations() {
        VipActivity screen = start(VipActivity.class, null);
        screen.findViewById(R.id.layoutInvite).performClick();
        assertEquals(InviteActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        AVUser.logOut();
        screen.findViewById(R.id.layoutInvite).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneActivatedFriendGivesThirtyDays() throws Exception {
        // Only this user's invites count: the one with status 1 is a success, the one with status
        // 2 is not activated, and the third belongs to another user.
        CloudData.invite(user.getObjectId(), "小红", 1);
        CloudData.invite(user.getObjectId(), "小明", 2);
        CloudData.invite("someone else", "小刚", 1);
        InviteActivity screen = openInvites();

        // One activated friend gives 30 days of membership.
        assertEquals("30天", text(screen, R.id.tvVipDays));
        assertEquals("再次邀请", text(screen, R.id.tvInvite));
        assertEquals("已成功邀请(1)人", text(screen, R.id.tvInvited));
        assertEquals("未成功邀请(1)人", text(screen, R.id.tvNotInvited));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        assertEquals("小红", ((TextView) list.getChildAt(0).findViewById(R.id.tvInviteFriend)).getText().toString());

        // The not-invited tab replaces the list with the single unactivated friend.
        screen.findViewById(R.id.tvNotInvited).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("未激活", ((TextView) list.getChildAt(0).findViewById(R.id.tvInviteState)).getText().toString());
    }

    @Test
    public void theInviteCardShowsTheUsersCodeAndIsSaved() throws Exception {
        // Storage permission is granted up front, so saving writes the file instead of starting
        // PermissionsActivity as in the last test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InviteActivity screen = openInvites();
        assertEquals("立即邀请", text(screen, R.id.tvInvite));
        screen.findViewById(R.id.tvInvite).performClick();
        settle();

        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        // The invite code is stored on the user's cloud record with six characters, and the card's
        // text must end with it.
        String code = CloudData.userField(user.getObjectId(), "inviteCode");
        assertEquals(6, code.length());
        assertTrue(text(card, R.id.tvInvoteCode).endsWith(code));
        card.findViewById(R.id.imgDown).performClick();
        // The card is written to rootPath plus "pic/invite.jpg", must not be empty, and the toast
        // names that path.
        File saved = new File(AppConfig.rootPath + "pic/invite.jpg");
        assertTrue(saved.length() > 0);
        assertEquals("图片已经保存至：" + AppConfig.rootPath + "pic/invite.jpg", ShadowToast.getTextOfLatestToast());

        // A second card keeps the same code, and goes to WeChat Moments as a file
        screen.findViewById(R.id.tvInvite).performClick();
        settle();
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.tvInvoteCode).endsWith(code));
        ShadowDialog.getLatestDialog().findViewById(R.id.imgFriend).performClick();
        // The started intent is a chooser, and the real share intent is inside it as EXTRA_INTENT,
        // with the image as a file URI under shareDir.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(AppConfig.shareDir + "invite.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aCardThatCannotBeWrittenIsNotShared() throws Exception {
        InviteActivity screen = openInvites();
        // A plain file at the shareDir path stops the folder from being made. The share then fails
        // with a toast and starts nothing.
        assertTrue(new File(AppConfig.shareDir).createNewFile()); // no folder can be made there
        screen.findViewById(R.id.tvInvite).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.imgFriend).performClick();
        assertEquals("分享失败，未知错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void savingTheCardAsksForStorageFirst() throws Exception {
        InviteActivity screen = openInvites();
        screen.findViewById(R.id.tvInvite).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.imgDown).performClick();

        // Without the permission, saving starts PermissionsActivity with the storage permission
        // first in its array, leaves the card open and writes no file.
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.getStringArrayExtra("permissions")[0]);
        assertFalse(new File(AppConfig.rootPath + "pic/invite.jpg").exists());
    }
}
