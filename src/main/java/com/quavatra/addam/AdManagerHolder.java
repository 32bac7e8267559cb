package com.quavatra.addam;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Holds Tou's (Pangle's) ad manager; the app initialises it once at start.
 */
public class AdManagerHolder {

    private static TTAdManager manager;

    /** The stand-in SDK takes no app id; the real one is set up with it here. */
    public static void init(Context context, String appId) {
        if (manager == null) {
            manager = new TTAdManager();
        }
    }

    public static TTAdManager get() {
        if (manager == null) {
            throw new IllegalStateException("AdManagerHolder.init was not called");
        }
        return manager;
    }
}
