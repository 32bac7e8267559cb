/*
 * Fetches one page of SkinPackage rows filtered by skin type and category. It turns each row into
 * a SkinPackageInfo and passes the list to the callback, or passes null with the error.
 */
package com.quavatra.bill.module.skin;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.forum.api.PostApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the skins of the cloud class "SkinPackage".
 */
public class SkinApi {

    /** One page of the skins of this type (0 or 1) and category ("icon" or "nav"). */
    public static void fetchSkins(int skinType, String category, int limit, int page, final PostApi.ListCallback<SkinPackageInfo> callback) {
        new AVQuery<AVObject>("SkinPackage")
                .whereEqualTo("skinType", skinType)
                .whereEqualTo("category", category)
                .limit(limit)
                .skip(page * limit)
                .findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        // A null list is reported the same way as an error, so the callback's list
                        // may be null while its exception is also null.
                        if (e != null || list == null) {
                            callback.onResult(null, e);
                            return;
                        }
                        List<SkinPackageInfo> skins = new ArrayList<>();
                        for (AVObject object : list) {
                            // progress is not read from the row and keeps its default of 0.
                            SkinPackageInfo skin = new SkinPackageInfo();
                            skin.objectId = object.getObjectId();
                            skin.name = object.getString("name");
                            skin.key = object.getString("key");
                            skin.type = object.getInt("type");
                            skin.price = object.getString("price");
                            skin.vipLevel = object.getInt("vipLevel");
                            skin.downloadCount = object.getInt("downloadCount");
                            // A row without a file gives file null, which SkinPackageInfo treats
                            // as the default skin.
                            skin.file = object.getAVFile("file");
                            skins.add(skin);
                        }
                        callback.onResult(skins, null);
                    }
                });
    }
}
