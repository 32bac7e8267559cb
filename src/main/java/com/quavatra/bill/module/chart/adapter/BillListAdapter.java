package com.quavatra.bill.module.chart.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.BillModel;

import java.util.List;

/**
 * The day-grouped bill rows of DailyBillAdapter, each with a billImg view for the bill's pictures:
 * shown when the bill has any, tagged with the bill and reporting clicks to the listener.
 */
public class BillListAdapter extends DailyBillAdapter {

    private BaseClickListener listener;

    public BillListAdapter(Context context, List<BillModel> bills, BaseClickListener listener) {
        this.listener = listener;
        setBills(bills);
    }

    /** A null list leaves the adapter empty. */
    public void setData(List<BillModel> bills) {
        setBills(bills);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        BillModel bill = getBill(position);
        View image = row.findViewById(R.id.billImg);
        // Same test as the detail screen: a JSON array of at least one URL
        boolean hasImages = !TextUtils.isEmpty(bill.billImg) && bill.billImg.length() >= 5;
        image.setVisibility(hasImages ? View.VISIBLE : View.GONE);
        image.setTag(bill);
        image.setOnClickListener(listener);
        return row;
    }
}
