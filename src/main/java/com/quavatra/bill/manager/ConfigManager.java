package com.quavatra.bill.manager;

import com.avos.avoscloud.AVUser;

/**
 * The user's login and sync state.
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
}
