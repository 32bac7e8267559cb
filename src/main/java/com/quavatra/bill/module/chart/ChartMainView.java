/*
 * Loads one month's bills of the current account book and shows them under three tabs: expense
 * categories, income categories and a day-by-day list. refresh queries the bills between the first
 * and last millisecond of the month, adds up the two totals and groups each type's bills by
 * category name into rankings; showTab then hands the chosen ranking, or the whole list, to the
 * ListView. The year, month and tab fields are shared state, so a month change keeps the open tab.
 * Without switchMonth no month is loaded until the caller calls setSelectMonth.
 */
package com.quavatra.bill.module.chart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.chart.adapter.CategoryChartAdapter;
import com.quavatra.bill.module.chart.adapter.DailyBillAdapter;
import com.quavatra.bill.module.settings.category.CategoryHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A month's bills of the current account book: the expense and income totals, a ranking of the
 * categories of each (CategoryChartAdapter) and a day-by-day list (DailyBillAdapter), one at a
 * time under three tabs. A category row opens its bills in BillListDetailActivity for request
 * 10002. With switchMonth the view has its own month switcher and opens on this month.
 */
public class ChartMainView extends LinearLayout implements View.OnClickListener {

    /**
     * Top label showing the month currently displayed.
     */
    private TextView monthText;
    /**
     * Tabs in index order: expense (0), income (1), daily (2), matching the tab field and the
     * rankings indices.
     */
    private TextView[] tabs;
    private ListView listView;
    private CategoryChartAdapter categoryAdapter = new CategoryChartAdapter();
    private DailyBillAdapter dailyAdapter = new DailyBillAdapter();
    /** The category groups of expense (0) and income (1), largest sum first. */
    private List<List<Map.Entry<String, ArrayList>>> rankings = new ArrayList<>();
    /**
     * month is 0-based as in Calendar; tab survives refresh so reloading keeps the same tab open.
     */
    private int year, month, tab;

    public ChartMainView(Context context) {
        // Defaults to a view with its own month switcher, starting on the current month.
        this(context, true);
    }

    public ChartMainView(Context context, boolean switchMonth) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.view_chart_main, this);
        monthText = (TextView) findViewById(R.id.tvChartMonth);
        tabs = new TextView[]{(TextView) findViewById(R.id.tvChartExpend),
                (TextView) findViewById(R.id.tvChartIncome), (TextView) findViewById(R.id.tvChartDaily)};
        for (TextView t : tabs) {
            t.setOnClickListener(this);
        }
        listView = (ListView) findViewById(R.id.lvChart);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the two category tabs open a detail list; taps on the daily tab do nothing.
                if (tab < 2) {
                    // Copies the tapped group into a new list and hands it over through the static
                    // field before the activity starts.
                    BillListDetailActivity.billList = new ArrayList<BillModel>(categoryAdapter.getGroup(position));
                    ((Activity) getContext()).startActivityForResult(
                            new Intent(getContext(), BillListDetailActivity.class), 10002);
                }
            }
        });
        // The prev/next listeners below are still attached when the switcher is hidden; they just
        // cannot be tapped.
        findViewById(R.id.layoutChartMonth).setVisibility(switchMonth ? VISIBLE : GONE);
        findViewById(R.id.tvChartPrev).setOnClickListener(this);
        findViewById(R.id.tvChartNext).setOnClickListener(this);
        if (switchMonth) {
            Calendar now = Calendar.getInstance();
            // Calendar.MONTH is already 0-based, which is what setSelectMonth expects.
            setSelectMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        }
    }

    /** Shows the month (0-based) of the year. */
    public void setSelectMonth(int year, int month) {
        this.year = year;
        this.month = month;
        refresh();
    }

    /** Reloads the shown month's bills. */
    public void refresh() {
        monthText.setText(year + "年" + (month + 1) + "月");
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so start is midnight on the 1st rather than carrying the
        // current time of day.
        calendar.clear();
        calendar.set(year, month, 1);
        long start = calendar.getTimeInMillis();
        // Moving on one month also rolls the year, e.g. December 2023 (month 11) becomes 1 January
        // 2024; minus 1 ms then makes the inclusive between cover exactly December.
        calendar.add(Calendar.MONTH, 1);
        List<BillModel> bills = new ArrayList<>();
        try {
            Where<BillModel, Integer> where = DatabaseHelper.queryBuilder(BillModel.class).where()
                    .between("time", start, calendar.getTimeInMillis() - 1);
            AccountModel account = AccountManager.getCurrentAccount();
            // A null current account is the default book, whose bills have no account set.
            if (account == null) {
                where.and().isNull("account");
            } else {
                where.and().eq("account", account);
            }
            bills = where.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO};
        List<Map<String, ArrayList>> groups = new ArrayList<>();
        groups.add(new LinkedHashMap<String, ArrayList>());
        groups.add(new LinkedHashMap<String, ArrayList>());
        for (BillModel bill : bills) {
            // Type 0 is expense; every other type value is counted as income.
            int type = bill.type == 0 ? 0 : 1;
            // Builds each amount from its decimal text before adding, so totals like 0.1 + 0.2
            // come out as exactly 0.3.
            totals[type] = totals[type].add(new BigDecimal(String.valueOf(bill.value)));
            String name = CategoryHelper.getCategoryName(bill);
            // Groups are keyed by the displayed category name, so two categories sharing a name
            // end up in one group.
            ArrayList group = groups.get(type).get(name);
            if (group == null) {
                group = new ArrayList<BillModel>();
                groups.get(type).put(name, group);
            }
            group.add(bill);
        }
        rankings.clear();
        for (Map<String, ArrayList> byName : groups) {
            List<Map.Entry<String, ArrayList>> ranking = new ArrayList<>(byName.entrySet());
            // Orders groups by descending sum, e.g. sums 30 and 50 give 50 first; the sort is
            // stable, so equal sums keep first-seen order.
            Collections.sort(ranking, new Comparator<Map.Entry<String, ArrayList>>() {
                @Override
                public int compare(Map.Entry<String, ArrayList> a, Map.Entry<String, ArrayList> b) {
                    return sumOf(b.getValue()).compareTo(sumOf(a.getValue()));
                }
            });
            rankings.add(ranking);
        }
        tabs[0].setText("支出\n" + PrefUtils.formatMoney(totals[0].doubleValue()));
        tabs[1].setText("收入\n" + PrefUtils.formatMoney(totals[1].doubleValue()));
        dailyAdapter.setBills(bills);
        // Re-applies the current tab so the adapters pick up the newly built rankings.
        showTab(tab);
    }

    private static BigDecimal sumOf(List group) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object bill : group) {
            // Each element is cast to BillModel, so a group may hold nothing else.
            sum = sum.add(new BigDecimal(String.valueOf(((BillModel) bill).value)));
        }
        return sum;
    }

    private void showTab(int index) {
        tab = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
        if (index < 2) {
            // Switching between tabs reuses the rankings from the last refresh without querying
            // again.
            categoryAdapter.setGroups(rankings.get(index));
            listView.setAdapter(categoryAdapter);
        } else {
            listView.setAdapter(dailyAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvChartPrev || id == R.id.tvChartNext) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, 1);
            // Calendar arithmetic wraps across years, e.g. going back from January (0) of 2024
            // gives December (11) of 2023.
            calendar.add(Calendar.MONTH, id == R.id.tvChartNext ? 1 : -1);
            setSelectMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        } else {
            for (int i = 0; i < tabs.length; i++) {
                if (v == tabs[i]) {
                    showTab(i);
                }
            }
        }
    }
}
