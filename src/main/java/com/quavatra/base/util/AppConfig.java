package com.quavatra.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * App-wide values set once at start by {@link #init(Context)}. Paths end with "/".
 */
public class AppConfig {

    /** Page size of the forum lists. */
    public static final int PAGE_SIZE = 20;

    // The privacy policy and the user agreement: the pages bundled in assets (no remote host).
    public static String PRIVACY_URL = "file:////android_asset/privacy.htm";
    public static String PROTOCOL_URL = "file:////android_asset/protocol.htm";

    public static int screenWidth;
    public static int screenHeight;
    public static String packageName = "";
    public static String versionName = "";
    // Sales channel; never null (callers call contains on it).
    public static String channel = "";
    // <external storage>/quavatra/<pkg>/, or the files dir when there is no external storage.
    public static String rootPath = "";
    // In the files dir: written without the storage permission, shared through the FileProvider.
    public static String imagePath = "";
    public static String shareDir = "";
    public static String cacheDir = "";

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        packageName = context.getPackageName();
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            versionName = name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }

        rootPath = dirPath(new File(storageBase(context), "quavatra/" + packageName));

        File filesDir = context.getFilesDir();
        imagePath = dirPath(new File(filesDir, "image"));
        shareDir = dirPath(new File(filesDir, "share"));
        cacheDir = dirPath(context.getCacheDir());
    }

    /** External storage when there is one, else the app's files dir. */
    static File storageBase(Context context) {
        File ext = Environment.getExternalStorageDirectory();
        if (ext != null && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || ext.isDirectory())) {
            return ext;
        }
        return context.getFilesDir();
    }

    static String dirPath(File dir) {
        return dir.getAbsolutePath() + "/";
    }
}
