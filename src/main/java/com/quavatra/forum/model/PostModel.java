/*
 * Holds one post read from the cloud "Post" class and lets it pass between Android components as a
 * Parcelable. fromAVObject copies the record's fields, turning the creation date into milliseconds
 * and the forumId/forumName pair into a ForumModel. writeToParcel and CREATOR write and read the
 * same seven fields in the same order, so the two must always be changed together. nameOf picks
 * the name to show for a user.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * A post of the cloud class "Post": title, content, author (pointer to the user), forumId,
 * forumName and commentCount.
 */
public class PostModel implements Parcelable {

    public static final String CLASS_NAME = "Post";

    public String objectId;
    public String title;
    public String content;
    public int commentCount;
    /** Creation time in ms. */
    public long createdAt;
    public AVUser author;
    public ForumModel forum;

    public PostModel() {
    }

    public static PostModel fromAVObject(AVObject object) {
        PostModel post = new PostModel();
        post.objectId = object.getObjectId();
        post.title = object.getString("title");
        post.content = object.getString("content");
        post.commentCount = object.getInt("commentCount");
        // A missing creation date is stored as 0 rather than failing on null.
        post.createdAt = object.getCreatedAt() == null ? 0 : object.getCreatedAt().getTime();
        post.author = object.getAVObject("author");
        // The forum is rebuilt from the post record's own forumId and forumName fields, not from a
        // separate record.
        post.forum = new ForumModel(object.getInt("forumId"), object.getString("forumName"));
        return post;
    }

    /** The name a user shows under: the nickname, else the user name. */
    public static String nameOf(AVUser user) {
        String nickname = user.getString("nickName");
        // TextUtils.isEmpty treats both null and "" as missing, so an empty nickname also falls
        // back to the user name.
        return TextUtils.isEmpty(nickname) ? user.getString("username") : nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeInt(commentCount);
        dest.writeLong(createdAt);
        // author goes in as a Parcelable and forum as a Serializable; createFromParcel reads them
        // back with the matching calls in this same order.
        dest.writeParcelable(author, flags);
        dest.writeSerializable(forum);
    }

    public static final Creator<PostModel> CREATOR = new Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel source) {
            PostModel post = new PostModel();
            post.objectId = source.readString();
            post.title = source.readString();
            post.content = source.readString();
            post.commentCount = source.readInt();
            post.createdAt = source.readLong();
            // Passing AVUser's class loader lets the parcel find the author's class when it
            // recreates it.
            post.author = source.readParcelable(AVUser.class.getClassLoader());
            post.forum = (ForumModel) source.readSerializable();
            return post;
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };
}
