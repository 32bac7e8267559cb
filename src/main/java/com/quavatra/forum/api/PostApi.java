package com.quavatra.forum.api;

import com.avos.avoscloud.AVException;

import java.util.List;

/**
 * The cloud lists' callback.
 */
public class PostApi {

    /** list is null when e is not. */
    public interface ListCallback<T> {
        void onResult(List<T> list, AVException e);
    }
}
