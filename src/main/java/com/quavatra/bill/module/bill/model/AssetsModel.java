package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * An asset (cash, card, wallet, debt, claim...). values is its JSON history
 * [{"v":value,"t":time,"des":note,"id":bill objectId}].
 */
@DatabaseTable(tableName = "AssetsModel")
public class AssetsModel extends BaseOrmModel {

    @DatabaseField
    public String name;

    @DatabaseField
    public double value;

    /** 0 现金, 1 借记卡, 2 信用卡, 3 电子钱包, 4 负债, 5 债权, 6 其他资产. */
    @DatabaseField
    public int type;

    @DatabaseField
    public String address;

    @DatabaseField
    public String extra;

    @DatabaseField
    public int picIndex;

    @DatabaseField
    public String cardNum;

    @DatabaseField
    public long time;

    @DatabaseField
    public String values;
}
