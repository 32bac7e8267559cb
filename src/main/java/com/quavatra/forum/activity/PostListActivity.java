package com.quavatra.forum.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.module.discovery.RecommendView;
import com.quavatra.forum.R;
import com.quavatra.forum.model.ForumModel;

/**
 * The posts of a forum (extra "forum"), as its feed in the discovery tab shows them.
 */
public class PostListActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_list);
        ForumModel forum = (ForumModel) getIntent().getSerializableExtra("forum");
        initTitleBar(forum.name);
        ((FrameLayout) findViewById(R.id.layoutPosts)).addView(new RecommendView(this, forum.forumId));
    }
}
