/*
 * Lists the months of a year summary, one row per MonthSummary, with the month number and its
 * income, expense and balance. setData keeps the caller's list and getCount treats a missing list
 * as empty. getView reuses a single Calendar to turn each month's start time into its month
 * number.
 */
package com.quavatra.bill.module.bill.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.MonthSummary;

import java.util.Calendar;
import java.util.List;

/**
 * Rows of the year summary: a month with its income, expense and balance. Keeps the caller's list.
 */
public class YearListAdapter extends BaseAdapter {

    private List<MonthSummary> records;
    /**
     * Shared by every getView call; each call sets its time before reading the month.
     */
    private Calendar calendar = Calendar.getInstance();

    public void setData(List<MonthSummary> records) {
        this.records = records;
    }

    @Override
    public int getCount() {
        // Null until setData is called, which gives zero rows instead of an exception.
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bill_year, parent, false);
        }
        MonthSummary summary = records.get(position);
        // Calendar.MONTH counts from 0, so a startTime in January gives 0 and the row shows "1月".
        calendar.setTimeInMillis(summary.startTime);
        ((TextView) convertView.findViewById(R.id.tvRowMonth)).setText((calendar.get(Calendar.MONTH) + 1) + "月");
        ((TextView) convertView.findViewById(R.id.tvRowIncome)).setText("收入 " + PrefUtils.formatMoney(summary.income));
        ((TextView) convertView.findViewById(R.id.tvRowExpend)).setText("支出 " + PrefUtils.formatMoney(summary.expend));
        ((TextView) convertView.findViewById(R.id.tvRowBalance)).setText("余额 " + PrefUtils.formatMoney(summary.balance));
        return convertView;
    }
}
