package com.quavatra.bill.module.skin;

import com.avos.avoscloud.AVFile;

/**
 * A skin of the cloud class "SkinPackage". file null is the default skin.
 */
public class SkinPackageInfo {
    public String objectId;
    public String name;
    /** The skin's resource suffix (the package key the skin library takes). */
    public String key;
    /** 10 or 30; a type-30 package also takes its price. */
    public int type;
    public String price;
    /** Above 0: for VIP users only. */
    public int vipLevel;
    public int downloadCount;
    public AVFile file;
    /** Download progress, 0..100. */
    public int progress;
}
