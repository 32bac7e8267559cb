/*
 * Shows the twelve monthly income and expense summaries of one year for the current account,
 * together with yearly totals. loadYearData queries each month's bills by time range, sums them
 * into a MonthSummary and inserts it at the front of records, so the list runs from December at
 * the top down to January. The year comes from the selectYear extra and can be changed with a year
 * picker, which clears the totals and reloads. Tapping a month opens BillChartActivity for that
 * year and month.
 */
package com.quavatra.bill.module.bill.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtils;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.view.datepicker.DatePickerListener;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.YearListAdapter;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.model.MonthSummary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 年度账单界面，用于显示年度账单
 */
public class BillYearActivity extends BaseSwipeBackActivity {

    private RelativeLayout topLayout;
    private ImageView backButton;
    private TextView titleText;
    private TextView incomeText;
    private TextView expendText;
    private TextView balanceText;
    private TextView yearText;
    private ListView listView;
    private UIPickerView picker;

    /**
     * selectedYear is the year to load; currentYear tracks the last loaded year so the picker
     * reloads only on a real change.
     */
    private int selectedYear, currentYear;

    private List<MonthSummary> records = new ArrayList<>();
    private YearListAdapter adapter;
    private Context context;
    /**
     * Yearly totals are added to month by month in loadYearData and must be reset to zero before
     * another year is loaded.
     */
    private double incomeTotal = 0.0d, expendTotal = 0.0d, balanceTotal = 0.0d;

