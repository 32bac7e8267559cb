/*
 * Shows an asset's balance history, one row per AssetsValueRecord, with its time to the minute,
 * the balance after it and its description. onCreateViewHolder inflates item_assets_value and the
 * holder caches the three text views. onBindViewHolder just copies one record into them. A null
 * click listener is passed to the base class, and setItemClick is never called, so rows do not
 * react to taps.
 */
package com.quavatra.bill.module.bill.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AssetsValueRecord;

import java.util.List;

/**
 * The balance history of AssetsDetailActivity: date, balance and the bill's name if any.
 */
public class AssetsValueAdapter extends AssetsBaseAdapter<AssetsValueRecord, AssetsValueAdapter.ViewHolder> {

    public AssetsValueAdapter(Context context, List<AssetsValueRecord> list) {
        super(context, list, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_assets_value, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AssetsValueRecord record = list.get(position);
        holder.time.setText(DateUtils.format(record.time, "yyyy-MM-dd HH:mm"));
        holder.value.setText(PrefUtils.formatMoney(record.value));
        // des can be null for an entry that no bill made; TextView shows null as empty text.
        holder.des.setText(record.des);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView value;
        TextView des;

        ViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.tvTime);
            value = (TextView) itemView.findViewById(R.id.tvValue);
            des = (TextView) itemView.findViewById(R.id.tvDes);
        }
    }
}
