/*
 * Lists bills newest first, one row per bill, and puts a date header with that day's expense and
 * income totals above the first bill of each day. setBills sorts the list it is given in place,
 * and getView relies on that so bills of one day sit next to each other and only the first of them
 * gets a header. The day totals come from a database query on each header bind, not from the list,
 * so they cover every stored bill of that day. getView and showDayTotals share one Calendar,
 * AppContext.calendar, and each resets it.
 */
package com.quavatra.bill.module.chart.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.BillPagingAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.category.CategoryHelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DailyBillAdapter extends BaseAdapter {
    private List<BillModel> bills;
    /**
     * Shared with the rest of the app and changed on every bind, so read its fields right after
     * setTimeInMillis and never across calls.
     */
    private Calendar calendar = AppContext.calendar;

	@Override
	public Object getItem(int position) {
		return getBill(position) ;
	}

	public void setBills(List<BillModel> bills) {
		this.bills = bills;
        if (this.bills != null) {
            // Sets a process-wide system property that stays set after this call.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(this.bills, new Comparator() {
                // 按时间从新到旧排序
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByTime((BillModel) lhs, (BillModel) rhs);
                }

                // Later times sort first: lhs 200 and rhs 100 return -1, placing lhs ahead. Null
                // bills sort ahead of every non-null bill.
                public int compareByTime(BillModel lhs, BillModel rhs) {
                    if (lhs == null && rhs == null) {
                        return 0;
                    }
                    if (lhs == null) {
                        return -1;
                    }
                    if (rhs == null) {
                        return 1;
                    }
                    if (rhs.time > lhs.time) {
                        return 1;
                    }
                    if (lhs.time > rhs.time) {
                        return -1;
                    }
                    return 0;
                }

            });
        }
	}

	@Override
	public int getCount() {
		if (this.bills == null) {
			return 0 ;
		}
		
		return this.bills.size();
	}
	
	/**
	 * Returns null when there are no bills; otherwise pos must be a valid index.
	 */
	public BillModel getBill(int pos) {
		if (this.bills == null || this.bills.size() == 0) {
			return null ;
		}
		
		return this.bills.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_adapter, null);
		}
		
		BillModel entity = this.getBill(position) ;
		convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
        TextView tv = (TextView) convertView.findViewById(R.id.billday);
        TextView tv_week = (TextView) convertView.findViewById(R.id.billweek);
        long time = entity.time;
        calendar.setTimeInMillis(time);
        // Calendar.MONTH counts from 0, hence the +1, so the fifth of January reads 1月5日.
        tv.setText((calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
        tv_week.setText(BillPagingAdapter.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
		// Comparing with the previous row by day only groups bills correctly because setBills
		// sorted them by time.
		if (position > 0) {
            // 如果不是同一天，就显示日期和汇总信息
            if (BillPagingAdapter.isSameDay(getBill(position - 1).time, entity.time)) {
                convertView.findViewById(R.id.top).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
                showDayTotals((TextView) convertView.findViewById(R.id.billBanner), entity);
            }
		} else {
            // 第一个
            convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
            showDayTotals((TextView) convertView.findViewById(R.id.billBanner), entity);
		}

        tv = (TextView) convertView.findViewById(R.id.billvalue);

        ImageView iv_icon = (ImageView) convertView.findViewById(R.id.billicon);
        iv_icon.setImageDrawable(BillPagingAdapter.tintDrawableByColorIndex(parent.getResources().getDrawable(CategoryHelper.getIconResId(entity)).mutate(), position));

        // Type 0 gets a "-" prefix and every other type gets "+"; the value prints as the float's
        // default text, so 12.5 shows as -12.5.
        if (entity.type == 0) {
            // 支出
            tv.setText("-" + entity.value);
            tv.setTextColor(convertView.getResources().getColor(R.color.zhichu_color));
        } else {
            // 收入
            tv.setText("+" + entity.value);
            tv.setTextColor(convertView.getResources().getColor(R.color.shouru_color));
        }

        tv = (TextView) convertView.findViewById(R.id.billtype);
        tv.setText(CategoryHelper.getCategoryName(entity));

        tv = (TextView) convertView.findViewById(R.id.billextra);
        // Recycled rows keep their old text, so an empty extra has to clear the field explicitly.
        if (!TextUtils.isEmpty(entity.extra)) {
            tv.setText(entity.extra);
        } else {
            tv.setText("");
        }

		return convertView;
	}

    public void showDayTotals(TextView banner, BillModel entity) {
        try {
            calendar.setTimeInMillis(entity.time);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Truncates to midnight of the same day in the calendar's time zone; the year, month
            // and day were read out before this reset.
            calendar.set(year, month, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long start = calendar.getTimeInMillis();
            // The range ends one millisecond before the next midnight, covering 00:00:00.000
            // through 23:59:59.999 of that day.
            List<BillModel> billToday = DatabaseHelper.queryBuilder(BillModel.class).where().between("time", start, start + (1000 * 60 * 60 * 24) - 1).query();
            float outTotal = 0;
            float inTotal = 0;
            for (int s = 0; s < billToday.size(); s++) {
                BillModel b = billToday.get(s);
                BigDecimal value = new BigDecimal(String.valueOf(b.value));
                // Type 0 adds to the expense total and every other type to income, matching the
                // sign chosen in getView.
                if (b.type == 0) {
                    BigDecimal btotalCount = new BigDecimal(String.valueOf(outTotal));
                    outTotal = btotalCount.add(value).floatValue();
                } else {
                    BigDecimal btotalCount = new BigDecimal(String.valueOf(inTotal));
                    inTotal = btotalCount.add(value).floatValue();
                }
            }
            banner.setText("支出：" + PrefUtils.formatFloat(outTotal) + "    " + "收入：" + PrefUtils.formatFloat(inTotal));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