    /**
     * Arrow shown at the right of the year label; applyTheme may replace it with a tinted copy.
     */
    private Drawable arrowDrawable = null;
    private YearClickListener clickListener = new YearClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_bill_year);

        initViews();

        initData();

        initListeners();
    }

    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleText = (TextView) findViewById(R.id.tvTitle);
        incomeText = (TextView) findViewById(R.id.tvIncome);
        expendText = (TextView) findViewById(R.id.tvExpend);
        balanceText = (TextView) findViewById(R.id.tvBalance);
        listView = (ListView) findViewById(R.id.lvBillYear);
        yearText = (TextView) findViewById(R.id.tvYearSelect);
    }

    private void initData() {
        arrowDrawable = getResources().getDrawable(R.drawable.xiala);
        // setCompoundDrawables draws with the bounds already set on the drawable, so a 10 dp
        // square is set first.
        arrowDrawable.setBounds(0, 0, DensityUtils.dp2px(10.0F), DensityUtils.dp2px(10.0F));
        yearText.setCompoundDrawables(null, null, arrowDrawable, null);

        selectedYear = getIntent().getIntExtra("selectYear", AppContext.currentYear);
        // The header height keeps a 520:1080 ratio to the screen width, e.g. 1080 px wide gives
        // 520 and 720 px gives 346 after integer division.
        topLayout.getLayoutParams().height = AppConfig.screenWidth * 520 / 1080;

        currentYear = selectedYear;
        yearText.setText(selectedYear + "年");
        adapter = new YearListAdapter();
        adapter.setData(records);
        listView.setAdapter(adapter);

        applyTheme();
        loadYearData();
    }

    private void initListeners() {
        backButton.setOnClickListener(clickListener);
        yearText.setOnClickListener(clickListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, BillChartActivity.class);
                intent.putExtra("select_year", selectedYear);
                // records are stored newest month first, so row 0 is month 11 (December) and row
                // 11 is month 0 (January).
                intent.putExtra("select_month", 11 - position);
                context.startActivity(intent);
            }
        });
    }

    /**
     * One listener serves the back button and the year label, told apart by view identity.
     */
    private final class YearClickListener extends BaseClickListener {

        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view == yearText) {
                // The picker is built on the first tap and reused; its wheel runs from 1970 to ten
                // years after the current year.
                if (picker == null) {
                    picker = new UIPickerView(context);
                    picker.setWheelValue(1970, AppContext.currentYear + 10, 0);
                    picker.setCurrentItem(AppContext.currentYear - 1970);
                    picker.setOnPickerSelectListener(new DatePickerListener() {
                        @Override
                        public void onPickerSelect(View v, int position) {
                            // The wheel index is an offset from 1970, so index 0 means 1970.
                            selectedYear = 1970 + picker.getCurrentItem();
                            if (currentYear != selectedYear) {
                                currentYear = selectedYear;
                                // The totals are reset before reloading because loadYearData adds
                                // to them.
                                incomeTotal = expendTotal = balanceTotal = 0.0;
                                yearText.setText(currentYear + "年");
                                loadYearData();
                            }
                        }
                    });
                }
                picker.show();
            }
        }
    }

    /**
     * 应用主题设置到本Activity
     */
    private void applyTheme() {
        // Without a saved font colour the layout's own colours stay.
        String value = PrefUtils.getString("font_color");
        if (TextUtils.isEmpty(value))
            return;

        Resources resources = context.getResources();
        ColorStateList colors = ColorStateList.valueOf(Color.parseColor(value));
        titleText.setTextColor(colors);
        incomeText.setTextColor(colors);
        expendText.setTextColor(colors);
        balanceText.setTextColor(colors);
        yearText.setTextColor(colors);
        // mutate() gives this drawable its own state, so the tint does not change other uses of
        // the same resource.
        arrowDrawable = DrawableUtils.tint(resources.getDrawable(R.drawable.xiala).mutate(), colors);
        arrowDrawable.setBounds(0, 0, DensityUtils.dp2px(10.0F), DensityUtils.dp2px(10.0F));
        yearText.setCompoundDrawables(null, null, arrowDrawable, null);
        backButton.setImageDrawable(DrawableUtils.tint(resources.getDrawable(R.drawable.back).mutate(), colors));
    }

    /**
     * 设置屏幕数据.
     */
    private void loadYearData() {
        // The list is cleared in place because the adapter holds this same list object.
        if (records != null && records.size() > 0) {
            records.clear();
        }
        // This is the shared calendar from AppContext; after the loop it is left at midnight on
        // the first of January of the following year.
        Calendar calendar = AppContext.calendar;
        calendar.set(Calendar.YEAR, selectedYear);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Each month starts at midnight on the 1st and ends one millisecond before midnight on the
        // 1st of the next month; for i = 11 the year is moved forward so December ends just before
        // the next January.
        for (int i = 0; i < 12; i++) {
            MonthSummary statistics = new MonthSummary();
            calendar.set(Calendar.MONTH, i);
            statistics.startTime = calendar.getTimeInMillis();
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
            } else {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            statistics.endTime = calendar.getTimeInMillis() - 1;
            try {
                QueryBuilder<BillModel, Integer> queryBuilder =
                        DatabaseHelper.queryBuilder(BillModel.class);
                Where<BillModel, Integer> where = queryBuilder.where();
                where.between("time", statistics.startTime, statistics.endTime);
                // Bills are limited to the current account. When there is none, the account
                // condition matches the bills without an account.
                AccountModel account = AccountManager.getCurrentAccount();
                if (account == null) {
                    where.and().isNull("account");
                } else {
                    where.and().eq("account", account);
                }
                List<BillModel> list = queryBuilder.query();
                if (list == null) {
                    statistics.count = 0;
                    statistics.income = statistics.expend = statistics.balance = 0d;
                    // a month without a result list is not shown
                    continue;
                } else {
                    statistics.count = list.size();
                    double income = 0, expend = 0;
                    for (int j = 0; j < list.size(); j++) {
                        BillModel bill = list.get(j);
                        // Amounts are summed through BigDecimal built from their string form so
                        // decimals add exactly, e.g. 0.1 + 0.2 gives 0.3 rather than
                        // 0.30000000000000004.
                        BigDecimal dValue = new BigDecimal(String.valueOf(bill.value));
                        // Type 0 counts as expense, and any other type as income.
                        if (bill.type == 0) {
                            expend = new BigDecimal(String.valueOf(expend)).add(dValue).doubleValue();
                        } else {
                            income = new BigDecimal(String.valueOf(income)).add(dValue).doubleValue();
                        }
                    }
                    statistics.income = income;
                    statistics.expend = expend;
                    statistics.balance = income - expend;

                    incomeTotal += income;
                    expendTotal += expend;
                    balanceTotal += statistics.balance;
                }
            } catch (Exception e) {
                // A failed query is printed, and the month is still added with the values set so
                // far.
                e.printStackTrace();
            }
            // Inserting at index 0 reverses the months, which the item click handler relies on.
            records.add(0, statistics);
        }
        adapter.notifyDataSetChanged();

        // The header shows the totals summed over every month whose bill list was read.
        incomeText.setText("收入\n" + PrefUtils.formatMoney(incomeTotal));
        expendText.setText("支出\n" + PrefUtils.formatMoney(expendTotal));
        balanceText.setText("余额\n" + PrefUtils.formatMoney(balanceTotal));
    }
}
