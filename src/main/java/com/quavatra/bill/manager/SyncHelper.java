package com.quavatra.bill.manager;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;

/**
 * Whether this device holds bills the cloud has not got yet.
 */
public class SyncHelper {

    public static boolean hasUnsyncedData() {
        try {
            return DatabaseHelper.queryBuilder(BillModel.class).where().eq("hasUpLoaded", false).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
