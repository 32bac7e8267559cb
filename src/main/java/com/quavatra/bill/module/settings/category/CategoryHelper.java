package com.quavatra.bill.module.settings.category;

import android.content.Context;

import com.quavatra.base.BaseApplication;
import com.quavatra.bill.module.bill.adapter.BillPagingAdapter;
import com.quavatra.bill.module.bill.model.BillModel;

/**
 * A bill's category icon and name, by the rules of the bill rows (BillPagingAdapter).
 */
public class CategoryHelper {

    /** "jz_n_click" for an expense, "sr_n_click" otherwise; n is nameIndex+1 or the custom picIndex. */
    public static int getIconResId(BillModel bill) {
        int n = BillPagingAdapter.usesDefaultIcon(bill) ? bill.nameIndex + 1 : bill.picIndex;
        Context context = BaseApplication.app;
        return context.getResources().getIdentifier((bill.type == 0 ? "jz_" : "sr_") + n + "_click",
                "drawable", context.getPackageName());
    }

    public static String getCategoryName(BillModel bill) {
        return BillPagingAdapter.usesDefaultIcon(bill)
                ? BillPagingAdapter.getCategoryName(bill.type, bill.nameIndex) : bill.name;
    }
}
