/*
 * Builds the discovery screen as a RelativeLayout. The constructor inflates the layout and then
 * runs three steps in order: initViews looks up the child views, setupViews sizes the fixed entry
 * icons, fills the six link entries from stored or bundled JSON, shows or hides the header by a
 * stored preference and installs three pages in a tab-linked pager, and bindListeners attaches the
 * page and click listeners. One ClickHandler serves every button and entry, branching on which
 * view was clicked to start activities, open web pages from tag URLs, or scroll and refresh the
 * visible page. Actions that need a signed-in user either post a MessageEvent on EventBus with a
 * callback or go through PostManager.needLogin. The public methods let the host refresh pages,
 * pass post-count updates to all three pages and re-tint the write button for the current skin,
 * and the Context given to the constructor is cast to Activity in several places, so it must be an
 * Activity.
 */
package com.quavatra.bill.module.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.base.util.DensityUtils;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.view.TabLayout;
import com.quavatra.bill.R;
import com.quavatra.bill.module.shop.ShopMainActivity;
import com.quavatra.bill.module.stars.StarDetailActivity;
import com.quavatra.forum.activity.WritePostActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.data.PostManager;
import com.quavatra.starts.view.CustomViewPager;
import com.zhy.changeskin.SkinManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * 作用描述: 发现
 */
public class PostMainView extends RelativeLayout {
    /**
     * Tab titles, read by position in TabPagerAdapter.getPageTitle, so their order must match the
     * order setupViews adds pages, and there must be at least as many titles as pages.
     */
    private String[] titles = {"推荐", "最新", "关注"};
    /**
     * Top icons for the four fixed entries, used by index 0 to 3 in setupViews; they are loaded in
     * the field initializer, which runs after the super constructor, so getResources already works
     * here.
     */
    private Drawable[] icons = {
            getResources().getDrawable(R.drawable.discovery_youhuiquan),
            getResources().getDrawable(R.drawable.setting_fulishe),
            getResources().getDrawable(R.drawable.discovery_star),
            getResources().getDrawable(R.drawable.setting_gongzhonghao)};
    private Context context;
    /**
     * Filled once in setupViews and handed out by the adapter, so the same view object is shown
     * each time a page is instantiated.
     */
    private List<View> pages = new ArrayList<>();

    private TabLayout tabs;
    private CustomViewPager viewPager;
    private ImageView mineButton, topButton, writeButton;
    private TextView shopEntry, welfareEntry, oneEntry, starEntry;
    private TextView linkEntry1, linkEntry2, linkEntry3, linkEntry4, linkEntry5, linkEntry6;
    private LinearLayout headerLayout;
    private AppBarLayout appBar;

    private RecommendView recommendFirst, recommendSecond;
    private AttentionView attentionView;
    private ClickHandler clickHandler = new ClickHandler();
    /**
     * Pixel side length for downloaded link icons, taken from the scaled width of a fixed icon in
     * setupViews; it is 0 until then, so it must be set before any Glide callback in
     * loadDiscoveryItems runs.
     */
    private int iconSize = 0;

