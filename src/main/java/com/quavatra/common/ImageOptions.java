package com.quavatra.common;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * The image loader's display options for avatars and pictures.
 */
public class ImageOptions {

    private static DisplayImageOptions defaultOptions;

    /** Kept in memory and on disk. */
    public static synchronized DisplayImageOptions getDefaultOptions() {
        if (defaultOptions == null) {
            defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return defaultOptions;
    }
}
