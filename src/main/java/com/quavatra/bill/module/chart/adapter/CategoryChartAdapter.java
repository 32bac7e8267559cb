/*
 * Shows one list row per bill group, with the group's summed value, its share of the grand total,
 * its entry count and a tinted category icon. setGroups must run first: it stores the groups in
 * order and computes totalAmount, and getView divides each group's own sum by that total. Both
 * sums convert each float to its decimal string and add it as a BigDecimal, narrowing the result
 * back to float after every step.
 */
package com.quavatra.bill.module.chart.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.BillPagingAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.category.CategoryHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class CategoryChartAdapter extends BaseAdapter {
	/**
	 * Each inner list holds the BillModel entries of one group; getView reads its first entry for
	 * icon, category and type, so no group may be empty.
	 */
	private ArrayList<ArrayList> groups;
	public float totalAmount;

	public CategoryChartAdapter() {
		groups = new ArrayList<ArrayList>();
	}
	
	@Override
	public Object getItem(int position) {
		return getGroup(position) ;
	}

	/**
	 * Replaces the contents in the iteration order of the given entries, ignoring their keys. Null
	 * or empty input only clears the groups and returns.
	 */
	public void setGroups(List<Entry<String, ArrayList>> groups) {
		this.groups.clear();

        if (groups == null || groups.size() == 0) {
            return;
        }
		
		this.totalAmount = 0;
		for (Iterator<Entry<String, ArrayList>> iterator = groups.iterator(); iterator.hasNext();) {
		    Entry<String, ArrayList> entry = iterator.next();
            ArrayList list = entry.getValue();
			this.groups.add(list);

            for (int i = 0; i < list.size(); i++) {
                // Example: 0.1 then 0.2 become BigDecimal 0.1 and 0.2, giving 0.3, rather than a
                // sum of their binary float values.
                BigDecimal totalCount = new BigDecimal(String.valueOf(this.totalAmount));
                BigDecimal value = new BigDecimal(String.valueOf(((BillModel) list.get(i)).value));
                this.totalAmount = totalCount.add(value).floatValue();
            }
		}

	}

	@Override
	public int getCount() {
		return groups.size();
	}
	
	public ArrayList<BillModel> getGroup(int pos) {
		return groups.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return 0 ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chart_adapter, null);
		}

        TextView tv = (TextView) convertView.findViewById(R.id.chartvalue);
        ImageView iv_icon = (ImageView) convertView.findViewById(R.id.charticon);

		ArrayList<BillModel> list = getGroup(position);
        BillModel b = list.get(0);
        float total = 0;

        for (int i = 0; i < list.size(); i++) {
            BigDecimal totalCount = new BigDecimal(String.valueOf(total));
            BigDecimal value = new BigDecimal(String.valueOf(list.get(i).value));
            total = totalCount.add(value).floatValue();
        }
        // Percentage of the grand total, e.g. 25 of 200 gives 12.5; a grand total of 0 gives 0.
        float percent = totalAmount == 0 ? 0 : total * 100 / totalAmount;

        if (iv_icon != null) {
            // The tint follows the row position, so a group's colour changes if the groups are
            // reordered.
            iv_icon.setImageDrawable(BillPagingAdapter.tintDrawableByColorIndex(parent.getResources().getDrawable(CategoryHelper.getIconResId(b)).mutate(), position));
        }

        tv.setText(PrefUtils.formatFloat(total));
        // The first entry stands for the whole group: type 0 takes zhichu_color and every other
        // type takes shouru_color.
        if (b.type == 0) {
            tv.setTextColor(convertView.getResources().getColor(R.color.zhichu_color));
        } else {
            tv.setTextColor(convertView.getResources().getColor(R.color.shouru_color));
        }

        tv = (TextView) convertView.findViewById(R.id.charttype);
        tv.setText(CategoryHelper.getCategoryName(b) + "  " + list.size() + "笔" + "  " + formatAmount(percent) + "%");

        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
        // The cast truncates, so 12.5 percent sets progress 12.
        progress.setProgress((int) percent);

		return convertView;
	}

    /**
     * Formats with one decimal place, so 12.5 gives "12.5" and 33.333 gives "33.3"; exactly zero
     * returns the two-decimal "0.00" instead.
     */
    public static String formatAmount(float amount) {
        if (amount == 0.0f) {
            return "0.00";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#0.0");
            return decimalFormat.format(amount);
        }
    }
}
