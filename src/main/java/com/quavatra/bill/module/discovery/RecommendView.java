/*
 * Shows a pull-to-refresh, paged list of posts for one forum id, with native express ads placed
 * between posts. The constructor inflates the layout, and initViews builds the adapter, creates
 * the ad loader and starts the first load. Scrolling near the end increments page and calls
 * loadData, and a pull-down resets page to 0. Each PostApi result is added to the adapter and
 * copied into dataList, which holds only the latest page, so the gap between the adapter's count
 * and dataList's size tells the ad code where earlier items end. Ad views are fetched once and
 * inserted again after each later load that passes the gate in loadData.
 */
package com.quavatra.bill.module.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.bumptech.glide.Glide;
import com.quavatra.addam.AdConfig;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.widget.PagingScrollListener;
import com.quavatra.base.view.DividerItemDecoration;
import com.quavatra.bill.R;
import com.quavatra.bill.vip.VipChecker;
import com.quavatra.forum.adapter.ForumAdapter;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.api.PostApi;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;
import com.yuyh.easyadapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own refresh listener and item click listener, so the refresh layout and adapter call
 * back into onRefresh and onItemClick.
 */
public class RecommendView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener<PostModel> {
    private RecyclerView recyclerView;    //列表
    private SwipeRefreshLayout refreshLayout;   //刷新加载
    private ForumAdapter adapter;       //列表适配器
    private Context context;
    private LinearLayout footLayout;     //加载提示的布局
    private View emptyView;    //占位图布局
    private View footEmptyView;        //列表底部高度填充的布局
    /**
     * Set by onRefresh and cleared by onLoadMore; while true, a result replaces the list even when
     * page is above 0.
     */
    private boolean refreshing = false;  //下拉刷新中
    /**
     * Cleared once a later page returns fewer than 20 items; only onRefresh and initViews set it
     * back.
     */
    private boolean hasMore = true;    //刷新时，是否还有更多数据
    /**
     * Holds only the most recent page returned by PostApi, not the whole list; ad positions are
     * computed from the difference between it and the adapter's count.
     */
    private List<Object> dataList = new ArrayList<>();  //数据列表
    private AvatarClickListener avatarClickListener = new AvatarClickListener();
    /**
     * Zero-based; onLoadMore increments it before a request, and a failed later page decrements it
     * again.
     */
    private int page = 0; //当前页码
    private int forumId = 0;
    private NativeExpressAD nativeAd;
    /**
     * Read once from preferences; when it is empty, no ads are inserted.
     */
    private String checkInfo;
    //广告数据
    private int adFirstPosition = 5;  //广告第一条位置
    /**
     * Both the number of ads requested from loadAD and the size below which a new batch replaces
     * adViews.
     */
    private final int maxAdCount = 4;  //最大广告数量
    /**
     * Ad views from the last accepted batch, reused for every later page instead of requesting new
     * ones.
     */
    private List<NativeExpressADView> adViews = new ArrayList<NativeExpressADView>();
    /**
     * Records the adapter position each ad view was last inserted at; a reused view's entry is
     * overwritten.
     */
    private Map<NativeExpressADView, Integer> adPositions = new HashMap<>();

    /**
     * findViews must run before initViews, which touches every found view; initViews already
     * starts the first load, so the scroll listener is attached after it.
     */
    public RecommendView(Context context, int forumId) {
        super(context);
        this.context = context;
        this.forumId = forumId;
        LayoutInflater.from(context).inflate(R.layout.view_post_page, this);
        findViews();
        initViews();
        initScrollListener();
    }


