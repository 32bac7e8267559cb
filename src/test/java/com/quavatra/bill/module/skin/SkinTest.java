/*
 * Robolectric tests for SkinActivity. They cover downloading and applying a free skin, asking
 * before a download on mobile data, gating a VIP skin behind membership, a one-time trial or a
 * reward video, refetching a tab without duplicates, and paging the grid. Before each test,
 * catalogue logs out, clears the SkinPackage records, seeds three icon skins and sets Wi-Fi. tap
 * clicks a grid item by name and then settles the looper, and suffix reads the skin applied in
 * SkinManager, where an empty suffix means the default look. VIP state comes from the user's cloud
 * record through setVipExpire, which also makes VipManager read it again.
 */
package com.quavatra.bill.module.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.CloudData;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.vip.VipManager;
import com.zhy.changeskin.SkinManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkinTest extends ScreenTestBase {

    /**
     * Codes of MessageEvents seen by onEvent. It fills only while a test has registered this
     * object on the EventBus.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void catalogue() throws Exception {
        AVUser.logOut();
        // Removes SkinPackage records left by earlier tests, so the grid counts of 3, 15 and 16
        // seen below hold.
        for (AVObject old : new AVQuery<AVObject>("SkinPackage").find()) {
            old.deleteEventually();
        }
        // The first seeded skin has a null key, and tapping it brings the suffix back to "". The
        // last argument is 1 only for the purple skin, which is the one the VIP tests gate.
        CloudData.skin(0, "icon", "默认", null, 0);
        CloudData.skin(0, "icon", "蓝色", "blue", 0);
        CloudData.skin(0, "icon", "紫色", "purple", 1);
        // Wi-Fi is the default network, so downloads start without the consent dialog that
        // onMobileDataTheDownloadWaitsForConsent checks.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event.code);
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the connectivity service's active network with a connected one of the given
        // type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void settle() {
        // 500 ms of virtual time lets posted download and apply steps finish before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private SkinActivity open() {
        SkinActivity screen = start(SkinActivity.class, null);
        settle();
        return screen;
    }

    /** The grid item of the skin with this name, on the first type's page. */
    private static View skin(SkinActivity screen, String name) {
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recyclerview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Each item's tag holds its SkinPackageInfo. Only attached children are searched, so
            // the skin must already be laid out in the grid.
            if (name.equals(((SkinPackageInfo) item.getTag()).name)) return item;
        }
        throw new AssertionError("no skin " + name);
    }

    private static void tap(SkinActivity screen, String name) {
        skin(screen, name).performClick();
        settle();
    }

    private static String suffix() {
        return SkinManager.getInstance().getSuffix();
    }

    /** The backend sets the membership end; the app reads the record again. */
    private static void setVipExpire(AVUser user, long fromNow) {
        // The expiry is relative to now, so a negative fromNow gives a membership that has already
        // ended.
        CloudData.setVipExpire(user.getObjectId(), new Date(System.currentTimeMillis() + fromNow));
        VipManager.refreshConfig();
    }

    @Test
    public void freeSkinDownloadsAndApplies() throws Exception {
        SkinActivity screen = open();
        tap(screen, "蓝色");

        assertEquals("blue", suffix());
        // The title colour resolved through the skin's resource manager must equal the app's blue
        // variant of title_bg_color.
        assertEquals(screen.getResources().getColor(R.color.title_bg_color_blue),
                SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
        SkinPackageInfo blue = (SkinPackageInfo) skin(screen, "蓝色").getTag();
        // The package is stored as skinDir, then the skin name, then the hash of its file URL,
        // then ".rar".
        assertTrue(new File(SkinStore.skinDir + "蓝色" + blue.file.getUrl().hashCode() + ".rar").isFile());
        assertEquals("使用中", ((TextView) skin(screen, "蓝色").findViewById(R.id.tvSkinState)).getText().toString());
        AVObject stored = new AVQuery<AVObject>("SkinPackage").whereEqualTo("key", "blue").find().get(0);
        // The download raises the cloud record's downloadCount from 0 to 1.
        assertEquals(1, stored.getInt("downloadCount"));

        tap(screen, "默认");
        assertEquals("", suffix());
    }

    @Test
    public void onMobileDataTheDownloadWaitsForConsent() {
        network(ConnectivityManager.TYPE_MOBILE);
        SkinActivity screen = open();
        tap(screen, "蓝色");

        // On mobile data the tap only opens a confirmation dialog, and the suffix stays "" until
        // the positive button is pressed.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("", suffix());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("blue", suffix());
    }

    @Test
    public void vipSkinRefusesUserWithoutVipAndAllowsItsTrialOnce() {
        // The test user logged in here has no membership, so the gated skin opens the upgrade
        // offer.
        CloudData.login();
        SkinActivity screen = open();
        tap(screen, "紫色");

        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("您还不是会员，请先升级成会员后才可以使用该皮肤。", ((TextView) offer.findViewById(R.id.tvVipTip)).getText().toString());
        // The video option stays hidden here; the test that expects it first sets check_info to
        // "on".
        assertEquals(View.GONE, offer.findViewById(R.id.tvVipVideo).getVisibility());
        offer.findViewById(R.id.tvVipTrial).performClick();
        settle();
        assertEquals("purple", suffix());
        // Using the trial stores a time under skin_trial_10, and that stored time is what hides
        // the trial the next time.
        assertTrue(PrefUtils.getLong("skin_trial_10") > 0);

        tap(screen, "蓝色");
        tap(screen, "紫色");
        Dialog refusal = ShadowDialog.getLatestDialog();
        // The second attempt must build a new dialog with neither a trial nor a video, and the
        // blue skin stays applied.
        assertTrue(refusal != offer && refusal.isShowing());
        assertEquals(View.GONE, refusal.findViewById(R.id.tvVipTrial).getVisibility());
        assertEquals(View.GONE, refusal.findViewById(R.id.tvVipVideo).getVisibility());
        assertEquals("blue", suffix());
    }

    @Test
    public void rewardVideoThatNeverPlaysGrantsNothing() {
        CloudData.login();
        PrefUtils.putString("check_info", "on");
        // A stored trial time marks the trial as used, so only the video option is offered.
        PrefUtils.putLong("skin_trial_10", 1L);
        SkinActivity screen = open();
        tap(screen, "紫色");

        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, offer.findViewById(R.id.tvVipTrial).getVisibility());
        offer.findViewById(R.id.tvVipVideo).performClick();
        settle();
        // No video plays under Robolectric, so the failure toast appears, no skin is applied and
        // skin_video_10 stays 0.
        assertEquals("视频播放失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", suffix());
        assertEquals(0L, PrefUtils.getLong("skin_video_10"));
    }

    @Test
    public void vipGateFollowsTheUsersRecord() {
        // Registration lets onEvent collect event codes. The finally block unregisters even when
        // an assertion fails, so the registration cannot reach other tests.
        EventBus.getDefault().register(this);
        try {
            SkinActivity screen = open();
            tap(screen, "紫色");
            // With no user, tapping the gated skin posts event 1001, asking for a login, instead
            // of opening the offer.
            assertEquals("no user: log-in asked", 1001, (int) events.get(0));
            assertEquals("", suffix());

            AVUser user = CloudData.login();
            // A membership that ended a minute ago gives the expired message rather than the
            // not-a-member one.
            setVipExpire(user, -60000L);
            tap(screen, "紫色");
            assertEquals("您的会员已过期，升级后才可以使用该皮肤。",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvVipTip)).getText().toString());
            // Dismissing it here means the isShowing check below proves that no new dialog was
            // opened.
            ShadowDialog.getLatestDialog().dismiss();

            // An expiry one day ahead is a valid membership, so the skin applies with no dialog.
            setVipExpire(user, 86400000L);
            tap(screen, "紫色");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("purple", suffix());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void aTabFetchedAgainShowsEachSkinOnce() {
        SkinActivity screen = open();
        View icon = screen.findViewById(R.id.layoutIcon);
        View nav = screen.findViewById(R.id.layoutNav);
        // A zero refresh time makes the icon tab fetch again when it is reopened, instead of
        // reusing its list.
        PrefUtils.putLong("0_icon_skin_refresh", 0L); // the three minutes have passed
        nav.performClick();
        settle();
        icon.performClick();
        settle();
        nav.performClick();
        settle();
        icon.performClick();
        settle();

        // After two refetches of the icon tab, the adapter still holds the three seeded skins, not
        // copies of them.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void aTabLeftBeforeItsSkinsCameKeepsThemOutOfTheOtherTab() throws Exception {
        // A nav-type skin is seeded, and the tabs are switched before any settle, so the nav
        // results can arrive after the icon tab is selected. They must not be added to the icon
        // grid.
        CloudData.skin(0, "nav", "导航", "nav", 0);
        SkinActivity screen = open();
        screen.findViewById(R.id.layoutNav).performClick();
        screen.findViewById(R.id.layoutIcon).performClick();
        settle();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Thirteen more icon skins make sixteen. The first page shows 15, and scrolling to the end
        // loads the last one and hides the footer.
        for (int i = 4; i <= 16; i++) {
            CloudData.skin(0, "icon", "皮肤" + i, "k" + i, 0);
        }
        SkinActivity screen = open();
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recyclerview);
        assertEquals(15, grid.getAdapter().getItemCount());

        grid.scrollBy(0, 5000);
        settle();
        assertEquals(16, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutFoot).getVisibility());
    }
}
