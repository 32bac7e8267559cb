package com.quavatra.forum.data;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.quavatra.forum.api.PostApi;
import com.quavatra.forum.model.PostModel;

/**
 * Posts of the users in PostManager.attentionList.
 */
public class PostLoader {

    /** Page (from 0) of limit posts of the followed users, newest first. */
    public static void queryPosts(int limit, int page, PostApi.ListCallback<PostModel> callback) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.CLASS_NAME);
        query.whereContainedIn("author", PostManager.attentionList);
        PostApi.findPosts(query, page, limit, callback);
    }
}
