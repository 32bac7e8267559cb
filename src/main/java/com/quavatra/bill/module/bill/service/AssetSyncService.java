package com.quavatra.bill.module.bill.service;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.model.BillModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps assets and their cloud copies in step with the bills written against them.
 */
public class AssetSyncService {

    /**
     * Books the bill into its asset: the balance entry the bill made before is taken back, and while
     * the bill still exists its amount is booked again as a new entry of the asset's "values"
     * history, keyed by the bill. Then the asset is saved to the cloud and its objectId set.
     * Runs after the caller's own step, so a bill deleted right after this call counts as deleted.
     */
    public static void syncAssets(final BillModel bill, final SaveCallback callback) {
        BaseApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                bookBill(bill, callback);
            }
        }, 0);
    }

    private static void bookBill(BillModel bill, SaveCallback callback) {
        AssetsModel assets = bill.assets;
        String key = bill.objectId != null ? bill.objectId : "local_" + bill._id;
        try {
            JSONArray history = assets.values == null ? new JSONArray() : new JSONArray(assets.values);
            JSONArray kept = new JSONArray();
            double before = 0;
            for (int i = 0; i < history.length(); i++) {
                JSONObject entry = history.getJSONObject(i);
                if (key.equals(entry.optString("id"))) {
                    assets.value -= entry.getDouble("v") - before;
                } else {
                    kept.put(entry);
                }
                before = entry.getDouble("v");
            }
            if (DatabaseHelper.queryBuilder(BillModel.class).where().eq("_id", bill._id).countOf() > 0) {
                assets.value += bill.type == 0 ? -bill.value : bill.value;
                kept.put(new JSONObject().put("v", assets.value).put("t", bill.time)
                        .put("des", bill.name).put("id", key));
            }
            assets.values = kept.toString();
        } catch (JSONException | SQLException e) {
            callback.done(new AVException(AVException.OTHER_CAUSE, e.getMessage()));
            return;
        }
        saveAssets(assets, callback);
    }

    /** Creates or updates the asset's cloud copy; its objectId is set before the callback. */
    public static void saveAssets(final AssetsModel assets, final SaveCallback callback) {
        final AVObject object = assets.objectId == null ? new AVObject(AssetsModel.class.getSimpleName())
                : AVObject.createWithoutData(AssetsModel.class.getSimpleName(), assets.objectId);
        object.put("name", assets.name);
        object.put("type", assets.type);
        object.put("value", assets.value);
        object.put("cardNum", assets.cardNum);
        object.put("extra", assets.extra);
        object.put("picIndex", assets.picIndex);
        object.put("time", assets.time);
        object.put("values", assets.values);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    assets.objectId = object.getObjectId();
                }
                callback.done(e);
            }
        });
    }

    /** Marks the asset's cloud copy deleted (delete = 1, as deleted accounts are). */
    public static void deleteAssets(AssetsModel assets, SaveCallback callback) {
        AVObject object = AVObject.createWithoutData(AssetsModel.class.getSimpleName(), assets.objectId);
        object.put("delete", 1);
        object.saveInBackground(callback);
    }

    /** syncAssets for each bill in turn; the callback gets the last bill's error, or null. */
    public static void syncBills(List<BillModel> bills, SaveCallback callback) {
        syncNext(new ArrayList<>(bills), null, callback);
    }

    private static void syncNext(final List<BillModel> bills, AVException error, final SaveCallback callback) {
        if (bills.isEmpty()) {
            callback.done(error);
            return;
        }
        syncAssets(bills.remove(0), new SaveCallback() {
            @Override
            public void done(AVException e) {
                syncNext(bills, e, callback);
            }
        });
    }

    /** The asset a cloud row points to: its local row when there is one, else one made from the row; null in, null out. */
    public static AssetsModel fromAVObject(AVObject object) {
        if (object == null) {
            return null;
        }
        List<AssetsModel> rows = DatabaseHelper.query(
                Collections.<String, Object>singletonMap("objectId", object.getObjectId()), AssetsModel.class);
        if (rows != null && !rows.isEmpty()) {
            return rows.get(0);
        }
        AssetsModel assets = new AssetsModel();
        assets.objectId = object.getObjectId();
        assets.name = object.getString("name");
        assets.type = object.getInt("type");
        assets.value = object.getDouble("value");
        assets.cardNum = object.getString("cardNum");
        assets.extra = object.getString("extra");
        assets.picIndex = object.getInt("picIndex");
        assets.time = object.getLong("time");
        assets.values = object.getString("values");
        return assets;
    }
}
