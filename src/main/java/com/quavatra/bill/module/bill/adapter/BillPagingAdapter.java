/*
 * Loads the current account's bills within a time window into a ListView, ten at a time with the
 * newest first. setTimeRange sets startTime and endTime from the account settings' cycle, reload
 * or refresh fetches the first page of that window, and loadMore appends the next page at an
 * offset equal to the rows already held until the window's count is reached. getView renders rows
 * the way BillListAdapter does, with a day header and that day's totals only where the day
 * changes, and takes its amount colours from resources. The constructor calls reload while both
 * bounds are still 0, so a real window loads only after setTimeRange followed by refresh.
 */
package com.quavatra.bill.module.bill.adapter;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.manager.ConfigManager;
import com.quavatra.bill.module.bill.activity.WriteBillActivity;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.account.AccountSettings;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillPagingAdapter extends BaseAdapter {

    /**
     * Loaded page rows in descending time order. reload replaces the list and loadMore appends to
     * it; it stays null if the first query fails.
     */
    private List<BillModel> bills;
    /**
     * Used by getView and showDayTotals for splitting dates; setTimeRange works on
     * AppContext.calendar instead.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Inclusive bounds of the queried window in epoch ms. Both are 0 until setTimeRange runs, and
     * changing them does not reload by itself.
     */
    private long startTime, endTime;

    @Override
    public Object getItem(int position) {
        return this.getBill(position);
    }

    /**
     * Loads at once with both bounds at 0, so this first query matches only bills stamped at time
     * 0.
     */
    public BillPagingAdapter() {
        this.reload();
    }

    public void reload() {
        try {
            // Filters by the time window and the account (or a null account column when there is
            // no current account), sorts by time descending and takes the first 10 rows. On
            // failure bills keeps its previous value.
            QueryBuilder<BillModel, Integer> query = DatabaseHelper.queryBuilder(BillModel.class);
            Where<BillModel, Integer> where = query.where().between("time", startTime, endTime);
            AccountModel accountModel = AccountManager.getCurrentAccount();
            if (accountModel == null)
                where.and().isNull("account");
            else where.and().eq("account", accountModel);
            bills = query.orderBy("time", false).limit(10L).query();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        if (bills == null) return 0;
        return bills.size();
    }

    /**
     * With a loaded list, a valid pos returns its row. On an empty list, pos 0 takes the first
     * branch because 0 >= 0.
     */
    public BillModel getBill(int pos) {
        // 超出已加载范围时返回空账单
        if (pos >= bills.size()) {
            return new BillModel();
        }
        if (bills == null || bills.size() == 0) {
            return null;
        }
        return bills.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its earlier state, so every view below has its text and visibility
        // set on each binding.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.bill_adapter, null);
        }
        RelativeLayout top = (RelativeLayout) convertView.findViewById(R.id.top);
        TextView billday = (TextView) convertView.findViewById(R.id.billday);
        TextView billweek = (TextView) convertView.findViewById(R.id.billweek);
        TextView billBanner = (TextView) convertView.findViewById(R.id.billBanner);
        TextView billvalue = (TextView) convertView.findViewById(R.id.billvalue);
        ImageView icon = (ImageView) convertView
                .findViewById(R.id.billicon);
        TextView billtype = (TextView) convertView
                .findViewById(R.id.billtype);
        TextView billextra = (TextView) convertView
                .findViewById(R.id.billextra);
        TextView tvUnsyconized = (TextView) convertView.findViewById(R.id.tvUnsyconized);
        BillModel bill = getBill(position);

        // Show the header by default, since a recycled row may still carry GONE from an earlier
        // binding.
        if (top != null)
            top.setVisibility(View.VISIBLE);

        calendar.setTimeInMillis(bill.time);
        StringBuffer dateBuf = new StringBuffer();
        // The year prefix appears only for bills outside AppContext.currentYear. Calendar.MONTH
        // counts from 0, hence the +1.
        if (calendar.get(Calendar.YEAR) != AppContext.currentYear) {
            dateBuf.append(calendar.get(Calendar.YEAR) + "年");
        }
        dateBuf.append(calendar.get(Calendar.MONTH) + 1 + "月"
                + calendar.get(Calendar.DAY_OF_MONTH) + "日");
        billday.setText(dateBuf.toString());
        billweek.setText(getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));

        // The first row always shows the header and day totals. A later row shows them only when
        // its day differs from the row above, which with the descending order gives one header per
        // day.
        if (position > 0) {
            BillModel previousBill = getBill(position - 1);
            if (isSameDay(previousBill.time, bill.time)) {
                convertView.findViewById(R.id.top).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
                showDayTotals(billBanner, bill);
            }
        } else {
            convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
            showDayTotals(billBanner, bill);
        }

        // A type of 0 is an expense and uses jz_ icons; any other type uses sr_ icons.
        // Default-icon bills use nameIndex + 1 and custom ones use picIndex, so nameIndex 0
        // resolves to jz_1_click. The amount colour comes from R.color resources.
        if (bill.type == 0) {
            int iconResId = usesDefaultIcon(bill)
                    ? parent.getContext().getResources().getIdentifier("jz_"
                    + (bill.nameIndex + 1) + "_click", "drawable", parent.getContext().getPackageName())
                    : parent.getContext().getResources().getIdentifier("jz_"
                    + bill.picIndex + "_click", "drawable", parent.getContext().getPackageName());
            icon.setImageDrawable(
                    tintDrawableByColorIndex(
                            parent.getResources().getDrawable(iconResId).mutate(),
                            position
                    )
            );
            billvalue.setText("-" + bill.value);
            billvalue.setTextColor(convertView.getResources().getColor(R.color.zhichu_color));
        } else {
            int iconResId = usesDefaultIcon(bill)
                    ? parent.getContext().getResources().getIdentifier("sr_"
                    + (bill.nameIndex + 1) + "_click", "drawable", parent.getContext().getPackageName())
                    : parent.getContext().getResources().getIdentifier("sr_"
                    + bill.picIndex + "_click", "drawable", parent.getContext().getPackageName());
            icon.setImageDrawable(
                    tintDrawableByColorIndex(
                            parent.getResources().getDrawable(iconResId).mutate(),
                            position
                    )
            );
            billvalue.setText("+" + bill.value);
            billvalue.setTextColor(convertView.getResources().getColor(R.color.shouru_color));
        }
        // A custom name is shown alone here, without the source-account suffix that
        // BillListAdapter adds.
        if (usesDefaultIcon(bill)) {
            billtype.setText(getCategoryName(bill.type, bill.nameIndex));
        } else {
            billtype.setText(bill.name);
        }
        if (!TextUtils.isEmpty(bill.extra)) {
            billextra.setText(bill.extra);
            billextra.setVisibility(View.VISIBLE);
        } else {
            billextra.setText("");
            billextra.setVisibility(View.GONE);
        }
        // The marker appears only when the bill is not uploaded, sync is enabled in ConfigManager
        // and AppConfig.packageName equals com.quavatra.bill.
        if (!bill.hasUpLoaded
                && ConfigManager.getInstance().isSyncEnabled()
                && AppConfig.packageName.equals("com.quavatra.bill")) {
            tvUnsyconized.setVisibility(View.VISIBLE);
        } else {
            tvUnsyconized.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * True when the name is empty or picIndex is 0, which switches the icon and label to
     * nameIndex.
     */
    public static boolean usesDefaultIcon(BillModel bill) {
        return TextUtils.isEmpty(bill.name) || (bill.picIndex == 0);
    }

    /**
     * Indexes WriteBillActivity's static category arrays, so an out-of-range nameIndex throws.
     */
    public static String getCategoryName(int type, int nameIndex) {
        if (type == 0) {
            return WriteBillActivity.expenseCategoryNames[nameIndex];
        } else {
            return WriteBillActivity.incomeCategoryNames[nameIndex];
        }
    }

    /**
     * Two times share a day when their yyyyMMdd strings match in the default time zone.
     */
    public static boolean isSameDay(long time1, long time2) {
        Date date1 = new Date(time1);
        Date date2 = new Date(time2);
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        String str1 = sf.format(date1);
        String str2 = sf.format(date2);
        return str1.equals(str2);
    }

    // 统计账单所在当天的支出与收入
    public void showDayTotals(TextView billBanner, BillModel bill) {
        // Totals the current account's bills from local midnight of the bill's day through the
        // last millisecond of that day, with expense (type 0) and income kept apart. Each sum is
        // added as a BigDecimal on the floats' string forms. An exception only prints a stack
        // trace and leaves the banner text unchanged.
        try {
            calendar.setTimeInMillis(bill.time);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(year, month, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startTime = calendar.getTimeInMillis();

            QueryBuilder<BillModel, Integer> dayQueryBuilder = DatabaseHelper.queryBuilder(BillModel.class);
            AccountModel accountModel = AccountManager.getCurrentAccount();
            Where<BillModel, Integer> dayWhere;
            if (accountModel == null)
                dayWhere = dayQueryBuilder.where().isNull("account");
            else dayWhere = dayQueryBuilder.where().eq("account", accountModel);
            // 24 × 60 × 60 × 1000 − 1 = 86,399,999, the offset of the day's final millisecond
            // under inclusive BETWEEN.
            List<BillModel> dayBills = dayWhere.and().between("time", startTime, startTime + 24L * 60L * 60L * 1000L - 1)
                    .query();
            float zhichu = 0;
            float shouru = 0;
            for (int i = 0; i < dayBills.size(); i++) {
                BillModel b = dayBills.get(i);
                BigDecimal value = new BigDecimal(String.valueOf(b.value));
                if (b.type == 0) {
                    zhichu = new BigDecimal(String.valueOf(zhichu)).add(value).floatValue();
                } else {
                    shouru = new BigDecimal(String.valueOf(shouru)).add(value).floatValue();
                }
            }
            billBanner.setText("支出：" + PrefUtils.formatFloat(zhichu) + "    收入：" + PrefUtils.formatFloat(shouru));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-runs reload, dropping appended pages and going back to the first 10 rows; it does not
     * call notifyDataSetChanged itself.
     */
    public void refresh() {
        reload();
    }

    // 分页加载下一批账单
    public void loadMore() {
        // Counts the window's bills first and returns early once all are loaded. For example, with
        // 25 matches and 20 loaded it fetches offset 20 limit 10 and gets 5 more, and the next
        // call stops because 25 >= 25.
        try {
            QueryBuilder<BillModel, Integer> countQuery = DatabaseHelper.queryBuilder(BillModel.class);
            Where<BillModel, Integer> countWhere = countQuery.where();
            AccountModel accountModel = AccountManager.getCurrentAccount();
            if (accountModel == null)
                countWhere = countWhere.isNull("account");
            else countWhere = countWhere.eq("account", accountModel);
            long count = countWhere.and().between("time", startTime, endTime).countOf();
            if (bills.size() >= count) return;

            QueryBuilder<BillModel, Integer> pageQuery = DatabaseHelper.queryBuilder(BillModel.class);
            Where<BillModel, Integer> where = pageQuery.where().between("time", startTime, endTime);
            AccountModel pageAccount = AccountManager.getCurrentAccount();
            if (pageAccount == null)
                where.and().isNull("account");
            else where.and().eq("account", pageAccount);
            // Uses the same filter and descending order as reload, so an offset of bills.size()
            // continues right after the loaded rows.
            List<BillModel> result = pageQuery.orderBy("time", false).limit(10L).offset((long) bills.size()).query();
            bills.addAll(result);
            // Makes the ListView rebind so the appended rows appear.
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps through DrawableCompat so the tint list applies on older platform versions too.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    /**
     * Tints with one solid colour taken from the row position.
     */
    public static Drawable tintDrawableByColorIndex(Drawable drawable, int colorIndex) {
        return tintDrawable(drawable, ColorStateList.valueOf(getColorForIndex(colorIndex)));
    }

    /**
     * Nine colours repeat by index modulo 9, so positions 0, 9 and 18 match. A negative index
     * falls to the default.
     */
    public static int getColorForIndex(int index) {
        switch (index % 9) {
            case 0:
                return 0xFFFFD178;
            case 1:
                return 0xFF90C7F2;
            case 2:
                return 0xFFF8AA8F;
            case 3:
                return 0xFFA3D989;
            case 4:
                return 0xFF8AD5B1;
            case 5:
                return 0xFFE49FCE;
            case 6:
                return 0xFFFFA6C0;
            case 7:
                return 0xFFA8B6EA;
            case 8:
            default:
                return 0xFFC2E68F;

        }
    }

    /**
     * Sets startTime and endTime from AccountSettings.cycle: 0 selects a month starting on
     * startDay, 1 the calendar year theYear, and 2 all time. It changes the shared
     * AppContext.calendar in place and does not reload. Any other cycle value leaves both bounds
     * as they were.
     */
    public void setTimeRange(int theYear, int theMonth) {
        Calendar calendar = AppContext.calendar;//根据周期设置时间范围
        calendar.set(Calendar.HOUR_OF_DAY, 0);//这几句用于设置日期到时分到秒到毫秒最小值
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (AccountSettings.getInstance().cycle) {
            case 0://月
                calendar.set(Calendar.YEAR, theYear);
                calendar.set(Calendar.MONTH, theMonth);
                calendar.set(Calendar.DAY_OF_MONTH, AccountSettings.getInstance().startDay);
                // The start is set one second before midnight of startDay. With a lenient
                // Calendar, a startDay past the month's length rolls into the following month.
                startTime = calendar.getTimeInMillis() - 1000;
                if (calendar.get(Calendar.MONTH) == 11) {//当月份是12时下一个月变为1，同时年加1
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                    calendar.set(Calendar.MONTH, 0);
                } else {
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, 0);//这几句用于设置日期到时分到秒到毫秒最小值
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // The end is midnight on startDay of the next month, minus 1 ms, which keeps it
                // inclusive. For example, month index 3 with startDay 5 covers day 5 of month 3
                // through the moment just before day 5 of month 4.
                endTime = calendar.getTimeInMillis() - 1L;
                break;
            case 1://年
                calendar.set(Calendar.YEAR, theYear);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);//年开始
                // The window runs from one second before the first midnight of theYear to 1 ms
                // before the first midnight of theYear + 1.
                startTime = calendar.getTimeInMillis() - 1000;
                calendar.set(Calendar.YEAR, theYear + 1);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);//年结束
                endTime = calendar.getTimeInMillis() - 1L;
                break;
            case 2://无限
                // The unlimited cycle spans every non-negative timestamp.
                startTime = 0;
                endTime = Long.MAX_VALUE;
                break;
        }
    }

    /**
     * Turns Calendar.DAY_OF_WEEK values 1 (Sunday) through 7 (Saturday) into short labels; any
     * other value gets the fallback label.
     */
    public static String getWeekdayName(int day) {
        if (day == 1) return "周日";
        else if (day == 2) return "周一";
        else if (day == 3) return "周二";
        else if (day == 4) return "周三";
        else if (day == 5) return "周四";
        else if (day == 6) return "周五";
        else if (day == 7) return "周六";
        return "周末";
    }
}
