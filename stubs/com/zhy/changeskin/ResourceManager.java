// Stand-in for AndroidChangeSkin's ResourceManager: resolves a resource name in the app's own
// resources, trying name + "_" + suffix first when a skin is applied, then the plain name.
// Not the real library.
package com.zhy.changeskin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class ResourceManager {

    private final Context context;
    private final String suffix;

    ResourceManager(Context context, String suffix) {
        this.context = context;
        this.suffix = suffix;
    }

    /** Null when there is no such drawable. */
    @SuppressWarnings("deprecation")
    public Drawable getDrawableByName(String name) {
        int id = find(name, "drawable");
        try {
            return id == 0 ? null : context.getResources().getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** 0 when there is no such colour (the callers test for 0 and fall back). */
    @SuppressWarnings("deprecation")
    public int getColor(String name) {
        int id = find(name, "color");
        try {
            return id == 0 ? 0 : context.getResources().getColor(id);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    /** Null when there is no such colour. */
    @SuppressWarnings("deprecation")
    public ColorStateList getColorStateList(String name) {
        int id = find(name, "color");
        try {
            return id == 0 ? null : context.getResources().getColorStateList(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private int find(String name, String type) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(suffix)) {
            int id = resources.getIdentifier(name + "_" + suffix, type, packageName);
            if (id != 0) {
                return id;
            }
        }
        return resources.getIdentifier(name, type, packageName);
    }
}
