package com.quavatra.base.util;

import com.quavatra.base.BaseApplication;

import java.io.File;

/**
 * The app's folder on external storage, made once the storage permission is granted.
 */
public class StorageManager {

    private static StorageManager instance;

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    private StorageManager() {
    }

    /**
     * Makes &lt;external storage&gt;/rel/ and its "pic/" folder (files dir when no external storage)
     * and sets AppConfig.rootPath to it. Deletes nothing.
     */
    public void initRootPath(String rel) {
        File root = new File(AppConfig.storageBase(BaseApplication.app), rel);
        new File(root, "pic").mkdirs();
        if (!root.isDirectory()) {
            // Storage not writable: the app's files dir instead.
            root = new File(BaseApplication.app.getFilesDir(), rel);
            new File(root, "pic").mkdirs();
        }
        AppConfig.rootPath = AppConfig.dirPath(root);
    }
}
