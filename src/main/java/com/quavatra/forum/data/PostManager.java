package com.quavatra.forum.data;

import android.app.Activity;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.forum.api.PostApi;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The users the current user follows: records of the cloud class "_Followee" with user (the
 * follower) and followee.
 */
public class PostManager {

    public static final String FOLLOWEE_CLASS = "_Followee";

    /** The current user's followees, as the last queryAttentions found them. */
    public static List<AVUser> attentionList = new ArrayList<AVUser>();

    public static void queryAttentions(final PostApi.ListCallback<AVUser> callback) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(FOLLOWEE_CLASS);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.include("followee");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    attentionList.clear();
                    for (AVObject object : list) {
                        attentionList.add((AVUser) object.getAVObject("followee"));
                    }
                }
                callback.onResult(attentionList, e);
            }
        });
    }

    /** The current user follows user. */
    public static void follow(AVUser user, SaveCallback callback) {
        AVObject followee = new AVObject(FOLLOWEE_CLASS);
        followee.put("user", AVUser.getCurrentUser());
        followee.put("followee", user);
        followee.saveInBackground(callback);
    }

    /**
     * Without a current user: asks for the login (event 1001, callback runs after it) and returns
     * true.
     */
    public static boolean needLogin(Activity activity, EventCallback callback) {
        if (AVUser.getCurrentUser() != null) {
            return false;
        }
        MessageEvent event = new MessageEvent(1001);
        event.activity = activity;
        event.callback = callback;
        EventBus.getDefault().post(event);
        return true;
    }
}
