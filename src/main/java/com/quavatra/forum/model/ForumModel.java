package com.quavatra.forum.model;

import java.io.Serializable;

/**
 * A forum (a feed of posts): 1 推荐, 2 最新.
 */
public class ForumModel implements Serializable {

    public int forumId;
    public String name;

    public ForumModel(int forumId, String name) {
        this.forumId = forumId;
        this.name = name;
    }
}