    private void findViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        emptyView = findViewById(R.id.empty_bg);
        footEmptyView = findViewById(R.id.footEmpty);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        footLayout = (LinearLayout) findViewById(R.id.layoutFoot);
    }

    private void initViews() {
        hasMore = true;
        checkInfo = PrefUtils.getString("check_info");
        refreshLayout.setColorSchemeResources(R.color.title_bg_color);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(true);
        recyclerView.setHasFixedSize(true); //将这属性设为true，可以保证list的宽高不受改变
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL, 10, false);
        recyclerView.addItemDecoration(divider);
        // The adapter starts empty and gets this view for item clicks and the shared listener for
        // avatar and user name clicks.
        adapter = new ForumAdapter(context, new ArrayList<Object>(), this,avatarClickListener);
        recyclerView.setAdapter(adapter);
        // loadAd only builds the ad loader; the request itself happens in loadData's callback, so
        // nativeAd must exist before any result arrives.
        loadAd();
        // Passing true skips the three-minute throttle in loadData, so the first load always calls
        // PostApi.
        loadData(true);
    }


    private void initScrollListener() {
        recyclerView.addOnScrollListener(new PagingScrollListener() {
            @Override
            public void onLoadMore(int current_page) {
                //分页加载
                if (current_page > page) {
                    // Further pages are requested only while the last load was full and the
                    // adapter holds at least 20 items, so a short first page never triggers
                    // paging.
                    if (hasMore && adapter.getItemCount() >= 20) {
                        footLayout.setVisibility(View.VISIBLE);
                        page++;
                        // Cleared so the coming result is appended rather than replacing the list.
                        refreshing = false;
                        loadData(false);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // context must be an Activity here, or the cast throws; the check stops Glide
                // calls once the activity is finishing.
                if (((Activity) context).isFinishing()) {
                    return;
                }
                // Image loads pause while the list moves and resume when it stops;
                // IllegalArgumentException, which Glide.with throws for a destroyed activity, is
                // printed and ignored.
                try {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Glide.with(context).resumeRequests();
                    } else {
                        Glide.with(context).pauseRequests();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void loadAd() {
        // Full-width, auto-height ads; the listener below is only called after loadAD, which
        // loadData issues.
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        nativeAd = new NativeExpressAD(context, adSize, AdConfig.NATIVE_EXPRESS_POS_ID, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {

            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                MobclickAgent.onEvent(context, "gdt_native_show");
                // A batch replaces the stored views only while fewer than maxAdCount are held;
                // once four are stored, later batches are not kept, but the stored ones are still
                // inserted below.
                if (adViews != null && adViews.size() < maxAdCount) {
                    adViews.clear();
                    adViews.addAll(list);   //存储新获取的广告UI数据
                }

                // Counts adapter items that are not from the latest page: earlier pages plus ads
                // already inserted. Example: after page 0 with 20 posts and 4 ads, a page of 20
                // more gives 44 - 20 = 24.
                int adExitCount = adapter.getItemCount() - dataList.size();

                //将之前获取的广告UI和新获得的广告UI插入到列表中
                if (page == 0) {
                    adFirstPosition = 5;
                } else {
                    adFirstPosition = 1;
                }
                for (int i = 0; i < adViews.size(); i++) {
                    // Ads go every fifth slot from the start position: on page 0 with nothing
                    // before it, positions 5, 10, 15 and 20; continuing the example above on page
                    // 1, 25, 30, 35 and 40. Positions at or past the current count are skipped.
                    int positionIndex = adFirstPosition + adExitCount + 4 * i + i;
                    if (positionIndex < adapter.getItemCount()) {
                        NativeExpressADView adView = adViews.get(i);
                        adPositions.put(adView, positionIndex);
                        adapter.addAdView(positionIndex, adViews.get(i));
                        adapter.notifyItemInserted(positionIndex);
                    }
                }
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                MobclickAgent.onEvent(context, "gdt_native_click");
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                MobclickAgent.onEvent(context, "gdt_native_close");
                if (adapter != null) {
                    // Uses the view's index in the list now; earlier removals and refreshes move it.
                    int removeIndex = adapter.getDataList().indexOf(nativeExpressADView);
                    adapter.removeItem(removeIndex);
                    adapter.notifyItemRemoved(removeIndex);
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount() - 1);
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData(final boolean enableCache) {
        long lastRefreshTime = PrefUtils.getLong(forumId + "_last_refresh");  //最后一次刷新时间
        long currentTime = System.currentTimeMillis();  //当前时间
        long offTime = 180 * 1000;  //默认允许刷新的时间差3分钟
        // A pull-down on page 0 within 180 s of the last stored refresh is answered locally when
        // the list already has data. Example: refreshed at 60 s and pulled again at 200 s gives
        // 140 s, which is within 180 s, so no request is made.
        if ((!enableCache && page == 0 && (currentTime - lastRefreshTime) <= offTime) && adapter.getDataList().size() > 0) {
            refreshLayout.setRefreshing(false);
            ToastUtils.show("已经是最新数据了!");
            return;
        }
        // The callback reads page and refreshing when the result arrives, not when the request was
        // made.
        PostApi.loadPosts(page, forumId, new PostApi.ListCallback<Object>() {
            @Override
            public void onResult(List<Object> list, AVException e) {
                if (footLayout.getVisibility() == View.VISIBLE) {
                    footLayout.setVisibility(View.GONE);
                }
                refreshLayout.setRefreshing(false);
                // A failed or null result leaves the list as it was.
                if (e == null && list != null) {
                    if (page == 0 || refreshing) {
                        // The stored time is the moment the request was made, taken before the
                        // call, and it is written only for page 0 or refresh results.
                        PrefUtils.putLong(forumId + "_last_refresh", currentTime);
                        adapter.clearData();
                        if (list.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        // Only later pages can end paging; a short first page leaves hasMore true,
                        // but onLoadMore's 20-item check still blocks paging.
                        if (list.size() < 20) {
                            hasMore = false; //代表没有更多数据了
                            ToastUtils.show("到底了，没有更多数据了");
                        }
                    }
                    // Replaced, not appended, because the ad offset below needs only the latest
                    // page's size.
                    dataList.clear();
                    dataList.addAll(list);
                    adapter.addData(list);
                    //广告数据插入
                    if (!TextUtils.isEmpty(checkInfo) && VipChecker.getVipType(AVUser.getCurrentUser()) != 0) {
                        if (adViews.size() == 0) {
                            // With no stored ads the request goes out, and onADLoaded does the
                            // insertion.
                            nativeAd.loadAD(maxAdCount);
                        } else {
                            // Same placement as in onADLoaded, reusing the stored views.
                            int adExitCount = adapter.getItemCount() - dataList.size();

                            if (page == 0) {
                                adFirstPosition = 5;
                            } else {
                                adFirstPosition = 1;
                            }
                            for (int i = 0; i < adViews.size(); i++) {
                                int positionIndex = adFirstPosition + adExitCount + 4 * i + i;
                                if (positionIndex < adapter.getItemCount()) {
                                    NativeExpressADView adView = adViews.get(i);
                                    adPositions.put(adView, positionIndex);
                                    adapter.addAdView(positionIndex, adViews.get(i));
                                    adapter.notifyItemInserted(positionIndex);
                                }
                            }
                        }
                    }
                } else if (page > 0) {
                    // A later page that failed is asked for again on the next load.
                    page--;
                }
            }
        }, AppConfig.PAGE_SIZE);
    }

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Adjusts the shown comment count of the first post whose objectId matches: type -1 decrements
     * and any other value increments. objectId must not be null, since equals is called on it;
     * with no match nothing changes.
     */
    public void updatePostCount(int type, String objectId) {
        if (adapter != null) {
            List<Object> objectList = adapter.getDataList();
            if (objectList != null && objectList.size() > 0) {
                for (int i = 0; i < objectList.size(); i++) {
                    Object object = objectList.get(i);
                    if (object instanceof PostModel) {
                        PostModel postModel = (PostModel) object;
                        if (objectId.equals(postModel.objectId)) {
                            if (type == -1) {
                                postModel.commentCount--;  //评论数递减
                            } else {
                                postModel.commentCount++; //评论数递增
                            }
                            adapter.notifyItemChanged(i);
                            break;
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(View itemView, int position, PostModel item) {
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra("post", item);
        context.startActivity(intent);
    }

    @Override
    public void onRefresh() {
        hasMore = true;
        refreshing = true;
        page = 0;
        refreshLayout.setRefreshing(true);
        loadData(false);
    }

    //用户头像点击
    private final class AvatarClickListener extends BaseClickListener {
        @Override
        public void onViewClick(View view) {
            if (view.getId() == R.id.user_icon || view.getId() == R.id.username) {
                Object object = view.getTag();
                if (object instanceof ForumModel) {
                    ForumModel model = (ForumModel) view.getTag();
                    // view.getContext() must be an Activity for this cast.
                    Activity activity = (Activity) view.getContext();
                    Intent bIntent = new Intent(activity, PostListActivity.class);
                    bIntent.putExtra("forum", model);
                    activity.startActivity(bIntent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(view.getContext(), UserMainPageActivity.class);
                    intent.putExtra("user", (AVUser) object);
                    view.getContext().startActivity(intent);
                }
            }
        }
    }
}
