package com.quavatra.forum.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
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
        ((TextView) findViewById(R.id.tvTitle)).setText(forum.name);
        ((FrameLayout) findViewById(R.id.layoutPosts)).addView(new RecommendView(this, forum.forumId));
        findViewById(R.id.imgBack).setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                finish();
            }
        });
    }
}
