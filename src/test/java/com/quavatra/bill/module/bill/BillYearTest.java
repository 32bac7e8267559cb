/*
 * Seeds bills across two years and two account books, then opens the year screen from the main
 * screen's year entry. It checks the twelve month summaries and the year totals. It then drills
 * down from a month row to that month's chart and switches to the previous year with the wheel
 * picker. time builds the bill timestamps and text reads a label on the year screen.
 */
package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.activity.BillChartActivity;
import com.quavatra.bill.module.bill.activity.BillYearActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.MonthSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BillYearTest extends ScreenTestBase {

    /**
     * Clearing first drops the seconds and milliseconds that getInstance carries over, and noon
     * keeps the bill well inside its day. Months are zero-based, so time(y, 0, 15) is noon on 15
     * January of y and time(y, 2, 31) is noon on 31 March.
     */
    static long time(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    private static String text(BillYearActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void sumsEachMonthAndTheYearOfTheCurrentAccountAndPicksAnotherYear() {
        int year = AppContext.currentYear;
        // Type 0 is an expense and 1 an income. Bills saved with a null account count toward the
        // current book. The 99 saved in the other book and the 50 dated in the previous year must
        // stay out of this year's sums.
        BillsTabTest.saveBill(0, 10.5, time(year, 0, 15), "餐饮", null);
        BillsTabTest.saveBill(1, 100, time(year, 0, 31), "工资", null);
        BillsTabTest.saveBill(0, 0.1, time(year, 2, 1), "交通", null);
        BillsTabTest.saveBill(0, 0.2, time(year, 2, 31), "交通", null);
        BillsTabTest.saveBill(0, 50, time(year - 1, 11, 31), "住房", null);
        AccountModel other = new AccountModel();
        other.name = "旅行账本";
        DatabaseHelper.save(other);
        BillsTabTest.saveBill(0, 99, time(year, 0, 20), "旅行", other);

        BillMainActivity main = start(BillMainActivity.class, null);
        main.findViewById(R.id.tvEntryYear).performClick();
        BillYearActivity screen = start(BillYearActivity.class, shadowOf(main).getNextStartedActivity());
        // The screen opens on AppContext.currentYear, the same year the bills above were dated in.
        assertEquals(year + "年", text(screen, R.id.tvYearSelect));
        ListView list = (ListView) screen.findViewById(R.id.lvBillYear);
        assertEquals(12, list.getAdapter().getCount());
        // Rows run from December at position 0 to January at 11, so position 9 is March (0.1 +
        // 0.2) and position 0, December, has no bills.
        MonthSummary january = (MonthSummary) list.getAdapter().getItem(11);
        assertEquals(100, january.income, 0);
        assertEquals(10.5, january.expend, 0);
        assertEquals(89.5, january.balance, 0);
        // With a delta of 0 this demands exactly 0.3, which the plain double sum 0.1 + 0.2
        // (0.30000000000000004) does not give.
        assertEquals(0.3, ((MonthSummary) list.getAdapter().getItem(9)).expend, 0);
        assertEquals(0, ((MonthSummary) list.getAdapter().getItem(0)).count);
        assertEquals("收入\n100", text(screen, R.id.tvIncome));
        // Year totals: expense is 10.5 + 0.1 + 0.2 = 10.8 and balance is 100 - 10.8 = 89.2, with
        // whole amounts shown without a trailing .0.
        assertEquals("支出\n10.8", text(screen, R.id.tvExpend));
        assertEquals("余额\n89.2", text(screen, R.id.tvBalance));

        // Clicking position 11 opens the chart for January, so the chart's expense is January's
        // 10.5 alone.
        list.performItemClick(null, 11, 11);
        Intent chart = shadowOf(screen).getNextStartedActivity();
        assertEquals(BillChartActivity.class.getName(), chart.getComponent().getClassName());
        BillChartActivity month = start(BillChartActivity.class, chart);
        assertEquals(year + "年1月", ((TextView) month.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("支出\n10.5", ((TextView) month.findViewById(R.id.tvChartExpend)).getText().toString());

        screen.findViewById(R.id.tvYearSelect).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wheel)).setCurrentItem(year - 1 - 1970);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
        assertEquals((year - 1) + "年", text(screen, R.id.tvYearSelect));
        // The previous year holds only the 50 expense on 31 December, so its balance is -50 and
        // that amount lands in row 0.
        assertEquals("支出\n50", text(screen, R.id.tvExpend));
        assertEquals("余额\n-50", text(screen, R.id.tvBalance));
        assertEquals(50, ((MonthSummary) list.getAdapter().getItem(0)).expend, 0);
    }
}
