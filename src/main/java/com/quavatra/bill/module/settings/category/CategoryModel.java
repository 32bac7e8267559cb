package com.quavatra.bill.module.settings.category;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * A bill category: a name and its 1-based icon number. Custom ones are stored with their type.
 */
@DatabaseTable(tableName = "CategoryModel")
public class CategoryModel extends BaseOrmModel {

    @DatabaseField
    public String name;

    @DatabaseField
    public int picIndex;

    /** 0 expense, 1 income. */
    @DatabaseField
    public int type;
}
