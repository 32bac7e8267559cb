package com.quavatra.bill.module.bill.helper;

import android.text.TextUtils;

import com.quavatra.bill.module.bill.activity.WriteBillActivity;
import com.quavatra.bill.module.bill.model.BillModel;

/**
 * Names of bills that use a built-in category.
 */
public class BillNameResolver {

    /** True when the bill has no custom name or icon, so its name comes from nameIndex. */
    public static boolean needResolveName(BillModel bill) {
        return TextUtils.isEmpty(bill.name) || bill.picIndex == 0;
    }

    public static String resolveName(int type, int nameIndex) {
        return type == 0 ? WriteBillActivity.expenseCategoryNames[nameIndex]
                : WriteBillActivity.incomeCategoryNames[nameIndex];
    }
}
