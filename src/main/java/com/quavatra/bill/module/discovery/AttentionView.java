/*
 * Shows a paged, pull-to-refresh feed of posts for the followed list. A load first calls
 * PostManager.queryAttentions. Then, if PostManager.attentionList has entries, it asks PostLoader
 * for posts 20 at a time, using the page counter. The fields page, hasMore and isRefreshing are
 * shared by the scroll listener, pull refresh and the load callbacks, and together they decide
 * whether results replace or extend the list. A refresh while signed out clears the feed and posts
 * a MessageEvent whose callback starts the load again.
 */
package com.quavatra.bill.module.discovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.bumptech.glide.Glide;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.widget.PagingScrollListener;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.view.DividerItemDecoration;
import com.quavatra.bill.R;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.adapter.ForumAdapter;
import com.quavatra.forum.api.PostApi;
import com.quavatra.forum.data.PostLoader;
import com.quavatra.forum.data.PostManager;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.yuyh.easyadapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AttentionView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener,
		OnItemClickListener<PostModel> {

	/** 刷新控件 */
	private SwipeRefreshLayout refreshLayout;
	/** 空状态背景 */
	private View emptyBg;
	private View footEmptyView;
	/** 帖子列表 */
	private RecyclerView recyclerView;
	/** 帖子列表适配器 */
	private ForumAdapter postAdapter;
	/** 是否正在刷新 */
	private boolean isRefreshing = false;
	/** 是否还有更多帖子可查询 */
	private boolean hasMore = true;
	/** 所有帖子数据源 */
	private List<Object> postList = new ArrayList<Object>();
	/** 帖子用户点击事件 */
	private PostAuthorClickListener authorClickListener = new PostAuthorClickListener();
	/** 帖子加载更多时的界面 */
	private LinearLayout footLayout;
	/** 记录当前分页查询的页码 */
	private int page = 0;
	private Context context;

	public AttentionView(Context context) {
		super(context);
		// Used for Glide, the layout manager and the intents, and cast to Activity for the sign-in
		// event in refreshData, so it must be an Activity on that path.
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.view_post_page, this);
		findViews();
		setupRecyclerView();
		setupScrollListener();
	}

	private void findViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		emptyBg = findViewById(R.id.empty_bg);
		footEmptyView = findViewById(R.id.footEmpty);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		footLayout = (LinearLayout) findViewById(R.id.layoutFoot);
	}

	private void setupRecyclerView() {
		hasMore = true;
		refreshLayout.setColorSchemeResources(R.color.title_bg_color);
		refreshLayout.setOnRefreshListener(this);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemViewCacheSize(10);
		recyclerView.setDrawingCacheEnabled(true);
		recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL, 10, false));
		// From here on the shown list is changed through the adapter's reset, clearData and
		// addData, not through postList directly.
		postAdapter = new ForumAdapter(context, postList, this, authorClickListener);
		recyclerView.setAdapter(postAdapter);
	}

	/** 设置用户上拉加载更多数据时的监听 */
	private void setupScrollListener() {
		recyclerView.addOnScrollListener(new PagingScrollListener() {

			@Override
			public void onLoadMore(int position) {
				// The next page loads only past the current page counter and while more posts
				// remain; a first page of fewer than 20 results ends paging. isRefreshing is
				// cleared so the results are appended, not swapped in.
				if (position > page && hasMore) {
					footLayout.setVisibility(View.VISIBLE);
					page += 1;
					isRefreshing = false;
					getAttentionPost();
				}

			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Image loading pauses while the list moves and resumes once scrolling stops.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					Glide.with(context).resumeRequests();
				} else {
					Glide.with(context).pauseRequests();
				}
			}
		});
	}

	private void getAttentionPost() {
		// The spinner is switched off in the loadPosts callbacks, or at once when nothing is
		// followed.
		refreshLayout.setRefreshing(true);
		PostManager.queryAttentions(new PostApi.ListCallback() {

			@Override
			public void onResult(List list, AVException exception) {
				// The result and exception are ignored; loadPosts reads the shared
				// PostManager.attentionList, whatever the outcome.
				loadPosts();
			}
		});
	}

	/** 加载查询出的帖子数据源 */
	private void loadPosts() {
		// With nothing followed, the list is emptied, the empty background shows and the spinner
		// stops without querying any posts.
		if (PostManager.attentionList.size() == 0) {
			postAdapter.reset();
			emptyBg.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
			return;
		}
		// The page counter is passed as is, with a page size of 20. After two scroll loads, for
		// example, page is 2.
		PostLoader.queryPosts(20, page, new PostApi.ListCallback<PostModel>() {

			@Override
			public void onResult(List<PostModel> posts, AVException exception) {
				if (footLayout.getVisibility() == View.VISIBLE) {
					footLayout.setVisibility(View.GONE);
				}
				refreshLayout.setRefreshing(false);
				if (exception == null && posts != null) {
					// Posts with no author are dropped before display. hasMore is judged on the
					// unfiltered size, so if 20 posts come back and 3 have no author, 17 are shown
					// and paging goes on.
					List<Object> filteredPosts = new ArrayList<Object>();
					for (int i = 0; i < posts.size(); i++) {
						PostModel post = posts.get(i);
						if (post.author != null) {
							filteredPosts.add(post);
						}
					}
					// The first page or a pull refresh replaces the list, and only here is the
					// empty background toggled. Any page with fewer than 20 posts ends paging.
					if (page == 0 || isRefreshing) {
						hasMore = posts.size() >= 20;
						postAdapter.clearData();
						if (filteredPosts.size() == 0) {
							emptyBg.setVisibility(View.VISIBLE);
						} else {
							emptyBg.setVisibility(View.GONE);
						}
					} else if (posts.size() < 20) {
						hasMore = false;
						ToastUtils.show("到底了，没有更多数据了");
					}
					postAdapter.addData(filteredPosts);
				} else if (page > 0) {
					// A later page that failed is asked for again on the next load.
					page -= 1;
				}
			}
		});
	}

	/**
	 * Does nothing when isRefresh is false; loadingToast only matters when no user is signed in.
	 */
	public void refreshData(boolean isRefresh, boolean loadingToast) {
		if (isRefresh) {
			// A reload starts again from the first page, which replaces the list.
			page = 0;
			// With no signed-in user, the feed is cleared and the empty background shown without
			// any query.
			if (AVUser.getCurrentUser() == null) {
				refreshLayout.setRefreshing(false);
				postAdapter.reset();
				emptyBg.setVisibility(View.VISIBLE);
				if (loadingToast) {
					// Event 1001 carries the hosting activity and a callback; whatever results the
					// callback receives, it starts getAttentionPost.
					MessageEvent event = new MessageEvent(1001);
					event.activity = (Activity) context;
					event.callback = new EventCallback() {
						@Override
						public void onResult(String actionType, int resultCode, int dataType) {
							getAttentionPost();
						}
					};
					EventBus.getDefault().post(event);
				}
				return;
			}
			getAttentionPost();
		}
	}

	/**
	 * 滚动到顶部
	 */
	public void scrollToTop() {
		recyclerView.smoothScrollToPosition(0);
	}

	/**
	 * 使用Notify更改当前帖子的评论数
	 */
	public void updatePostCount(int delete, String id) {
		// delete == -1 lowers the comment count and any other value raises it. Only the first post
		// whose objectId equals id is changed, and just that row is redrawn; for example, a post
		// at index 3 with 5 comments and delete -1 ends with 4, and only item 3 is notified.
		if (postAdapter == null) {
			return;
		}
		List<Object> posts = postAdapter.getDataList();
		if (posts == null || posts.size() <= 0) {
			return;
		}
		for (int i = 0; i < posts.size(); i++) {
			Object object = posts.get(i);
			if (object instanceof PostModel) {
				PostModel post = (PostModel) object;
				if (id.equals(post.objectId)) {
					if (delete == -1) {
						post.commentCount--;
					} else {
						post.commentCount++;
					}
					postAdapter.notifyItemChanged(i);
					return;
				}
			}
		}
	}

	/** 帖子点击事件监听：实现{@link OnItemClickListener}接口 */
	@Override
	public void onItemClick(View view, int position, PostModel model) {
		Intent intent = new Intent(context, PostDetailActivity.class);
		intent.putExtra("post", model);
		context.startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// The flags are set before refreshData, so the first page replaces the list. Because
		// loadingToast is true, a pull while signed out also posts the sign-in event.
		hasMore = true;
		isRefreshing = true;
		page = 0;
		refreshLayout.setRefreshing(true);
		refreshData(true, true);
	}

	private final class PostAuthorClickListener extends BaseClickListener {

		@Override
		public void onViewClick(View view) {
			// 帖子点击事件
			if (view.getId() == R.id.user_icon || view.getId() == R.id.username || view.getId() == R.id.date) {
				Object object = view.getTag();
				Intent intent = new Intent();
				if (object instanceof ForumModel) {
					ForumModel model = (ForumModel) view.getTag();
					Activity context = (Activity) view.getContext();
					intent = new Intent(context, PostListActivity.class);
					intent.putExtra("forum", model);
					context.startActivity(intent);
				} else {
					intent.setClass(view.getContext(), UserMainPageActivity.class);
					intent.putExtra("user", (AVUser) object);
					view.getContext().startActivity(intent);
				}
			}
		}
	}
}
