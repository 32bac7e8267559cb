package com.quavatra.bill;

import com.bumptech.glide.request.target.ViewTarget;
import com.quavatra.addam.AdIds;
import com.quavatra.addam.AdManagerHolder;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.util.AppConfig;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.settings.account.AccountSettings;
import com.quavatra.bill.module.skin.SkinStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zhy.changeskin.SkinManager;

import java.util.Calendar;

/**
 * The bill book's Application: sets up the app's statics and libraries once.
 */
public class AppContext extends BaseApplication {

    public static int currentYear;
    public static Calendar calendar = Calendar.getInstance();
    private static boolean glideTagSet;

    @Override
    public void onCreate() {
        super.onCreate();
        calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        AppConfig.init(this);
        DatabaseHelper.init(this);
        AccountManager.init();
        AccountSettings.getInstance().load();
        SkinManager.getInstance().init(this);
        SkinStore.skinDir = getFilesDir().getAbsolutePath() + "/skin/";
        if (!glideTagSet) { // Glide takes it once a process; the host may create the app again
            ViewTarget.setTagId(R.id.glide_tag); // image views keep their own tags (e.g. the detail's index)
            glideTagSet = true;
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AdManagerHolder.init(this, AdIds.appId);
    }
}
