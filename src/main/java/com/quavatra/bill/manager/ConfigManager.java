package com.quavatra.bill.manager;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.login.callback.CompleteListener;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.service.AssetSyncService;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's login and sync state, and the name and avatar shown for the user.
 * A logged-in user's bills are kept in the cloud class "BillModel", or "BillModel_<year>" for
 * users created from 2021 on (as BillDetailActivity reads it), with the user, the local _id as
 * "id", the value as text and delete (0 live, 2 deleted).
 */
public class ConfigManager {

    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final int PAGE_SIZE = 100;

    private static ConfigManager instance;
    private boolean uploading;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /** Bills are synced to the cloud while a user is logged in. */
    public boolean isSyncEnabled() {
        return AVUser.getCurrentUser() != null;
    }

    public boolean isLogin() {
        return AVUser.getCurrentUser() != null;
    }

    /** "qq" or "weixin": the platform of the last login. */
    public void setLoginType(String type) {
        PrefUtils.putString(KEY_LOGIN_TYPE, type);
    }

    public void logout() {
        AVUser.logOut();
        PrefUtils.putString(KEY_LOGIN_TYPE, "");
    }

    /**
     * Saves the user's profile (nickname and avatar, as put on the user) to the cloud, with the
     * platform and app of the login, e.g. "qq_bill" for suffix "_bill".
     */
    public void updateUserInfo(String suffix, SaveCallback callback) {
        AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            callback.done(new AVException(AVException.OTHER_CAUSE, "请先登录"));
            return;
        }
        user.put("loginType", PrefUtils.getString(KEY_LOGIN_TYPE) + suffix);
        user.saveInBackground(callback);
    }

    /** The image loader's URI of the user's avatar; the given drawable when there is none. */
    public String getAvatar(AVUser user, int defaultDrawable) {
        String avatar = user == null ? null : user.getString("avatar");
        return TextUtils.isEmpty(avatar) ? "drawable://" + defaultDrawable : avatar;
    }

    /** The user's nickname; the given name when there is none. */
    public String getNickname(AVUser user, String defaultName) {
        String name = user == null ? null : user.getString("nickName");
        return TextUtils.isEmpty(name) ? defaultName : name;
    }

    /** Pushes the local bills not uploaded yet to the cloud and marks them uploaded. */
    public void uploadData() {
        upload(null);
    }

    /**
     * Brings the user's cloud books and bills that this device lacks into the local database,
     * then uploads the local bills not uploaded yet. Bills of a deleted book stay in the cloud.
     */
    public void syncData(final CompleteListener listener) {
        final AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            listener.onComplete(-1);
            return;
        }
        pullBills(user, 0, listener);
    }

    private void pullBills(final AVUser user, final int page, final CompleteListener listener) {
        AVQuery<AVObject> query = new AVQuery<>(billTable(user));
        query.whereEqualTo("user", user);
        query.whereEqualTo("delete", 0);
        query.include("account");
        query.include("assets");
        query.orderByDescending("createdAt");
        query.limit(PAGE_SIZE);
        query.skip(page * PAGE_SIZE);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e != null) {
                    listener.onComplete(-1);
                    return;
                }
                for (AVObject object : list) {
                    AccountModel book = AccountManager.fromAVObject(object.getAVObject("account"));
                    if (book != null && book.delete == 1 || byObjectId(BillModel.class, object.getObjectId()) != null) {
                        continue;
                    }
                    DatabaseHelper.save(billOf(object, book));
                }
                if (list.size() == PAGE_SIZE) {
                    pullBills(user, page + 1, listener);
                } else {
                    upload(listener);
                }
            }
        });
    }

    private void upload(final CompleteListener listener) {
        AVUser user = AVUser.getCurrentUser();
        List<BillModel> bills = new ArrayList<>();
        try {
            bills = DatabaseHelper.queryBuilder(BillModel.class).where().eq("hasUpLoaded", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (user == null || uploading || bills.isEmpty()) {
            if (listener != null) {
                listener.onComplete(user == null ? -1 : 0);
            }
            return;
        }
        uploading = true;
        final int[] left = {bills.size()};
        for (final BillModel bill : bills) {
            final AVObject object = toAVObject(bill, user);
            object.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        bill.objectId = object.getObjectId();
                        bill.hasUpLoaded = true;
                        DatabaseHelper.update(bill, Collections.<String, Object>singletonMap("_id", bill._id));
                    }
                    if (--left[0] == 0) {
                        uploading = false;
                        if (BillMainActivity.instance != null) {
                            BillMainActivity.instance.refreshData();
                        }
                        if (listener != null) {
                            listener.onComplete(0);
                        }
                    }
                }
            });
        }
    }

    private static String billTable(AVUser user) {
        String table = BillModel.class.getSimpleName();
        if (user.getCreatedAt().getTime() > 1609430400000L) {
            table = table + "_" + DateUtils.format(user.getCreatedAt().getTime(), "yyyy");
        }
        return table;
    }

    private static AVObject toAVObject(BillModel bill, AVUser user) {
        String table = billTable(user);
        AVObject object = TextUtils.isEmpty(bill.objectId) ? new AVObject(table)
                : AVObject.createWithoutData(table, bill.objectId);
        object.put("user", user);
        object.put("id", bill._id);
        object.put("time", bill.time);
        object.put("type", bill.type);
        object.put("nameIndex", bill.nameIndex);
        object.put("picIndex", bill.picIndex);
        object.put("name", bill.name);
        object.put("value", BigDecimal.valueOf(bill.value).toPlainString());
        object.put("extra", bill.extra);
        object.put("billImg", bill.billImg);
        object.put("address", bill.address);
        object.put("hasUpLoaded", true);
        object.put("platform", "android");
        object.put("delete", 0);
        putPointer(object, "account", bill.account);
        putPointer(object, "assets", bill.assets);
        return object;
    }

    private static void putPointer(AVObject object, String key, BaseOrmModel model) {
        if (model != null && !TextUtils.isEmpty(model.objectId)) {
            object.put(key, AVObject.createWithoutData(model.getClass().getSimpleName(), model.objectId));
        } else {
            object.remove(key);
        }
    }

    private static BillModel billOf(AVObject object, AccountModel book) {
        BillModel bill = new BillModel();
        bill.objectId = object.getObjectId();
        bill.time = object.getLong("time");
        bill.type = object.getInt("type");
        bill.nameIndex = object.getInt("nameIndex");
        bill.picIndex = object.getInt("picIndex");
        bill.name = object.getString("name");
        bill.extra = object.getString("extra");
        bill.billImg = object.getString("billImg");
        bill.address = object.getString("address");
        try {
            bill.value = new BigDecimal(object.getString("value")).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bill.hasUpLoaded = true;
        bill.account = local(AccountModel.class, book);
        bill.assets = local(AssetsModel.class, AssetSyncService.fromAVObject(object.getAVObject("assets")));
        return bill;
    }

    /** The local row of a cloud book or asset, saved first when there is none; null in, null out. */
    private static <T extends BaseOrmModel> T local(Class<T> clazz, T model) {
        if (model == null) {
            return null;
        }
        T row = byObjectId(clazz, model.objectId);
        if (row == null) {
            DatabaseHelper.save(model);
            row = model;
        }
        return row;
    }

    private static <T> T byObjectId(Class<T> clazz, String objectId) {
        List<T> rows = DatabaseHelper.query(Collections.<String, Object>singletonMap("objectId", objectId), clazz);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }
}
