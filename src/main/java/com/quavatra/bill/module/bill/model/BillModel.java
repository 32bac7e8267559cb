package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * One income or expense bill.
 */
@DatabaseTable(tableName = "BillModel")
public class BillModel extends BaseOrmModel {

    /** 0 expense, 1 income. */
    @DatabaseField
    public int type;

    @DatabaseField
    public String name;

    /** Index into the built-in category names. */
    @DatabaseField
    public int nameIndex;

    /** 1-based icon number; 0 means nameIndex + 1. */
    @DatabaseField
    public int picIndex;

    @DatabaseField
    public double value;

    @DatabaseField
    public String extra;

    @DatabaseField
    public long time;

    /** JSON array of image paths or URLs. */
    @DatabaseField
    public String billImg;

    @DatabaseField
    public String address;

    @DatabaseField(columnName = "assets", foreign = true, foreignAutoRefresh = true)
    public AssetsModel assets;

    @DatabaseField(columnName = "account", foreign = true, foreignAutoRefresh = true)
    public AccountModel account;

    @DatabaseField
    public boolean hasUpLoaded;

    /** True when orig is null or a stored field of this bill differs from it. */
    public boolean isUpdateBill(BillModel orig) {
        return orig == null || type != orig.type || nameIndex != orig.nameIndex || picIndex != orig.picIndex
                || value != orig.value || time != orig.time || !same(name, orig.name) || !same(extra, orig.extra)
                || !same(billImg, orig.billImg) || !same(address, orig.address)
                || idOf(assets) != idOf(orig.assets) || idOf(account) != idOf(orig.account);
    }

    /** True when orig is null, or the asset, value or type changed. */
    public boolean isUpdateAssets(BillModel orig) {
        return orig == null || idOf(assets) != idOf(orig.assets) || value != orig.value || type != orig.type;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int idOf(BaseOrmModel model) {
        return model == null ? -1 : model._id;
    }
}
