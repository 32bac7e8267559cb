package com.quavatra.bill.manager;

import android.text.TextUtils;

import com.avos.avoscloud.AVUser;

/**
 * The user's login and sync state, and the name and avatar shown for the user.
 */
public class ConfigManager {

    private static ConfigManager instance;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /** Bills are synced to the cloud while a user is logged in. */
    public boolean isSyncEnabled() {
        return AVUser.getCurrentUser() != null;
    }

    /** The image loader's URI of the user's avatar; the given drawable when there is none. */
    public String getAvatar(AVUser user, int defaultDrawable) {
        String avatar = user == null ? null : user.getString("avatar");
        return TextUtils.isEmpty(avatar) ? "drawable://" + defaultDrawable : avatar;
    }

    /** The user's nickname; the given name when there is none. */
    public String getNickname(AVUser user, String defaultName) {
        String name = user == null ? null : user.getString("nickName");
        return TextUtils.isEmpty(name) ? defaultName : name;
    }
}
