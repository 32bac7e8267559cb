package com.quavatra.bill.module.bill.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * An account book. Bills without one belong to the default book "默认账本".
 */
@DatabaseTable(tableName = "AccountModel")
public class AccountModel extends BaseOrmModel {

    @DatabaseField
    public String name;

    /** 0 live, 1 deleted. */
    @DatabaseField
    public int delete;
}
