/*
 * Builds cloud queries on the "Post" class and hands their results back as PostModel lists through
 * a ListCallback. loadPosts narrows the query to one forumId and passes it to findPosts. findPosts
 * adds author inclusion, newest-first order and paging, runs the query in the background and
 * converts each record with PostModel.fromAVObject. It then calls back with either a list or an
 * exception.
 */
package com.quavatra.forum.api;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.forum.model.PostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads posts from the cloud.
 */
public class PostApi {

    public interface ListCallback<T> {
        void onResult(List<T> list, AVException e);
    }

    /** Posts of the forum, newest first: page (from 0) of pageSize. */
    public static void loadPosts(int page, int forumId, ListCallback<Object> callback, int pageSize) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.CLASS_NAME);
        query.whereEqualTo("forumId", forumId);
        findPosts(query, page, pageSize, callback);
    }

    /** The posts the query matches, newest first: page (from 0) of pageSize, as PostModels. */
    public static <T> void findPosts(AVQuery<AVObject> query, int page, int pageSize, final ListCallback<T> callback) {
        // Fetches each post's author record along with the post, so fromAVObject receives a
        // filled-in user and not just a pointer.
        query.include("author");
        query.orderByDescending("createdAt");
        query.limit(pageSize);
        // For example, page 2 with pageSize 20 skips 40 records and returns records 41 to 60.
        query.skip(page * pageSize);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            @SuppressWarnings("unchecked")
            public void done(List<AVObject> list, AVException e) {
                // posts stays null when the query fails. The callback therefore gets either a list
                // (possibly empty) with a null exception, or null with the exception.
                List<T> posts = null;
                if (e == null) {
                    posts = new ArrayList<T>();
                    for (AVObject object : list) {
                        // The cast to T is unchecked: every element is a PostModel, whatever T the
                        // caller chose.
                        posts.add((T) PostModel.fromAVObject(object));
                    }
                }
                callback.onResult(posts, e);
            }
        });
    }
}
