/*
 * Lists account books and bills together for a ListView. Each row is bound directly from the model
 * at its position. An AccountModel fills only the name, and any other model is cast to BillModel.
 * Its category, note, signed and coloured amount and day are then shown.
 */
package com.quavatra.bill.module.bill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the recycle bin: a deleted account book (its name) or a deleted bill (category, note,
 * amount and date). It shows the caller's list itself, so the caller's changes show on notify.
 */
public class BillAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so getCount returns 0 before setData is first called.
     */
    private List<BaseOrmModel> models = new ArrayList<>();

    public BillAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list without copying it, so after changing it the caller must call
     * notifyDataSetChanged.
     */
    public void setData(List<BaseOrmModel> models) {
        this.models = models;
    }

    public Object getModel(int position) {
        return models.get(position);
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bill_recycle, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tvName);
        TextView value = (TextView) convertView.findViewById(R.id.tvValue);
        TextView date = (TextView) convertView.findViewById(R.id.tvDate);
        BaseOrmModel model = models.get(position);
        if (model instanceof AccountModel) {
            name.setText("账本：" + ((AccountModel) model).name);
            // Cleared explicitly because a recycled convertView may still hold a bill row's amount
            // and date.
            value.setText("");
            date.setText("");
        } else {
            BillModel bill = (BillModel) model;
            // Bills that still use a built-in icon take their category name from type and
            // nameIndex, and any other bill shows its own name.
            String category = BillPagingAdapter.usesDefaultIcon(bill)
                    ? BillPagingAdapter.getCategoryName(bill.type, bill.nameIndex) : bill.name;
            // Category "Food" with note "lunch" shows "Food  lunch", with two spaces. A null or
            // empty note shows the category alone.
            name.setText(bill.extra == null || bill.extra.isEmpty() ? category : category + "  " + bill.extra);
            // Type 0 (expense) gets "-" and any other type gets "+", with the matching expense or
            // income colour on the next line.
            value.setText((bill.type == 0 ? "-" : "+") + PrefUtils.formatDouble(bill.value));
            value.setTextColor(context.getResources().getColor(bill.type == 0 ? R.color.zhichu_color : R.color.shouru_color));
            date.setText(DateUtils.format(bill.time, "yyyy-MM-dd"));
        }
        return convertView;
    }
}
