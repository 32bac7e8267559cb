/*
 * Drives the discovery tab of BillMainActivity and the forum screens it opens, using the cloud
 * SDK's users, posts, comments and follow records. Each test starts logged out with the Post,
 * Comment and _Followee classes emptied. It seeds data by logging in as made-up users and saving
 * posts, then opens the tab and runs the main looper with idle() so that queued callbacks are
 * delivered. A LoginRequests subscriber on the default EventBus records the login requests the
 * screens post, and a test answers one by calling its callback after logging in. The feed(forumId)
 * helper finds the list on the right pager page by its content.
 */
package com.quavatra.bill.module.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.shop.ShopMainActivity;
import com.quavatra.bill.module.stars.StarDetailActivity;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.WritePostActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.adapter.ForumAdapter;
import com.quavatra.forum.data.PostManager;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTabTest extends ScreenTestBase {

    /** Keeps the login requests (event 1001) the screens post. */
    public static class LoginRequests {
        /**
         * Holds events in the order they are posted, so events.get(0) is the first login request
         * made during the test.
         */
        final List<MessageEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(MessageEvent event) {
            // Other MessageEvent codes are ignored.
            if (event.code == 1001) events.add(event);
        }
    }

    /**
     * The subscriber is registered in setUp and unregistered in tearDown, so it only sees events
     * from the current test.
     */
    private final LoginRequests logins = new LoginRequests();
    private BillMainActivity main;

    @Before
    public void setUp() {
        AVUser.logOut();
        // Each class is queried for up to 1000 objects, and every object found is deleted. This
        // keeps posts, comments and follows from one test out of the next.
        for (String name : new String[]{"Post", "Comment", "_Followee"}) {
            new AVQuery<AVObject>(name).limit(1000).findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    for (AVObject object : list) object.deleteEventually();
                }
            });
        }
        // The queries answer through the main looper. Running it here delivers the deletes before
        // the subscriber is registered and the test begins.
        idle();
        EventBus.getDefault().register(logins);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(logins);
        AVUser.logOut();
    }

    static void idle() {
        // Runs every task queued on the main looper. This is how the background callbacks used
        // throughout these tests get delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AVUser login(String openid) {
        // Each openid logs in a different third-party user on the "qq" platform. Running the
        // looper afterwards lets getCurrentUser return the new user.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "0", "qq", openid), null);
        idle();
        return AVUser.getCurrentUser();
    }

    /** A post of the current user; the pause keeps creation times apart. */
    static void post(int forumId, String title) throws InterruptedException {
        AVObject post = new AVObject("Post");
        post.put("title", title);
        post.put("content", "内容");
        post.put("author", AVUser.getCurrentUser());
        post.put("forumId", forumId);
        // Forum 1 is labelled 推荐 and any other forum is labelled 最新.
        post.put("forumName", forumId == 1 ? "推荐" : "最新");
        post.put("commentCount", 0);
        // The save is not awaited here. A later idle() or screen start runs it.
        post.saveInBackground();
        Thread.sleep(2);
    }

    private void openDiscovery() {
        // The discovery tab is opened from a freshly started main activity. The returned instance
        // is kept for click, layout and started.
        main = start(BillMainActivity.class, null);
        main.findViewById(R.id.tabDiscovery).performClick();
        idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private void layout() {
        // Measures and lays out the window at 480x800. Without this step the RecyclerViews have no
        // child views, so getChildAt and scrollBy do nothing.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private List<View> pages() {
        // The pages are the pager's child views, so only pages the pager has already created are
        // found.
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.viewPager);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        return pages;
    }

    /** The list of the feed showing forumId's posts, or of the "关注" page for 0. */
    private RecyclerView feed(int forumId) {
        // A RecommendView page is matched by the forumId of its first post, so this returns null
        // when that feed is still empty. Forum 0 matches the AttentionView page even when it is
        // empty.
        for (View page : pages()) {
            RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerview);
            List<Object> data = ((ForumAdapter) list.getAdapter()).getDataList();
            if (forumId == 0 ? page instanceof AttentionView
                    : page instanceof RecommendView && !data.isEmpty() && ((PostModel) data.get(0)).forum.forumId == forumId) {
                return list;
            }
        }
        return null;
    }

    static List<Object> data(RecyclerView list) {
        return ((ForumAdapter) list.getAdapter()).getDataList();
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (Object post : data(list)) titles.add(((PostModel) post).title);
        return titles;
    }

    private Intent started(Class<?> screen) {
        // Takes the next recorded start and asserts its target class. Each call consumes one
        // start, so calls must follow the order of the clicks.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void forumOneFeedShowsItsPostsNewestFirstTwentyAPage() throws Exception {
        // 25 posts go to forum 1, with titles 帖子0 to 帖子24 saved oldest first, and one post goes to
        // forum 2.
        login("author");
        for (int i = 0; i < 25; i++) post(1, "帖子" + i);
        post(2, "别的论坛");
        openDiscovery();
        ((ViewGroup) main.findViewById(R.id.postTabs)).getChildAt(0).performClick();
        RecyclerView list = feed(1);
        List<String> titles = titles(list);
        // The first page holds 20 posts, newest first. That runs from 帖子24 down to 帖子5, since 24 -
        // 19 = 5.
        assertEquals(20, titles.size());
        assertEquals("帖子24", titles.get(0));
        assertEquals("帖子5", titles.get(19));

        layout();
        // Scrolling past the end after layout loads the next page, which holds the remaining 5
        // posts, 帖子4 down to 帖子0. A toast then reports that no data is left.
        list.scrollBy(0, 100000);
        idle();
        titles = titles(list);
        assertEquals(25, titles.size());
        assertEquals("帖子0", titles.get(24));
        // The forum 2 post never appears in the forum 1 feed.
        assertFalse(titles.contains("别的论坛"));
        assertEquals("到底了，没有更多数据了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshWithinThreeMinutesKeepsTheShownPosts() throws Exception {
        login("author");
        openDiscovery();
        // When the check_info preference is not "1", the header entries are hidden and the
        // recommend pages show their empty background.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvPost1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.header2).getVisibility());
        for (View page : pages()) {
            if (page instanceof RecommendView) assertEquals(View.VISIBLE, page.findViewById(R.id.empty_bg).getVisibility());
        }
        post(2, "第一帖");
        // The first refresh after a post loads it into the forum 2 feed.
        click(R.id.imgTop);
        assertEquals(Arrays.asList("第一帖"), titles(feed(2)));

        post(2, "第二帖");
        click(R.id.imgTop);
        // A second refresh within three minutes of the last one only shows a toast, so the feed
        // keeps its single post.
        assertEquals("已经是最新数据了!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("第一帖"), titles(feed(2)));

        // Backdating the "2_last_refresh" preference by four minutes lets the next refresh reload
        // forum 2. That brings in the newer 第二帖 at the top.
        PrefUtils.putLong("2_last_refresh", System.currentTimeMillis() - 4 * 60 * 1000);
        click(R.id.imgTop);
        assertEquals(Arrays.asList("第二帖", "第一帖"), titles(feed(2)));
    }

    @Test
    public void writingAPostAfterLoginPutsItAtTheTopOfItsForum() throws Exception {
        login("author");
        post(2, "旧帖");
        AVUser.logOut();
        openDiscovery();
        // While logged out, the write button posts a login request for main and starts no screen.
        click(R.id.imgWrite);
        MessageEvent ask = logins.events.get(0);
        assertSame(main, ask.activity);
        assertNull(shadowOf(main).getNextStartedActivity());

        login("me");
        // After logging in, calling the request's callback makes the tab go on to start
        // WritePostActivity.
        ask.callback.onResult("qq", 0, 0);
        WritePostActivity write = start(WritePostActivity.class, started(WritePostActivity.class));
        ((EditText) write.findViewById(R.id.etTitle)).setText("我的第一帖");
        ((EditText) write.findViewById(R.id.etContent)).setText("今天记了三笔账");
        // the tab was loaded more than 3 minutes before
        PrefUtils.putLong("2_last_refresh", System.currentTimeMillis() - 4 * 60 * 1000);
        // With the refresh time backdated, sending the post finishes the write screen and reloads
        // forum 2. The new post then leads, ahead of 旧帖.
        write.findViewById(R.id.btnSend).performClick();
        idle();
        assertTrue(write.isFinishing());
        assertEquals(Arrays.asList("我的第一帖", "旧帖"), titles(feed(2)));
        // The new post's author is the user who was logged in when it was sent.
        assertEquals(AVUser.getCurrentUser().getObjectId(), ((PostModel) data(feed(2)).get(0)).author.getObjectId());
    }

    @Test
    public void commentRaisesThePostsCountInTheFeed() throws Exception {
        login("author");
        post(2, "求推荐记账方法");
        login("me");
        openDiscovery();
        RecyclerView list = feed(2);
        layout();
        // Layout gives the list a child view, and clicking it opens PostDetailActivity for that
        // post.
        list.getChildAt(0).performClick();
        Intent open = started(PostDetailActivity.class);
        PostDetailActivity detail = start(PostDetailActivity.class, open);
        assertEquals("求推荐记账方法", text(detail.findViewById(R.id.tvPostTitle)));
        ((EditText) detail.findViewById(R.id.etComment)).setText("每天睡前记一笔");
        detail.findViewById(R.id.btnSend).performClick();
        idle();

        // The feed's post model in memory shows the comment count of 1 without a reload, and the
        // row, once laid out again, shows 评论 1.
        assertEquals(1, ((PostModel) data(list).get(0)).commentCount);
        layout();
        assertEquals("评论 1", text(list.getChildAt(0).findViewById(R.id.tvCommentCount)));
        // the cloud keeps the comment and the count
        PostDetailActivity again = start(PostDetailActivity.class, open);
        idle();
        // A fresh detail screen started from the same intent loads the one comment.
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.layoutComments)).getChildCount());
        // The count survives a refresh of the tab as well.
        click(R.id.imgTop);
        assertEquals(1, ((PostModel) data(feed(2)).get(0)).commentCount);
    }

    @Test
    public void followingAnAuthorShowsOnlyTheirPostsUnderAttention() throws Exception {
        login("followed");
        post(2, "关注的人的帖子");
        login("other");
        post(2, "别人的帖子");
        login("me");
        openDiscovery();
        layout();
        RecyclerView list = feed(2);
        // Posts are newest first, so the post by "other" sits at index 0 and the followed author's
        // post at index 1.
        assertEquals("关注的人的帖子", titles(list).get(1));
        // Tapping the author's name opens that user's page, which lists only that user's posts.
        list.getChildAt(1).findViewById(R.id.username).performClick();
        UserMainPageActivity page = start(UserMainPageActivity.class, started(UserMainPageActivity.class));
        idle();
        RecyclerView posts = (RecyclerView) page.findViewById(R.id.recyclerview);
        assertEquals(Arrays.asList("关注的人的帖子"), titles(posts));
        // Following from the user page turns the button text into 已关注.
        page.findViewById(R.id.tvFollow).performClick();
        idle();
        assertEquals("已关注", text(page.findViewById(R.id.tvFollow)));

        RecyclerView attention = feed(0);
        // The attention feed then holds only the followed author's post, not the one by "other".
        assertEquals(Arrays.asList("关注的人的帖子"), titles(attention));
        layout();
        // Tapping the date of a post opens PostListActivity for that post's forum, which is forum
        // 2 here.
        attention.getChildAt(0).findViewById(R.id.date).performClick();
        assertEquals(2, ((ForumModel) started(PostListActivity.class).getSerializableExtra("forum")).forumId);
    }

    @Test
    public void attentionAsksForLoginWhenLoggedOutThenLoads() throws Exception {
        AVUser followed = login("followed");
        post(1, "关注的人的帖子");
        AVUser.logOut();
        openDiscovery();
        ((ViewGroup) main.findViewById(R.id.postTabs)).getChildAt(2).performClick();
        idle();
        MessageEvent ask = logins.events.get(0);
        assertSame(main, ask.activity);
        for (View page : pages()) {
            if (page instanceof AttentionView) assertEquals(View.VISIBLE, page.findViewById(R.id.empty_bg).getVisibility());
        }

        login("me");
        // The follow is created before the login callback fires, so the load that the callback
        // triggers already finds the followed author's post.
        PostManager.follow(followed, null);
        ask.callback.onResult("qq", 0, 0);
        idle();
        assertEquals(Arrays.asList("关注的人的帖子"), titles(feed(0)));
    }

    @Test
    public void headerEntriesOpenTheirScreens() {
        // Setting check_info to "1" shows the header, and each header entry starts its own screen.
        // Entries 2 and 6 open WebH5Activity with a title and url extra.
        PrefUtils.putString("check_info", "1");
        openDiscovery();
        assertEquals(View.VISIBLE, main.findViewById(R.id.header2).getVisibility());
        click(R.id.tvPost1);
        started(ShopMainActivity.class);
        click(R.id.tvPost2);
        Intent welfare = started(WebH5Activity.class);
        assertEquals("福利社", welfare.getStringExtra("title"));
        assertEquals("http://www.site.example/fuli.html", welfare.getStringExtra("url"));
        click(R.id.tvPost6);
        Intent link = started(WebH5Activity.class);
        assertEquals("理财知识", link.getStringExtra("title"));
        assertEquals("http://www.site.example/licai.html", link.getStringExtra("url"));

        click(R.id.tvPost3);
        // The star entry's detail text starts with 白羊座.
        StarDetailActivity star = start(StarDetailActivity.class, started(StarDetailActivity.class));
        assertTrue(text(star.findViewById(R.id.tvReduceDetail)).startsWith("白羊座"));
        click(R.id.tvPost4);
        // The fourth entry opens OneActivity, whose title and body both mention 公众号.
        OneActivity one = start(OneActivity.class, started(OneActivity.class));
        assertEquals("公众号", text(one.findViewById(R.id.tvTitle)));
        assertTrue(text(one.findViewById(R.id.tvReduceDetail)).contains("公众号"));
    }

    @Test
    public void linkEntryLeftWithoutAnAddressOpensNothing() {
        PrefUtils.putString("check_info", "1");
        // Here the discovery preference holds a one-entry list, and with it the sixth header entry
        // starts no activity.
        PrefUtils.putString("discovery", "[{\"name\":\"记账技巧\",\"url\":\"http://www.site.example/jizhang.html\",\"icon\":\"\"}]");
        openDiscovery();
        click(R.id.tvPost6);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
