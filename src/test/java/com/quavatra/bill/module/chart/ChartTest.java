/*
 * Drives the bill chart screen and its per-category bill list screen through Robolectric against
 * bills stored in the local database. Bills are saved first, and then the screens are started from
 * the intents that earlier screens recorded. The checks cover the totals, the ranked rows and
 * their shares, the income and daily tabs, the category drill-down, and how a result code coming
 * back from an edit reloads each screen in turn. BillListDetailActivity.billList is a static list,
 * and two tests fill it before starting that screen.
 */
package com.quavatra.bill.module.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.BillsTabTest;
import com.quavatra.bill.module.bill.activity.BillDetailActivity;
import com.quavatra.bill.module.bill.activity.ChartActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.chart.adapter.DailyBillAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ChartTest extends ScreenTestBase {

    /**
     * Puts the bill on the given day of the current month at the current time of day, then stores
     * it through BillsTabTest.saveBill. Days 1, 2 and 3 therefore sort oldest to newest.
     */
    private static BillModel saveBill(int type, double value, int day, String name, AccountModel account) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return BillsTabTest.saveBill(type, value, calendar.getTimeInMillis(), name, account);
    }

    /**
     * Passing null as the convertView makes the adapter build a fresh row, so the text reflects
     * the adapter's data at the moment of the call.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void chartRanksCategoriesBySumWithTheirShareAndOpensACategory() throws Exception {
        // The default book gets three expenses, 交通 30, 餐饮 15 and 餐饮 45, plus one income of 1000.
        // The chart should sum 餐饮 to 60 out of an expense total of 90.
        saveBill(0, 30, 1, "交通", null);
        saveBill(0, 15, 2, "餐饮", null);
        saveBill(0, 45, 3, "餐饮", null);
        saveBill(1, 1000, 1, "工资", null);
        // The 500 expense belongs to a second, separately saved account, and the asserted totals
        // show that the chart leaves it out.
        AccountModel other = new AccountModel();
        DatabaseHelper.save(other);
        saveBill(0, 500, 1, "旅行", other);

        BillMainActivity main = start(BillMainActivity.class, null);
        main.findViewById(R.id.tvEntryChart).performClick();
        ChartActivity chart = start(ChartActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) chart.findViewById(R.id.lvChart);
        // 90 is 30 + 15 + 45. The 500 from the other account is not counted.
        assertEquals("支出\n90", ((TextView) chart.findViewById(R.id.tvChartExpend)).getText().toString());
        assertEquals("收入\n1000", ((TextView) chart.findViewById(R.id.tvChartIncome)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        // Rows are ranked by sum. 餐饮 is 60 / 90 = 66.7% from 2 bills, and 交通 follows at 30 / 90 =
        // 33.3%.
        assertEquals("餐饮  2笔  66.7%", rowText(list, 0, R.id.charttype));
        assertEquals("60", rowText(list, 0, R.id.chartvalue));
        // The bar takes the whole-number part of 66.7, which is 66.
        assertEquals(66, ((ProgressBar) list.getAdapter().getView(0, null, list).findViewById(R.id.progressBar)).getProgress());
        assertEquals("交通  1笔  33.3%", rowText(list, 1, R.id.charttype));

        chart.findViewById(R.id.tvChartIncome).performClick();
        // The income tab holds one category, so its single bill takes the full 100.0%.
        assertEquals("工资  1笔  100.0%", rowText(list, 0, R.id.charttype));
        chart.findViewById(R.id.tvChartDaily).performClick();
        // The daily tab swaps in a DailyBillAdapter that lists all 4 bills of the default book,
        // both expenses and income.
        DailyBillAdapter daily = (DailyBillAdapter) list.getAdapter();
        assertEquals(4, daily.getCount());
        // The first row's time is at least the last row's, so the list runs newest first.
        assertTrue(daily.getBill(0).time >= daily.getBill(3).time);

        chart.findViewById(R.id.tvChartExpend).performClick();
        // Tapping the top expense row (餐饮) opens the category list for a result with request code
        // 10002.
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(chart).getNextStartedActivityForResult();
        assertEquals(10002, opened.requestCode);
        BillListDetailActivity detail = start(BillListDetailActivity.class, opened.intent);
        assertEquals("餐饮", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        ListView bills = (ListView) detail.findViewById(R.id.list);
        assertEquals(2, bills.getAdapter().getCount());
        // These bills carry no pictures, so the row hides its image view.
        assertEquals(View.GONE, bills.getAdapter().getView(0, null, bills).findViewById(R.id.billImg).getVisibility());

        // the detail screen changes the bill; its result reloads the list, the chart and the bills tab
        bills.performItemClick(null, 0, 0);
        // Tapping a bill opens BillDetailActivity for a result, again with request code 10002, and
        // passes the bill as the serializable extra "bill".
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(BillDetailActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(10002, edit.requestCode);
        BillModel changed = (BillModel) edit.intent.getSerializableExtra("bill");
        // The first row is the newest 餐饮 bill, the 45 from day 3. Writing 5 into the database
        // stands in for an edit made on the detail screen.
        changed.value = 5;
        DatabaseHelper.getDao(BillModel.class).update(changed);
        // The child returns RESULT_CANCELED, but the list screen still reports RESULT_OK to its
        // own caller. It also reloads and keeps its 2 bills.
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(2, bills.getAdapter().getCount());
        // After the reload the expense total is 30 + 15 + 5 = 50. 交通 now leads at 30 / 50 = 60.0%,
        // ahead of 餐饮 at 20.
        shadowOf(chart).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals("支出\n50", ((TextView) chart.findViewById(R.id.tvChartExpend)).getText().toString());
        assertEquals("交通  1笔  60.0%", rowText(list, 0, R.id.charttype));
    }

    @Test
    public void aRowWithPicturesOpensThem() {
        BillModel bill = saveBill(0, 8, 1, "餐饮", null);
        // The picture field holds a JSON array with one path. The bill is handed to the screen
        // through the static list, so this value is never written back to the database.
        bill.billImg = "[\"file:///a.jpg\"]";
        // The list screen reads BillListDetailActivity.billList, so the list must be filled before
        // the activity is started.
        BillListDetailActivity.billList = new java.util.ArrayList<BillModel>();
        BillListDetailActivity.billList.add(bill);
        BillListDetailActivity detail = start(BillListDetailActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BillListDetailActivity.class));
        ListView bills = (ListView) detail.findViewById(R.id.list);
        View image = bills.getAdapter().getView(0, null, bills).findViewById(R.id.billImg);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Tapping the image opens a dialog, which is the latest one Robolectric recorded.
        image.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBillDeletedFromItsDetailLeavesTheList() {
        BillListDetailActivity.billList = new java.util.ArrayList<BillModel>();
        // A single saved bill is enough to see the list shrink to zero.
        BillListDetailActivity.billList.add(saveBill(0, 8, 1, "餐饮", null));
        BillListDetailActivity detail = start(BillListDetailActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BillListDetailActivity.class));
        ListView bills = (ListView) detail.findViewById(R.id.list);
        bills.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        // The bill is removed from the database before the edit screen's result arrives. Handling
        // that result reloads the list, which drops the row whatever result code comes back.
        DatabaseHelper.delete(BillListDetailActivity.billList.get(0));
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, bills.getAdapter().getCount());
    }
}
