/*
 * Shows one forum post with its comments and lets the signed-in user add a comment. onCreate fills
 * the post fields from the intent and starts loading comments. sendComment checks the text and the
 * login, then saves a Comment pointing at the post. It then raises the comment count on the server
 * and on screen, puts the new comment on top and broadcasts event 2002 with the post's id. Both
 * paths build the post reference with postPointer, so comments are linked and queried by the same
 * pointer.
 */
package com.quavatra.forum.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.forum.R;
import com.quavatra.forum.data.PostManager;
import com.quavatra.forum.model.PostModel;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * A post (extra "post") with its text, author and comments, newest first; a comment is added to
 * the cloud class "Comment" (post, author, content) and raises the post's commentCount.
 */
public class PostDetailActivity extends BaseSwipeBackActivity {

    public static final String COMMENT_CLASS = "Comment";

    private PostModel post;
    private TextView countText;
    private EditText commentEdit;
    private LinearLayout commentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        // The extra must be present; every later step reads post without a null check.
        post = getIntent().getParcelableExtra("post");
        initTitleBar("帖子详情");
        ((TextView) findViewById(R.id.tvPostTitle)).setText(post.title);
        ((TextView) findViewById(R.id.username)).setText(post.author == null ? "" : PostModel.nameOf(post.author));
        ((TextView) findViewById(R.id.tvPostContent)).setText(post.content);
        countText = (TextView) findViewById(R.id.tvCommentCount);
        countText.setText("评论 " + post.commentCount);
        commentEdit = (EditText) findViewById(R.id.etComment);
        commentLayout = (LinearLayout) findViewById(R.id.layoutComments);
        findViewById(R.id.btnSend).setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                sendComment();
            }
        });
        loadComments();
    }

    /**
     * A reference holding only the class and objectId. Nothing is fetched; it only serves to
     * match, link and update the post.
     */
    private AVObject postPointer() {
        return AVObject.createWithoutData(PostModel.CLASS_NAME, post.objectId);
    }

    private void loadComments() {
        AVQuery<AVObject> query = new AVQuery<AVObject>(COMMENT_CLASS);
        query.whereEqualTo("post", postPointer());
        // Brings each comment's author record along so nameOf can read the author's name without
        // another fetch.
        query.include("author");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    for (AVObject comment : list) {
                        // Adding each comment at the current end keeps the query's newest-first
                        // order from top to bottom.
                        addCommentView(comment, commentLayout.getChildCount());
                    }
                }
            }
        });
    }

    private void addCommentView(AVObject comment, int index) {
        TextView view = (TextView) getLayoutInflater().inflate(R.layout.textview_ad_text, commentLayout, false);
        AVUser author = comment.getAVObject("author");
        // A comment without an author shows only the colon and the text.
        view.setText((author == null ? "" : PostModel.nameOf(author)) + "：" + comment.getString("content"));
        commentLayout.addView(view, index);
    }

    private void sendComment() {
        final String content = commentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show("请输入评论内容");
            return;
        }
        // needLogin returns true when the user must sign in first, and this call stops. The
        // callback it is given runs sendComment again, re-reading the box.
        if (PostManager.needLogin(this, new EventCallback() {
            @Override
            public void onResult(String tag, int action, int param) {
                sendComment();
            }
        })) {
            return;
        }
        final AVObject comment = new AVObject(COMMENT_CLASS);
        comment.put("post", postPointer());
        comment.put("author", AVUser.getCurrentUser());
        comment.put("content", content);
        comment.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // On failure the text stays in the box, so the user can try again.
                if (e != null) {
                    ToastUtils.show("评论失败");
                    return;
                }
                AVObject counted = postPointer();
                // increment sends an add-one to the stored commentCount rather than writing the
                // locally known number.
                counted.increment("commentCount");
                counted.saveInBackground();
                post.commentCount++;
                countText.setText("评论 " + post.commentCount);
                commentEdit.setText("");
                // Index 0 puts the new comment above the older ones, matching the newest-first
                // list.
                addCommentView(comment, 0);
                // Announces the new comment to EventBus subscribers, with the post's objectId as
                // the tag.
                MessageEvent event = new MessageEvent(2002);
                event.tag = post.objectId;
                EventBus.getDefault().post(event);
            }
        });
    }
}
