package com.quavatra.bill;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.module.bill.model.BillModel;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * What the cloud and the device hold before a run or a test: a signed-in user, the skins the
 * backend offers, invitations, a bill with a photo. The start command takes them as
 * demo:login,skins,invites,bill,storage.
 */
public class CloudData {

    static void prepare(String what) throws Exception {
        if (what.contains("login")) login();
        if (what.contains("skins")) {
            skin(0, "icon", "默认", null, 0);
            skin(0, "icon", "蓝色", "blue", 0);
            skin(0, "icon", "紫色", "purple", 1);
        }
        if (what.contains("invites")) {
            invite(AVUser.getCurrentUser().getObjectId(), "小红", 1);
            invite(AVUser.getCurrentUser().getObjectId(), "小明", 2);
        }
        if (what.contains("bill")) bill();
        if (what.contains("storage")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Signs in a new user with a QQ identity, as the settings tab's log-in does. */
    public static AVUser login() {
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth(UUID.randomUUID().toString(), "7776000", "qq",
                UUID.randomUUID().toString()), new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return AVUser.getCurrentUser();
    }

    /** A bill of today, 25 for 餐饮 (午饭), with a photo uploaded as the write screen does on save. */
    public static BillModel bill() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap image = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(0x4C, 0xAF, 0x50));
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        AVFile file = AVFile.withAbsoluteLocalPath("photo.jpg", photo.getAbsolutePath());
        file.saveInBackground(null);
        BillModel bill = new BillModel();
        bill.name = "餐饮";
        bill.picIndex = 1;
        bill.value = 25;
        bill.extra = "午饭";
        bill.time = System.currentTimeMillis();
        bill.billImg = new JSONArray().put(file.getUrl()).toString();
        DatabaseHelper.save(bill);
        return bill;
    }

    /** A "SkinPackage" record; key null is the default skin (no file). */
    public static AVObject skin(int skinType, String category, String name, String key, int vipLevel) throws Exception {
        AVObject skin = new AVObject("SkinPackage");
        skin.put("skinType", skinType);
        skin.put("category", category);
        skin.put("name", name);
        skin.put("type", 10);
        skin.put("vipLevel", vipLevel);
        if (key != null) {
            File data = File.createTempFile("skin-" + key, ".rar");
            FileOutputStream out = new FileOutputStream(data);
            out.write(("skin " + key).getBytes("UTF-8"));
            out.close();
            AVFile file = AVFile.withAbsoluteLocalPath(key + ".rar", data.getAbsolutePath());
            file.saveInBackground(null);
            skin.put("key", key);
            skin.put("file", file);
        }
        skin.saveInBackground();
        return skin;
    }

    /** An "Invite" record: nickName entered inviter's code; invalid 1 activated, 2 not yet. */
    public static void invite(String inviter, String nickName, int invalid) {
        AVObject invite = new AVObject("Invite");
        invite.put("inviter", inviter);
        invite.put("nickName", nickName);
        invite.put("invalid", invalid);
        invite.saveInBackground();
    }

    /** The backend sets the user's membership end (no client path does). */
    public static void setVipExpire(String userId, Date expire) {
        AVObject user = AVObject.createWithoutData("_User", userId);
        user.put("vipExpire", expire);
        user.saveInBackground();
    }

    /** A field of the user's record as stored in the cloud. */
    public static String userField(String userId, String key) throws AVException {
        return new AVQuery<AVObject>("_User").whereEqualTo("objectId", userId).find().get(0).getString(key);
    }
}
