package com.quavatra.bill.module.skin;

import android.text.TextUtils;

import com.zhy.changeskin.SkinManager;

import java.util.Locale;

/**
 * Where skins are kept, and applying one.
 */
public class SkinStore {

    /** The downloaded skin packages; set at start (AppContext), ends with "/". */
    public static String skinDir = "";

    /** Applies the skin downloaded at path, whose resources carry the suffix key; "" path = default skin. */
    public static void applyPackage(String path, String key) {
        if (TextUtils.isEmpty(path)) {
            SkinManager.getInstance().removeAnySkin();
        } else {
            SkinManager.getInstance().changeSkin(key);
        }
    }

    /** The same for a type-30 package; its price changes nothing in how it is applied. */
    public static void applyPackage(String path, String key, String price) {
        applyPackage(path, key);
    }

    /** 512B, 20.5KB, 1.2MB. */
    public static String formatSize(int bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", bytes / 1024f / 1024f);
    }
}
