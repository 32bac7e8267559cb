// Stand-in for AndroidChangeSkin's SkinManager: skins are resource-name suffixes inside the app's
// own resources ("" is the default skin); the applied suffix is kept in SharedPreferences.
// Not the real library.
package com.zhy.changeskin;

import android.content.Context;
import android.content.SharedPreferences;

public class SkinManager {

    private static final String PREFS = "changeskin_stand_in";
    private static final String KEY_SUFFIX = "suffix";

    private static SkinManager instance;

    private Context context;
    private String suffix = "";
    private ResourceManager resourceManager;

    private SkinManager() {
    }

    public static synchronized SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
        }
        return instance;
    }

    /** Call once (in the Application) before getResourceManager; reads the applied suffix back. */
    public void init(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        setSuffix(prefs().getString(KEY_SUFFIX, ""));
    }

    public ResourceManager getResourceManager() {
        if (resourceManager == null) {
            throw new IllegalStateException("SkinManager.init(Context) has not been called");
        }
        return resourceManager;
    }

    /** Applies a skin: names are then looked up as name + "_" + suffix first. */
    public void changeSkin(String suffix) {
        prefs().edit().putString(KEY_SUFFIX, suffix == null ? "" : suffix).commit();
        setSuffix(suffix);
    }

    /** Back to the default skin (no suffix). */
    public void removeAnySkin() {
        changeSkin("");
    }

    /** The applied skin's suffix, "" for the default skin. */
    public String getSuffix() {
        return suffix;
    }

    private void setSuffix(String suffix) {
        this.suffix = suffix == null ? "" : suffix;
        resourceManager = new ResourceManager(context, this.suffix);
    }

    private SharedPreferences prefs() {
        if (context == null) {
            throw new IllegalStateException("SkinManager.init(Context) has not been called");
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
