/*
 * Shows another user's page: the name in the title bar, that user's posts in a ForumAdapter list,
 * and a follow button. onCreate loads the posts and, when someone is signed in, checks the current
 * follow list. follow asks for login first and disables the button while saving. On success it
 * marks the button followed and posts event 2003. Tapping a post opens PostDetailActivity with it.
 */
package com.quavatra.forum.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.adapter.ForumAdapter;
import com.quavatra.forum.api.PostApi;
import com.quavatra.forum.data.PostManager;
import com.quavatra.forum.model.PostModel;
import com.yuyh.easyadapter.OnItemClickListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's page (extra "user"): the name, the user's posts and a button to follow the user;
 * following posts event 2003.
 */
public class UserMainPageActivity extends BaseSwipeBackActivity implements OnItemClickListener<PostModel> {

    private AVUser user;
    private TextView followText;
    private ForumAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_main_page);
        // The extra must be present; the title, the post query and the follow checks all read
        // user.
        user = getIntent().getParcelableExtra("user");
        initTitleBar(PostModel.nameOf(user));
        followText = (TextView) findViewById(R.id.tvFollow);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The avatar listener is null, so author and forum taps in these rows do nothing.
        adapter = new ForumAdapter(this, new ArrayList<Object>(), this, null);
        recyclerView.setAdapter(adapter);
        followText.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                follow();
            }
        });
        // Without a signed-in user no followees are checked, so the button keeps its default text.
        if (AVUser.getCurrentUser() != null) {
            showFollowState();
        }
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.CLASS_NAME);
        query.whereEqualTo("author", user);
        PostApi.findPosts(query, 0, 100, new PostApi.ListCallback<Object>() {
            @Override
            public void onResult(List<Object> list, AVException e) {
                // Only a successful load fills the list; on error it stays empty.
                if (e == null) {
                    adapter.addData(list);
                }
            }
        });
    }

    /** "已关注" when the user is among the current user's followees. */
    private void showFollowState() {
        PostManager.queryAttentions(new PostApi.ListCallback<AVUser>() {
            @Override
            public void onResult(List<AVUser> list, AVException e) {
                // Matches by objectId. A match switches the button to "已关注" and disables it; no
                // match leaves it as it is.
                for (AVUser followee : list) {
                    if (followee.getObjectId().equals(user.getObjectId())) {
                        followText.setText("已关注");
                        followText.setEnabled(false);
                    }
                }
            }
        });
    }

    private void follow() {
        if (PostManager.needLogin(this, new EventCallback() {
            @Override
            public void onResult(String tag, int action, int param) {
                // After login this only refreshes the follow state; the user taps again to follow.
                showFollowState();
            }
        })) {
            return;
        }
        // Disabled before the request, so a second tap cannot send a second follow.
        followText.setEnabled(false);
        PostManager.follow(user, new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Re-enabled only on failure, so the user can retry; a successful follow leaves it
                // disabled.
                followText.setEnabled(e != null);
                if (e == null) {
                    followText.setText("已关注");
                    EventBus.getDefault().post(new MessageEvent(2003));
                }
            }
        });
    }

    @Override
    public void onItemClick(View view, int position, PostModel item) {
        // The PostModel goes in as the "post" extra that PostDetailActivity reads.
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("post", item);
        startActivity(intent);
    }
}
