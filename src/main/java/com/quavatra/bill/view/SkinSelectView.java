/*
 * Lists downloadable skin packages in a two-column grid with two tabs, icon and nav, and applies
 * the one the user taps. Pages are fetched through SkinApi and kept in a per-tab list, so
 * switching back to a tab within three minutes redisplays the cached list; a timestamp per skin
 * type and tab, stored through PrefUtils, drives that choice. Tapping a skin goes through a VIP
 * gate that may offer a trial or a rewarded video. applySkin then either applies a local package
 * through SkinStore or downloads it first, asking before a download off Wi-Fi. The trialMode field
 * carries whether the current apply is a trial, from the click handler through to the download
 * callback.
 */
package com.quavatra.bill.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.ProgressCallback;
import com.bumptech.glide.Glide;
import com.quavatra.addam.AdHelper;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.util.MessageBar;
import com.quavatra.base.util.NetworkUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.base.widget.PagingScrollListener;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.skin.SkinAdapter;
import com.quavatra.bill.module.skin.SkinApi;
import com.quavatra.bill.module.skin.SkinPackageInfo;
import com.quavatra.bill.module.skin.SkinStore;
import com.quavatra.bill.vip.VipChecker;
import com.quavatra.bill.vip.VipDialog;
import com.quavatra.forum.api.PostApi;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SkinSelectView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    private Context context;
    private RecyclerView recyclerView;
    private SkinAdapter skinAdapter;
    private LinearLayout footLayout;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private RelativeLayout iconTab;
    private RelativeLayout navTab;
    private RelativeLayout skinLayout;
    private boolean isLoadingMore = false;
    /**
     * Set by each response: true when a full page of pageSize items arrived, which lets onLoadMore
     * request the next page.
     */
    private boolean hasMore = false;
    private List<SkinPackageInfo> navSkins = new ArrayList<>();
    private List<SkinPackageInfo> iconSkins = new ArrayList<>();
    private int pageSize = 15;
    /**
     * Zero-based page of the current tab; reset to 0 on a tab switch and advanced by onLoadMore.
     */
    private int pageIndex = 0;
    /**
     * For trialMode, 1 means the next successful apply is recorded as a trial (a skin_trial_
     * timestamp and event 1012), and 0 means a normal apply; -1 holds only before the first tap.
     */
    private int skinType = -1, trialMode = -1;
    /**
     * Skins whose download is in progress; repeated taps on the same skin are dropped until its
     * download finishes or fails.
     */
    private List downloadingSkins = new ArrayList<>();
    /**
     * The current tab, "icon" or "nav"; it selects the cache list, the timestamp key and the
     * adapter's category.
     */
    private String category = "icon";
    private SkinClickListener clickListener = new SkinClickListener();

    /**
     * Inflating into this view must come first, because initViews looks up children with
     * findViewById, and initListeners needs the adapter that initData creates.
     */
    public SkinSelectView(Context context, int skinType) {
        super(context);
        this.context = context;
        this.skinType = skinType;
        LayoutInflater.from(context).inflate(R.layout.view_skin_page, this);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        skinLayout = (RelativeLayout) findViewById(R.id.layoutSkin1);
        iconTab = (RelativeLayout) findViewById(R.id.layoutIcon);
        navTab = (RelativeLayout) findViewById(R.id.layoutNav);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        emptyView = findViewById(R.id.empty_bg);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        footLayout = (LinearLayout) findViewById(R.id.layoutFoot);
    }

    private void initData() {
        hasMore = false;
        category = "icon";
        navSkins.clear();
        iconSkins.clear();
        // Zeroing the four stamps for skin types 0 and 1 makes the first cache check per tab fail,
        // since now minus 0 is far above three minutes, so a tab's list is fetched from the server
        // before it is ever served from cache.
        PrefUtils.putLong("0_icon_skin_refresh", 0L);
        PrefUtils.putLong("0_nav_skin_refresh", 0L);
        PrefUtils.putLong("1_icon_skin_refresh", 0L);
        PrefUtils.putLong("1_nav_skin_refresh", 0L);
        refreshLayout.setColorSchemeResources(R.color.title_bg_color);
        refreshLayout.setOnRefreshListener(this);
        // The spinner is shown here and turned off by the first response or by the cache shortcut.
        refreshLayout.setRefreshing(true);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new GridLayoutManager(this.context, 2));
        // The adapter starts empty and shares clickListener; every non-tab view clicked through it
        // is expected to carry its SkinPackageInfo as the view tag.
        skinAdapter = new SkinAdapter(context, new ArrayList(), skinType, category, clickListener);
        recyclerView.setAdapter(skinAdapter);

        // isRefresh true bypasses the cache check, so the first page is always requested.
        loadSkins(true);
    }

    private void initListeners() {
        iconTab.setOnClickListener(clickListener);
        navTab.setOnClickListener(clickListener);
        recyclerView.addOnScrollListener(new PagingScrollListener() {
            @Override
            public void onLoadMore(int firstVisibleItem) {
                // The next page is loaded only when more data is expected and the adapter already
                // holds at least one full page; the footer stays visible until the response
                // arrives. For example, with pageSize 15 and 15 items shown on page 0, a scroll
                // reporting a first visible item above 0 requests page 1.
                if (firstVisibleItem > pageIndex && hasMore) {
                    if (skinAdapter.getItemCount() >= pageSize) {
                        footLayout.setVisibility(View.VISIBLE);
                        pageIndex++;
                        isLoadingMore = false;
                        loadSkins(false);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                // Glide is tied to the activity, so once the activity is finishing, requests are
                // neither paused nor resumed.
                if (((Activity) context).isFinishing()) {
                    return;
                }
                // Image loading is paused while the grid scrolls and resumed when it settles.
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(context).resumeRequests();
                } else {
                    Glide.with(context).pauseRequests();
                }
            }
        });
    }

    private void loadSkins(final boolean isRefresh) {
        // The key combines skin type and tab; for example, skin type 1 on the nav tab reads
        // "1_nav_skin_refresh".
        long last = PrefUtils.getLong(skinType + "_" + category + "_skin_refresh");
        final long now = System.currentTimeMillis();
        // Within three minutes of the last fetch, show the cached list instead of querying again
        if (!isRefresh && pageIndex == 0 && now - last <= 180000L) {
            refreshLayout.setRefreshing(false);
            // The adapter is refilled from the tab's cached list, which holds every page fetched
            // for that tab so far.
            skinAdapter.clearItems();
            if ("icon".equals(category)) {
                skinAdapter.addItems(iconSkins);
            } else {
                skinAdapter.addItems(navSkins);
            }
            return;
        }

        // Captured so the callback compares against the tab and page as they were when the request
        // was sent.
        final String requestCategory = category;
        final int requestPage = pageIndex;
        SkinApi.fetchSkins(skinType, category, pageSize, pageIndex, new PostApi.ListCallback() {
            @Override
            public void onResult(List posts, AVException e) {
                // Footer and spinner are cleared before the error check so a failed call doesn't
                // leave them showing. On error, or when the tab or page asked for is no longer the
                // one shown, the list is left unchanged.
                if (footLayout.getVisibility() == VISIBLE) {
                    footLayout.setVisibility(GONE);
                }
                refreshLayout.setRefreshing(false);
                if (e != null || posts == null || !requestCategory.equals(category) || requestPage != pageIndex) {
                    return;
                }
                // The first page replaces everything. The timestamp is stored so the cache
                // shortcut can serve this tab for the next three minutes, and both the adapter and
                // the tab's cached list are cleared before the new items are added.
                if (pageIndex == 0 || isLoadingMore) {
                    PrefUtils.putLong(skinType + "_" + category + "_skin_refresh", now);
                    skinAdapter.clearItems();
                    ("icon".equals(category) ? iconSkins : navSkins).clear();
                    if (posts.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }

                // A short page ends paging: with pageSize 15, a reply of 12 items sets hasMore
                // false, while exactly 15 lets onLoadMore ask for another page.
                if (posts.size() < pageSize) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }

                // New items are appended to both the tab's cache and the adapter, so page 1
                // follows page 0.
                if ("icon".equals(category)) {
                    iconSkins.addAll(posts);
                } else {
                    navSkins.addAll(posts);
                }
                skinAdapter.addItems(posts);
            }
        });
    }

    /**
     * Three outcomes: no file means the built-in default, applied with empty arguments; a file
     * already on disk is applied at once; otherwise the package is downloaded and applied in
     * downloadSkin's callback. Type 30 skins also pass their price to SkinStore. With isTrialVideo
     * true, the trialMode set by the caller is kept; with false, this method sets it.
     */
    private void applySkin(final SkinPackageInfo skin, boolean isTrialVideo) {
        if (skin.file == null) {
            if (skin.type == 30) {
                SkinStore.applyPackage("", "", "");
            } else {
                SkinStore.applyPackage("", "");
            }
        } else if (isSkinDownloaded(skin)) {
            if (skin.type == 30) {
                SkinStore.applyPackage(getSkinFilePath(skin), skin.key, skin.price);
            } else {
                SkinStore.applyPackage(getSkinFilePath(skin), skin.key);
            }
            // Besides the refresh at the end of this method, the adapter is refreshed again 200 ms
            // later through AppContext.postDelayed.
            AppContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                }
            }, 200L);
            // A trial records the apply time under skin_trial_ plus the type, for example
            // skin_trial_30, which the click handler reads to tell whether a trial was already
            // used, and posts event 1012.
            if (trialMode == 1) {
                PrefUtils.putLong("skin_trial_" + skin.type, System.currentTimeMillis());
                EventBus.getDefault().post(new MessageEvent(1012));
            }
        } else {
            // When the call is not for a trial, trialMode is first set to 1 and is reset to 0 only
            // just before a download starts, either on Wi-Fi here or when the dialog is confirmed.
            if (!isTrialVideo) {
                trialMode = 1;
            }
            if (NetworkUtils.isWifi(context)) {
                if (!isTrialVideo) {
                    trialMode = 0;
                }
                downloadSkin(skin);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Off Wi-Fi the user is asked first, with the package size formatted by
                // SkinStore.formatSize; cancelling starts no download.
                builder.setMessage("下载皮肤包将消耗" + SkinStore.formatSize(skin.file.getSize()) + "流量，是否下载该皮肤包");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isTrialVideo) {
                            trialMode = 0;
                        }
                        downloadSkin(skin);
                    }
                });
                builder.show();
            }
        }
        refreshAdapter();
    }

    /**
     * A tap on a skin already in downloadingSkins returns at once. Otherwise the file bytes are
     * fetched in the background, with progress reported into skin.progress, and on success they
     * are written to disk and the skin is applied.
     */
    private void downloadSkin(final SkinPackageInfo skin) {
        if (downloadingSkins.contains(skin)) {
            return;
        }
        downloadingSkins.add(skin);
        skin.file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, AVException e) {
                if (e == null) {
                    try {
                        // Saving must succeed first; if it throws, the catch below shows the error
                        // and the skin is not applied.
                        saveSkinFile(bytes, skin);

                        // Increase download count
                        skin.downloadCount++;
                        // The server count is raised through increment on an object referenced
                        // only by objectId, so nothing is fetched first; the save runs in the
                        // background with no callback.
                        AVObject obj = AVObject.createWithoutData("SkinPackage", skin.objectId);
                        obj.increment("downloadCount");
                        obj.saveInBackground();

                        // Removed before applying so a later tap is not ignored. The failure
                        // branches also remove it.
                        downloadingSkins.remove(skin);
                        // Applied the same way as an already downloaded skin in applySkin.
                        if (skin.type == 30) {
                            SkinStore.applyPackage(getSkinFilePath(skin), skin.key, skin.price);
                        } else {
                            SkinStore.applyPackage(getSkinFilePath(skin), skin.key);
                        }
                        AppContext.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshAdapter();
                            }
                        }, 200L);
                        if (trialMode == 1) {
                            PrefUtils.putLong("skin_trial_" + skin.type, System.currentTimeMillis());
                            EventBus.getDefault().post(new MessageEvent(1012));
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        ToastUtils.show("下载失败：" + e1.getMessage());
                        downloadingSkins.remove(skin);
                        refreshAdapter();
                    }
                } else {
                    ToastUtils.show("下载失败：" + e.getMessage());
                    downloadingSkins.remove(skin);
                    refreshAdapter();
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percent) {
                // Each progress report stores the percentage on the skin and redraws the whole
                // grid.
                skin.progress = percent;
                refreshAdapter();
            }
        });
    }

    /**
     * A skin with no file counts as downloaded; otherwise its computed path must exist on disk, so
     * a previously saved package is reused rather than fetched again.
     */
    private boolean isSkinDownloaded(SkinPackageInfo skinInfo) {
        if (skinInfo.file == null) {
            return true;
        } else {
            String filePath = getSkinFilePath(skinInfo);
            File file = new File(filePath);
            return file.exists();
        }
    }

    /**
     * The name is followed by the hash of the file URL, so a changed URL gives a new file. For
     * example, name "blue" with a URL hash of 123 gives SkinStore.skinDir + "blue123.rar", and a
     * negative hash adds a minus sign. Skins with no file map to "default".
     */
    private String getSkinFilePath(SkinPackageInfo skinInfo) {
        if (skinInfo.file == null) {
            return "default";
        } else {
            return SkinStore.skinDir + skinInfo.name + skinInfo.file.getUrl().hashCode() + ".rar";
        }
    }

    /**
     * Creates the skin directory if needed and writes the whole byte array, closing the stream
     * even when the write fails; an existing file at the path is overwritten.
     */
    private void saveSkinFile(byte[] data, SkinPackageInfo skinInfo) throws IOException {
        File file = new File(SkinStore.skinDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File skinFile = new File(getSkinFilePath(skinInfo));
        skinFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(skinFile);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Redraws every item and passes the current tab to the adapter; called after download
     * progress, success, failure and each apply.
     */
    public void refreshAdapter() {
        if (skinAdapter != null) {
            skinAdapter.notifyDataSetChanged();
            skinAdapter.setCategory(category);
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh only hides the spinner; no request is made.
        refreshLayout.setRefreshing(false);
    }


    /**
     * One listener serves both tabs and every skin item; tabs are recognised by identity, and
     * anything else is treated as a skin item carrying its SkinPackageInfo as the view tag.
     */
    private final class SkinClickListener extends BaseClickListener {

        @Override
        public void onViewClick(View v) {
            if (v == iconTab) {
                // Tapping the tab already shown does nothing.
                if ("icon".equals(category))
                    return;

                category = "icon";
                // Switching resets paging and restyles the tabs; loadSkins(false) then shows the
                // cached icon list if it was fetched less than three minutes ago.
                pageIndex = 0;

                TextView iconText = (TextView) iconTab.getChildAt(0);
                TextView navText = (TextView) navTab.getChildAt(0);
                iconText.setBackgroundResource(R.drawable.bg_line);
                iconText.setTextColor(context.getResources().getColor(R.color.title_bg_color));
                navText.setBackgroundColor(context.getResources().getColor(R.color.white));
                navText.setTextColor(context.getResources().getColor(R.color.font_color_black));

                skinAdapter.setCategory(category);
                skinAdapter.refreshCategory();
                loadSkins(false);
            } else if (v == navTab) {
                if ("nav".equals(category))
                    return;

                category = "nav";
                // Mirrors the icon branch for the nav tab.
                pageIndex = 0;

                TextView iconText = (TextView) iconTab.getChildAt(0);
                TextView navText = (TextView) navTab.getChildAt(0);
                navText.setBackgroundResource(R.drawable.bg_line);
                navText.setTextColor(context.getResources().getColor(R.color.title_bg_color));
                iconText.setBackgroundColor(context.getResources().getColor(R.color.white));
                iconText.setTextColor(context.getResources().getColor(R.color.font_color_black));

                skinAdapter.setCategory(category);
                skinAdapter.refreshCategory();
                loadSkins(false);
            } else {
                final SkinPackageInfo skin = (SkinPackageInfo) v.getTag();
                // Skins with vipLevel above zero are gated whenever VipChecker.getVipType does not
                // return 0 for the current user; all other skins fall through to a normal apply at
                // the end.
                if (skin.vipLevel > 0 && VipChecker.getVipType(AVUser.getCurrentUser()) != 0) {
                    // With no signed-in user, event 1001 is posted with this context and a
                    // callback that clicks the same view again when it reports back, rerunning
                    // this check.
                    if (AVUser.getCurrentUser() == null) {
                        MessageEvent event = new MessageEvent(1001);
                        event.context = context;
                        event.callback = new EventCallback() {
                            @Override
                            public void onResult(String action, int code, int errorCode) {
                                v.performClick();
                            }
                        };
                        EventBus.getDefault().post(event);
                        return;
                    }
                    int vipLevel = VipChecker.getVipType(AVUser.getCurrentUser());
                    String tip = "您还不是会员，请先升级成会员后才可以使用该皮肤。";
                    // Type 2 picks the second message; any other non-zero type keeps the first.
                    if (vipLevel == 2) {
                        tip = "您的会员已过期，升级后才可以使用该皮肤。";
                    }

                    // A positive skin_trial_10 or skin_trial_30 timestamp means a trial was
                    // already recorded for either skin type, which removes the trial option.
                    long trial10 = PrefUtils.getLong("skin_trial_" + 10);
                    long trial30 = PrefUtils.getLong("skin_trial_" + 30);
                    if (trial10 <= 0 && trial30 <= 0) {
                        // A non-empty check_info preference adds the rewarded video option:
                        // variant 4 gets both a trial and a video action, while variant 3 gets
                        // only the trial.
                        if (!TextUtils.isEmpty(PrefUtils.getString("check_info"))) {
                            VipDialog.show((Activity) context, tip, 4, new BaseClickListener() {
                                @Override
                                public void onViewClick(View view) {
                                    MobclickAgent.onEvent(context, "skin_trail");
                                    // trialMode is set before the call, and isTrialVideo true
                                    // stops applySkin from overwriting it, so the apply is
                                    // recorded as a trial.
                                    trialMode = 1;
                                    applySkin(skin, true);
                                }
                            }, new BaseClickListener() {
                                @Override
                                public void onViewClick(View view) {
                                    AdHelper.getInstance().showRewardAd((Activity) context, new AdHelper.AdCallback() {
                                        @Override
                                        public void onResult(String tag, Object obj, int resultCode) {
                                            // Only a "closed" result from the ad grants the skin:
                                            // a skin_video_ timestamp for the type is stored and
                                            // the skin is applied as a normal apply; any other
                                            // result shows a failure toast.
                                            if ("closed".equals(obj)) {
                                                MessageBar.make(skinLayout, "已获得皮肤一天的使用权，快去看看吧", 5000)
                                                        .setBackgroundColor(0x99000000)
                                                        .setGravity(Gravity.CENTER)
                                                        .build().show();
                                                PrefUtils.putLong("skin_video_" + skin.type, System.currentTimeMillis());
                                                trialMode = 0;
                                                applySkin(skin, false);
                                            } else {
                                                ToastUtils.show("视频播放失败");
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            VipDialog.show((Activity) context, tip, 3, new BaseClickListener() {
                                @Override
                                public void onViewClick(View view) {
                                    MobclickAgent.onEvent(context, "skin_trail");
                                    trialMode = 1;
                                    applySkin(skin, true);
                                }
                            }, null);
                        }
                    } else if (!TextUtils.isEmpty(PrefUtils.getString("check_info"))) {
                        // Once a trial has been used, the dialog offers only the video when
                        // check_info is set, and otherwise shows variant 2 with no actions.
                        VipDialog.show((Activity) context, tip, 3, null, new BaseClickListener() {
                            @Override
                            public void onViewClick(View view) {
                                AdHelper.getInstance().showRewardAd((Activity) context, new AdHelper.AdCallback() {
                                    @Override
                                    public void onResult(String tag, Object obj, int resultCode) {
                                        if ("closed".equals(obj)) {
                                            MessageBar.make(skinLayout, "已获得皮肤一天的使用权，快去看看吧", 5000)
                                                    .setBackgroundColor(0x99000000)
                                                    .setGravity(Gravity.CENTER)
                                                    .build().show();
                                            PrefUtils.putLong("skin_video_" + skin.type, System.currentTimeMillis());
                                            trialMode = 0;
                                            applySkin(skin, false);
                                        } else {
                                            ToastUtils.show("视频播放失败");
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        VipDialog.show((Activity) context, tip, 2, null, null);
                    }
                    // Every gated path returns here, so the skin is applied only through a dialog
                    // action.
                    return;
                }
                trialMode = 0;
                applySkin(skin, false);
            }
        }
    }
}
