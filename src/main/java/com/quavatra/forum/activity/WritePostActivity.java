/*
 * Lets the user write a forum post. send trims the title and text and requires both. It saves a
 * new post record with the current user as author, forum 2 named "最新" and a zero comment count. On
 * success it posts event 2001 on EventBus and closes the screen; on failure it shows a toast and
 * stays open with the input kept.
 */
package com.quavatra.forum.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.forum.R;
import com.quavatra.forum.model.PostModel;

import org.greenrobot.eventbus.EventBus;

/**
 * Writes a post (title and text) of the current user into the forum "最新"; then posts event
 * 2001 and closes.
 */
public class WritePostActivity extends BaseSwipeBackActivity {

    /**
     * Forum id stored with each new post; it pairs with the forum name written in send.
     */
    public static final int FORUM_ID = 2;

    private EditText titleEdit, contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_post);
        initTitleBar("发帖");
        titleEdit = (EditText) findViewById(R.id.etTitle);
        contentEdit = (EditText) findViewById(R.id.etContent);
        findViewById(R.id.btnSend).setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String title = titleEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        // Fields holding only whitespace count as empty after trim.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            ToastUtils.show("请填写标题和内容");
            return;
        }
        AVObject post = new AVObject(PostModel.CLASS_NAME);
        post.put("title", title);
        post.put("content", content);
        post.put("author", AVUser.getCurrentUser());
        post.put("forumId", FORUM_ID);
        post.put("forumName", "最新");
        // Starts at 0 so the comment screen's increment and local count have a base.
        post.put("commentCount", 0);
        post.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    ToastUtils.show("发布失败");
                    return;
                }
                // Posted before finish, so subscribers hear of the new post as this screen closes.
                EventBus.getDefault().post(new MessageEvent(2001));
                finish();
            }
        });
    }
}
