/*
 * Feeds a ListView with rows built from a caller-supplied list of BillModel records given through
 * setBills. getView fills each recycled bill_adapter row with a date header, a category icon
 * tinted by row position, a signed amount, a title, a note and an unsynced marker. The header and
 * its banner of that day's expense and income totals appear only when the row's calendar day
 * differs from the previous row's, so each day forms one group only if the list is ordered by
 * time. Each banner runs its own database query for the current account. getView and showDayTotals
 * both overwrite the one calendar field, so the date text must be read from it before
 * showDayTotals runs.
 */
package com.quavatra.bill.module.bill.adapter;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillListAdapter extends BaseAdapter {

    /**
     * Rows in display order. It is null until setBills is called, and getCount then reports zero.
     */
    private List<BillModel> bills;
    /**
     * One Calendar reused for every row to split bill.time into year, month, day and weekday;
     * showDayTotals also moves it to the start of the day.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    public Object getItem(int position) {
        return this.getBill(position);
    }

    @Override
    public int getCount() {
        if (bills == null) return 0;
        return bills.size();
    }

    /**
     * Returns null for an unset or empty list; otherwise it delegates to List.get, so an
     * out-of-range pos throws.
     */
    public BillModel getBill(int pos) {
        if (bills == null || bills.size() == 0) {
            return null;
        }
        return bills.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different bill after setBills swaps the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the ListView offers none to recycle. A recycled row keeps
        // its old visibility and text, which is why every branch below sets both.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater
                    .from(parent.getContext());
            convertView = inflater.inflate(R.layout.bill_adapter, null);
        }
        BillModel bill = getBill(position);
        // Reset to visible first, because a recycled row may have had its header hidden.
        convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
        TextView billday = (TextView) convertView.findViewById(R.id.billday);// 账单的时间
        TextView billweek = (TextView) convertView.findViewById(R.id.billweek);// 账单的星期

        calendar.setTimeInMillis(bill.time);
        StringBuffer dateBuf = new StringBuffer();
        // The year prefix appears only for bills outside AppContext.currentYear: such a bill shows
        // year, month and day, while one from the current year shows only month and day.
        // Calendar.MONTH counts from 0, hence the +1.
        if (calendar.get(Calendar.YEAR) != AppContext.currentYear) {
            dateBuf.append(calendar.get(Calendar.YEAR) + "年");
        }
        dateBuf.append(calendar.get(Calendar.MONTH) + 1 + "月"
                + calendar.get(Calendar.DAY_OF_MONTH) + "日");
        billday.setText(dateBuf.toString());
        billweek.setText(getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));

        // The first row always gets the header. A later row gets it only when isSameDay says its
        // day differs from the row above, and only then is a totals query run.
        if (position > 0) {
            BillModel previousBill = getBill(position - 1);
            if (isSameDay(previousBill.time, bill.time)) {
                convertView.findViewById(R.id.top).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
                showDayTotals((TextView) convertView.findViewById(R.id.billBanner), bill);
            }
        } else {
            convertView.findViewById(R.id.top).setVisibility(View.VISIBLE);
            showDayTotals((TextView) convertView.findViewById(R.id.billBanner), bill);
        }

        TextView billvalue = (TextView) convertView.findViewById(R.id.billvalue);// 账单的价格
        ImageView icon = (ImageView) convertView
                .findViewById(R.id.billicon);
        // A type of 0 is drawn as an expense and any other type as income. Default-icon bills look
        // up the drawable by nameIndex + 1 and custom ones by picIndex, so nameIndex 2 resolves to
        // jz_3_click. mutate() keeps the tint from spreading to other users of the same drawable.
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
            billvalue.setTextColor(0xFFFF9AB7);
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
            billvalue.setTextColor(0xFF81E57F);
        }

        TextView billtype = (TextView) convertView
                .findViewById(R.id.billtype);

        // Default-icon bills show the built-in category label. Otherwise the custom name is
        // followed by a small grey suffix naming the source account, with a fixed label used when
        // bill.account is null.
        if (usesDefaultIcon(bill)) {
            billtype.setText(getCategoryName(bill.type, bill.nameIndex));
        } else {
            String sourceAccountName = bill.account == null ? "默认账本" : bill.account.name;
            billtype.setText(Html.fromHtml(bill.name
                    + "<font color=#b8b8b8> - <small>来自"
                    + sourceAccountName + "</small></font>"));
        }
        TextView billextra = (TextView) convertView
                .findViewById(R.id.billextra);
        // An empty note collapses to GONE so the row shrinks; the text is also cleared so a
        // recycled row shows nothing stale.
        if (!TextUtils.isEmpty(bill.extra)) {
            billextra.setText(bill.extra);
            billextra.setVisibility(View.VISIBLE);
        } else {
            billextra.setText("");
            billextra.setVisibility(View.GONE);
        }

        TextView tvUnsyconized = (TextView) convertView.findViewById(R.id.tvUnsyconized);//未同步标识
        // The marker shows only for a bill that is not uploaded, with sync enabled, in package
        // "com.quavatra.bill".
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
     * True when the bill has no custom name or its picIndex is 0. In that case the icon and label
     * come from nameIndex instead of picIndex and name.
     */
    public static boolean usesDefaultIcon(BillModel bill) {
        return TextUtils.isEmpty(bill.name) || (bill.picIndex == 0);
    }

    /**
     * Looks up the static category arrays on WriteBillActivity, so a nameIndex outside the array's
     * range throws.
     */
    public static String getCategoryName(int type, int nameIndex) {
        if (type == 0) {
            return WriteBillActivity.expenseCategoryNames[nameIndex];
        } else {
            return WriteBillActivity.incomeCategoryNames[nameIndex];
        }
    }

    /**
     * Formats both epoch-millisecond times as yyyyMMdd in the default time zone and compares the
     * strings. A new formatter is built on every call.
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
    private void showDayTotals(TextView billBanner, BillModel bill) {
        // Moves the calendar to local midnight of the bill's day, then sums expense (type 0) and
        // income separately over the current account's bills for that day. When there is no
        // current account, it sums bills whose account column is null. Each addition is done as a
        // BigDecimal on the floats' string forms, so a running 1.5 plus 2.25 gives exactly 3.75
        // before it turns back into a float. On any exception only a stack trace is printed, and
        // the banner keeps its old text.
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
            // 24 × 60 × 60 × 1000 − 1 = 86,399,999 ms, so the inclusive BETWEEN range ends at the
            // day's last millisecond.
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
     * Replaces the list reference without calling notifyDataSetChanged, so the ListView redraws
     * only once that is called.
     */
    public void setBills(List<BillModel> b) {
        this.bills = b;
    }

    /**
     * Wraps the drawable through DrawableCompat so the tint list also applies on older platform
     * versions.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    /**
     * Tints with one solid colour chosen from the given index.
     */
    public static Drawable tintDrawableByColorIndex(Drawable drawable, int colorIndex) {
        return tintDrawable(drawable, ColorStateList.valueOf(getColorForIndex(colorIndex)));
    }

    /**
     * Cycles nine fixed colours by index modulo 9, so positions 2 and 11 share a colour. A
     * negative index leaves a negative remainder and falls to the default case.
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
     * Maps Calendar.DAY_OF_WEEK (1 = Sunday through 7 = Saturday) to a short weekday label. Any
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
