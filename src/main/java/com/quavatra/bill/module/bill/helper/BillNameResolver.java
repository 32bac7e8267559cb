package com.quavatra.bill.module.bill.helper;

import com.quavatra.bill.module.bill.adapter.BillPagingAdapter;
import com.quavatra.bill.module.bill.model.BillModel;

/**
 * Names of bills that use a built-in category, by the rules of the bill rows.
 */
public class BillNameResolver {

    /** True when the bill has no custom name or icon, so its name comes from nameIndex. */
    public static boolean needResolveName(BillModel bill) {
        return BillPagingAdapter.usesDefaultIcon(bill);
    }

    public static String resolveName(int type, int nameIndex) {
        return BillPagingAdapter.getCategoryName(type, nameIndex);
    }
}