    /**
     * The steps depend on each other: inflating adds the children that initViews finds, setupViews
     * uses those fields, and bindListeners runs last, so its listeners are the ones that stay on
     * the views.
     */
    public PostMainView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_post_main, this);
        initViews();
        setupViews();
        bindListeners();
    }


    private void initViews() {
        tabs = (TabLayout) findViewById(R.id.postTabs);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        mineButton = (ImageView) findViewById(R.id.imgMine);
        topButton = (ImageView) findViewById(R.id.imgTop);
        writeButton = (ImageView) findViewById(R.id.imgWrite);

        shopEntry = (TextView) findViewById(R.id.tvPost1);
        welfareEntry = (TextView) findViewById(R.id.tvPost2);
        starEntry = (TextView) findViewById(R.id.tvPost3);
        oneEntry = (TextView) findViewById(R.id.tvPost4);
        linkEntry1 = (TextView) findViewById(R.id.tvPost5);
        linkEntry2 = (TextView) findViewById(R.id.tvPost6);
        linkEntry3 = (TextView) findViewById(R.id.tvPost7);
        linkEntry4 = (TextView) findViewById(R.id.tvPost8);
        linkEntry5 = (TextView) findViewById(R.id.tvPost9);
        linkEntry6 = (TextView) findViewById(R.id.tvPost10);
        headerLayout = (LinearLayout) findViewById(R.id.header2);

        appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
    }

    private void setupViews() {

        // Each icon is shrunk to two thirds of its minimum size; a 90 by 90 drawable gets bounds
        // 0, 0, 60, 60. iconSize keeps the first non-zero scaled width, so an icon narrower than 2
        // pixels scales to 0 and the next icon's width is used.
        for (int i = 0; i < icons.length; i++) {
            icons[i].setBounds(0, 0, icons[i].getMinimumWidth() * 2 / 3, icons[i].getMinimumHeight() * 2 / 3);
            if (iconSize == 0) {
                iconSize = icons[i].getMinimumWidth() * 2 / 3;
            }
        }

        // setCompoundDrawables draws with the bounds set above rather than the intrinsic size,
        // which is why the bounds must be set first; each icon goes above its text.
        shopEntry.setCompoundDrawables(null, icons[0], null, null);
        welfareEntry.setCompoundDrawables(null, icons[1], null, null);
        // The welfare entry keeps its URL in the view tag, which the click handler reads when it
        // opens a web page.
        welfareEntry.setTag("http://www.site.example/fuli.html");
        starEntry.setCompoundDrawables(null, icons[2], null, null);
        oneEntry.setCompoundDrawables(null, icons[3], null, null);

        // Called after the icon loop because the Glide callbacks in loadDiscoveryItems size icons
        // with iconSize.
        loadDiscoveryItems();

        // A non-empty stored check_info value shows the shop, welfare and first link entries and
        // the header; otherwise those entries turn invisible and keep their space, while the
        // header is removed from the layout.
        if (!TextUtils.isEmpty(PrefUtils.getString("check_info"))) {
            shopEntry.setVisibility(View.VISIBLE);
            welfareEntry.setVisibility(View.VISIBLE);
            linkEntry1.setVisibility(VISIBLE);
            shopEntry.setOnClickListener(clickHandler);
            welfareEntry.setOnClickListener(clickHandler);
            linkEntry1.setOnClickListener(clickHandler);
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            shopEntry.setVisibility(View.INVISIBLE);
            welfareEntry.setVisibility(View.INVISIBLE);
            linkEntry1.setVisibility(INVISIBLE);
            shopEntry.setOnClickListener(null);
            welfareEntry.setOnClickListener(null);
            linkEntry1.setOnClickListener(null);
            headerLayout.setVisibility(View.GONE);
        }

        // Page order is fixed: indexes 0 and 1 are recommendation lists built with 1 and 2, and
        // index 2 is the attention list; the page listener, the top button and the titles all rely
        // on these indexes.
        recommendFirst = new RecommendView(context, 1);
        pages.add(recommendFirst);
        recommendSecond = new RecommendView(context, 2);
        pages.add(recommendSecond);
        attentionView = new AttentionView(context);
        // The attention page loads once here with false, true; selecting its tab later reloads it
        // with true, true.
        attentionView.refreshData(false, true);
        pages.add(attentionView);

        // The pager opens on index 1, the second recommendation page, and keeps one neighbouring
        // page alive on each side; the tabs are linked last so they read their titles from the
        // adapter already set.
        viewPager.setAdapter(new TabPagerAdapter());
        viewPager.setOffscreenPageLimit(1);
        viewPager.setNoScroll(true);
        viewPager.setCurrentItem(1);
        tabs.setIndictBottomOffset(DensityUtils.dp2px(4.0F));
        tabs.setIndictHorizonOffset(DensityUtils.dp2px(25.0F));
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Runs after setupViews, so the click handler set here replaces the null listeners setupViews
     * gave to hidden entries; those entries stay invisible and so get no touches.
     */
    private void bindListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only index 2, the attention page, reloads when its tab is selected; the two
                // recommendation pages are not reloaded on selection.
                if (position == 2) {
                    attentionView.refreshData(true, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        writeButton.setOnClickListener(clickHandler);
        mineButton.setOnClickListener(clickHandler);
        topButton.setOnClickListener(clickHandler);
        shopEntry.setOnClickListener(clickHandler);
        welfareEntry.setOnClickListener(clickHandler);
        starEntry.setOnClickListener(clickHandler);
        oneEntry.setOnClickListener(clickHandler);
        linkEntry1.setOnClickListener(clickHandler);
        linkEntry2.setOnClickListener(clickHandler);
        linkEntry3.setOnClickListener(clickHandler);
        linkEntry4.setOnClickListener(clickHandler);
        linkEntry5.setOnClickListener(clickHandler);
        linkEntry6.setOnClickListener(clickHandler);
    }

    /**
     * 从配置中获取发现item内容
     */
    private void loadDiscoveryItems() {
        // Stored JSON wins; the bundled discovery.txt asset is read only when the stored string is
        // empty or missing.
        String content = PrefUtils.getString("discovery");
        if (TextUtils.isEmpty(content)) {
            content = readAssetText(context, "discovery.txt");
        }
        // Expects a JSON array of at least six objects, each with name, url and icon, where link
        // entry n takes object n minus 1. A missing object or key throws, and filling stops there,
        // so earlier entries keep their data and later ones keep the layout defaults.
        try {
            JSONArray discoveryItems = new JSONArray(content);
            linkEntry1.setText(discoveryItems.getJSONObject(0).getString("name"));
            linkEntry1.setTag(discoveryItems.getJSONObject(0).getString("url"));
            // Icons load asynchronously; when one arrives, onResourceReady gives it square bounds
            // of iconSize by iconSize and sets it above the entry's text.
            Glide.with(context).load(discoveryItems.getJSONObject(0).getString("icon")).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                    resource.setBounds(0, 0, iconSize, iconSize);
                    linkEntry1.setCompoundDrawables(null, resource, null, null);
                }
            });
            // Entries 2 to 6 repeat the same steps with array indexes 1 to 5.
            linkEntry2.setText(discoveryItems.getJSONObject(1).getString("name"));
            linkEntry2.setTag(discoveryItems.getJSONObject(1).getString("url"));
            Glide.with(context).load(discoveryItems.getJSONObject(1).getString("icon")).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                    resource.setBounds(0, 0, iconSize, iconSize);
                    linkEntry2.setCompoundDrawables(null, resource, null, null);
                }
            });
            linkEntry3.setText(discoveryItems.getJSONObject(2).getString("name"));
            linkEntry3.setTag(discoveryItems.getJSONObject(2).getString("url"));
            Glide.with(context).load(discoveryItems.getJSONObject(2).getString("icon")).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                    resource.setBounds(0, 0, iconSize, iconSize);
                    linkEntry3.setCompoundDrawables(null, resource, null, null);
                }
            });
            linkEntry4.setText(discoveryItems.getJSONObject(3).getString("name"));
            linkEntry4.setTag(discoveryItems.getJSONObject(3).getString("url"));
            Glide.with(context).load(discoveryItems.getJSONObject(3).getString("icon")).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                    resource.setBounds(0, 0, iconSize, iconSize);
                    linkEntry4.setCompoundDrawables(null, resource, null, null);
                }
            });
            linkEntry5.setText(discoveryItems.getJSONObject(4).getString("name"));
            linkEntry5.setTag(discoveryItems.getJSONObject(4).getString("url"));
            Glide.with(context).load(discoveryItems.getJSONObject(4).getString("icon")).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                    resource.setBounds(0, 0, iconSize, iconSize);
                    linkEntry5.setCompoundDrawables(null, resource, null, null);
                }
            });
            linkEntry6.setText(discoveryItems.getJSONObject(5).getString("name"));
            linkEntry6.setTag(discoveryItems.getJSONObject(5).getString("url"));
            Glide.with(context).load(discoveryItems.getJSONObject(5).getString("icon")).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                    resource.setBounds(0, 0, iconSize, iconSize);
                    linkEntry6.setCompoundDrawables(null, resource, null, null);
                }
            });
        } catch (Exception e) {
            // Any exception during parsing or setup is only printed, and the view still builds
            // with whatever entries were already filled.
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset as UTF-8 text into a buffer sized by available() and filled with one
     * read call; it returns null when the asset cannot be opened or read.
     */
    private String readAssetText(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open(fileName);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String text = new String(buffer, "utf-8");

            inputStream.close();
            return text;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serves the prebuilt views in pages: instantiateItem adds the stored view to the container
     * and returns it as the page key, destroyItem removes it again, and isViewFromObject compares
     * by identity because key and view are the same object. Views are never recreated, so each
     * page keeps its state when it leaves the pager and comes back.
     */
    private final class TabPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * One handler for every clickable view, branching on view identity; a new clickable view must
     * be registered in bindListeners and also given a branch here, or clicks on it do nothing.
     */
    private final class ClickHandler extends BaseClickListener {

        @Override
        public void onViewClick(final View view) {
            if (view == writeButton) {

                // With no signed-in user, a MessageEvent with code 1001, the host Activity and a
                // callback is posted on EventBus, and the callback runs the action when it is
                // invoked; with a user, the action runs at once.
                if (AVUser.getCurrentUser() == null) {
                    MessageEvent event = new MessageEvent(1001);
                    event.activity = (Activity) context;
                    event.callback = new EventCallback() {
                        @Override
                        public void onResult(String tag, int action, int param) {
                            // The callback ignores tag, action and param. openWritePost checks
                            // the current user again and asks for login if there is none.
                            openWritePost();
                        }
                    };
                    EventBus.getDefault().post(event);
                } else {
                    openWritePost();
                }
            } else if (view == mineButton) {
                // Same pattern as the write button; the callback opens the user page with whatever
                // AVUser.getCurrentUser returns at the moment the callback runs.
                if (AVUser.getCurrentUser() == null) {
                    MessageEvent event = new MessageEvent(1001);
                    event.activity = (Activity) context;
                    event.callback = new EventCallback() {
                        @Override
                        public void onResult(String tag, int action, int param) {
                            Intent intent = new Intent();
                            intent.setClass(context, UserMainPageActivity.class);
                            intent.putExtra("user", AVUser.getCurrentUser());
                            view.getContext().startActivity(intent);
                        }
                    };
                    EventBus.getDefault().post(event);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, UserMainPageActivity.class);
                    intent.putExtra("user", AVUser.getCurrentUser());
                    view.getContext().startActivity(intent);
                }
            } else if (view == shopEntry) {
                Intent intent = new Intent(context, ShopMainActivity.class);
                context.startActivity(intent);
            } else if (view == starEntry) {
                Intent intent = new Intent(context, StarDetailActivity.class);
                intent.putExtra("more_item_type", "0");
                context.startActivity(intent);
            } else if (view == oneEntry) {
                Intent intent = new Intent(context, OneActivity.class);
                context.startActivity(intent);
            } else if (view == welfareEntry || view == linkEntry1 || view == linkEntry2 || view == linkEntry3 || view == linkEntry4 || view == linkEntry5 || view == linkEntry6) {
                // Web entries carry their URL in the view tag. welfareEntry gets it in setupViews
                // and the link entries get theirs in loadDiscoveryItems. An entry whose tag was
                // never set has no URL and opens nothing.
                if (view.getTag() == null) return;
                // The tag can be any object; its toString, trimmed, is used as the URL, and the
                // trimmed visible text becomes the page title.
                String title = ((TextView) view).getText().toString().trim();
                String url = view.getTag().toString().trim();
                Intent intent = new Intent(context, WebH5Activity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                context.startActivity(intent);
            } else if (view == topButton) {
                // The app bar is expanded first, then the current page is scrolled to its top and
                // refreshed; indexes 0 to 2 match the order setupViews added the pages.
                appBar.setExpanded(true);
                if (viewPager.getCurrentItem() == 0) {
                    recommendFirst.scrollToTop();
                    recommendFirst.onRefresh();
                } else if (viewPager.getCurrentItem() == 1) {
                    recommendSecond.scrollToTop();
                    recommendSecond.onRefresh();
                } else if (viewPager.getCurrentItem() == 2) {
                    attentionView.scrollToTop();
                    attentionView.onRefresh();
                }
            }
        }
    }

    /**
     * needLogin receives a callback that calls this method again, so after login the check repeats
     * and the write screen opens only on a pass where needLogin returns false; when it returns
     * true, this call stops.
     */
    private void openWritePost() {
        if (PostManager.needLogin((Activity) context, new EventCallback() {
            @Override
            public void onResult(String tag, int action, int param) {
                openWritePost();
            }
        })) {
            return;
        } else {
            Intent intent = new Intent(context, WritePostActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Reloads the attention page with true, false, unlike the true, true used when its tab is
     * selected.
     */
    public void refreshAttention() {
        if (attentionView != null) {
            attentionView.refreshData(true, false);
        }
    }

    /**
     * Refreshes all three pages whichever one is visible; the fields are set in the constructor,
     * so this works any time after the constructor returns.
     */
    public void refreshAll() {
        recommendFirst.onRefresh();
        recommendSecond.onRefresh();
        attentionView.onRefresh();
    }

    /**
     * Passes the same type and objectId unchanged to each of the three pages.
     */
    public void updatePostCount(int type, String objectId) {
        recommendFirst.updatePostCount(type, objectId);
        recommendSecond.updatePostCount(type, objectId);
        attentionView.updatePostCount(type, objectId);
    }

    /**
     * Takes the skin color named title_bg_color from SkinManager and falls back to the bundled
     * R.color.title_bg_color when the skin has none. mutate gives this drawable its own state, so
     * tinting it does not change other drawables loaded from the same resource.
     */
    public void applySkin(boolean withAnim) {
        try {
            Resources resources = context.getResources();
            ColorStateList skinableColor = SkinManager.getInstance().getResourceManager().getColorStateList("title_bg_color");
            if (skinableColor == null) skinableColor = resources.getColorStateList(R.color.title_bg_color);
            writeButton.setImageDrawable(DrawableUtils.tint(resources.getDrawable(R.drawable.bg_write_post).mutate(), skinableColor));
            // When animation is requested, a redraw is scheduled 200 ms later; any exception while
            // applying the skin is only printed.
            if (withAnim)
                postInvalidateDelayed(200L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
