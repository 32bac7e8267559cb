/*
 * Drives the bills tab of the main screen against bills saved straight to the local database. The
 * tests cover listing one month of the current book with per-day totals, loading more rows ten at
 * a time, and deleting a bill from its detail screen. They also cover saving the share card as a
 * JPEG and deleting a bill whose cloud copy and asset booking must be undone. saveBill and
 * billAdapter are static so the other screen tests reuse them to seed data and read the tab's
 * list.
 */
package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.util.AppConfig;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.activity.BillDetailActivity;
import com.quavatra.bill.module.bill.adapter.BillPagingAdapter;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.service.AssetSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillsTabTest extends ScreenTestBase {

    /**
     * Type 0 is an expense and 1 an income, as the assertions on signs and totals show. A null
     * account puts the bill in the current book. picIndex is fixed at 1 because none of these
     * tests check icons. The saved instance is returned so callers can reuse its _id or pass it to
     * a screen as the "bill" extra.
     */
    public static BillModel saveBill(int type, double value, long time, String name, AccountModel account) {
        BillModel bill = new BillModel();
        bill.type = type;
        bill.value = value;
        bill.time = time;
        bill.name = name;
        bill.picIndex = 1;
        bill.account = account;
        DatabaseHelper.save(bill);
        return bill;
    }

    /**
     * Only the day and hour are replaced, so minutes, seconds and milliseconds come from the
     * clock. Two bills an hour apart therefore keep their order, but none of them shares an exact
     * time with another. A day later than today gives a time in the future.
     */
    static long dayOfThisMonth(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    static BillPagingAdapter billAdapter(BillMainActivity main) {
        return (BillPagingAdapter) ((ListView) main.findViewById(R.id.listBill)).getAdapter();
    }

    @Test
    public void listsMonthBillsOfCurrentAccountWithDayTotals() {
        // Two bills on day 2 and one on day 1 go into the current book. The bill from last month
        // and the one in the other book must not be listed.
        saveBill(0, 10.5, dayOfThisMonth(2, 9), "餐饮", null);
        saveBill(1, 100, dayOfThisMonth(2, 10), "工资", null);
        saveBill(0, 3, dayOfThisMonth(1, 8), "交通", null);
        Calendar lastMonth = Calendar.getInstance();
        // Calendar.add clamps the day, so on 31 March this gives the last day of February, which
        // is still in the previous month.
        lastMonth.add(Calendar.MONTH, -1);
        saveBill(0, 7, lastMonth.getTimeInMillis(), "住房", null);
        AccountModel other = new AccountModel();
        other.name = "旅行账本";
        DatabaseHelper.save(other);
        saveBill(0, 99, dayOfThisMonth(2, 11), "旅行", other);

        BillMainActivity main = start(BillMainActivity.class, null);
        ListView list = (ListView) main.findViewById(R.id.listBill);
        BillPagingAdapter adapter = billAdapter(main);
        // Three rows means the day banners are part of the rows and do not count as adapter items.
        // Row 0 is the 100 income at 10:00 on day 2, so the newest bill comes first.
        assertEquals(3, adapter.getCount());
        assertEquals(100, adapter.getBill(0).value, 0);
        // The first row of day 2 carries that day's banner: 10.5 spent and 100 earned, without day
        // 1's 3.
        TextView banner = (TextView) adapter.getView(0, null, list).findViewById(R.id.billBanner);
        assertEquals("支出：10.5    收入：100", banner.getText().toString());
        // Expenses are shown with a leading minus.
        TextView value = (TextView) adapter.getView(1, null, list).findViewById(R.id.billvalue);
        assertEquals("-10.5", value.getText().toString());

        // Going back one month leaves only the bill of last month, 7.
        main.findViewById(R.id.tvPrevMonth).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals(7, adapter.getBill(0).value, 0);
    }

    @Test
    public void pagingLoadsTheNextTen() {
        // Fifteen bills one minute apart on day 1 have values 1 to 15, with the largest value the
        // newest.
        for (int i = 0; i < 15; i++) {
            saveBill(0, i + 1, dayOfThisMonth(1, 0) + i * 60000L, "餐饮", null);
        }
        BillMainActivity main = start(BillMainActivity.class, null);
        BillPagingAdapter adapter = billAdapter(main);
        // The first page holds 10 rows. loadMore adds the remaining 5, and the oldest bill, value
        // 1, ends up last at index 14. A further loadMore with nothing left keeps the count at 15.
        assertEquals(10, adapter.getCount());
        adapter.loadMore();
        assertEquals(15, adapter.getCount());
        assertEquals(1, adapter.getBill(14).value, 0);
        adapter.loadMore();
        assertEquals(15, adapter.getCount());
    }

    @Test
    public void rowOpensDetailWhichDeletesTheBill() {
        saveBill(0, 12.5, dayOfThisMonth(1, 12), "餐饮", null);
        saveBill(1, 50, dayOfThisMonth(1, 13), "工资", null);
        BillMainActivity main = start(BillMainActivity.class, null);
        ListView list = (ListView) main.findViewById(R.id.listBill);
        // Row 1 is the 12.5 expense at 12:00, because the 13:00 income comes first.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BillDetailActivity.class.getName(), started.getComponent().getClassName());

        BillDetailActivity detail = start(BillDetailActivity.class, started);
        assertEquals("餐饮", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tvType)).getText().toString().contains("支出"));
        assertTrue(((TextView) detail.findViewById(R.id.tvValue)).getText().toString().contains("12.5"));

        detail.findViewById(R.id.tvDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion's follow-up work is queued on the main looper. Only after idling are the
        // database count, the finishing detail screen and the refreshed tab list up to date.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DatabaseHelper.countOf(BillModel.class));
        assertTrue(detail.isFinishing());
        assertEquals(1, billAdapter(main).getCount());
        assertEquals(50, billAdapter(main).getBill(0).value, 0);
    }

    @Test
    public void shareCardIsSavedAsJpeg() {
        // The share card is written under AppConfig.rootPath, which needs storage permission to be
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BillModel bill = saveBill(0, 8, dayOfThisMonth(1, 12), "餐饮", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillDetailActivity.class).putExtra("bill", bill);
        BillDetailActivity detail = start(BillDetailActivity.class, intent);
        detail.findViewById(R.id.tvShare).performClick();
        // Advances the main looper clock by 200 ms so that work posted with a delay up to that
        // long, such as showing the card dialog, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        File card = new File(AppConfig.rootPath + "pic/bill_share.jpg");
        // The card file must not exist before the download button is pressed. Afterwards it must
        // be non-empty and the dialog closed.
        assertFalse(card.exists());
        dialog.findViewById(R.id.imgDown).performClick();
        assertTrue(card.length() > 0);
        assertFalse(dialog.isShowing());
    }

    /**
     * No-op callback for cloud calls whose result the test reads back from state instead.
     */
    private static final SaveCallback IGNORE = new SaveCallback() {
        @Override
        public void done(AVException e) {
        }
    };

    @Test
    public void deletingASyncedBillFlagsItsCloudCopyAndGivesBackItsAmount() throws Exception {
        AssetsModel card = new AssetsModel();
        card.name = "现金";
        card.value = 1000;
        card.values = "[{\"v\":1000,\"t\":1}]";
        AssetSyncService.saveAssets(card, IGNORE);
        AVObject cloudBill = new AVObject("BillModel");
        cloudBill.put("delete", 0);
        cloudBill.saveInBackground();
        // Idling lets the queued cloud save finish, so getObjectId below is filled in.
        shadowOf(Looper.getMainLooper()).idle();
        DatabaseHelper.save(card);
        BillModel bill = new BillModel();
        bill.value = 100;
        bill.name = "餐饮";
        bill.time = dayOfThisMonth(1, 12);
        bill.assets = card;
        bill.objectId = cloudBill.getObjectId();
        DatabaseHelper.save(bill);
        AssetSyncService.syncAssets(bill, IGNORE);
        shadowOf(Looper.getMainLooper()).idle();
        // syncAssets changes the in-memory card, 1000 - 100 = 900.
        assertEquals(900, card.value, 0);
        Map<String, Object> byObjectId = new HashMap<>();
        byObjectId.put("objectId", card.objectId);
        // Writes the 900 back to the card's stored row, matched on its objectId, so the stored
        // value is the one the delete must restore.
        DatabaseHelper.update(card, byObjectId);

        BillDetailActivity detail = start(BillDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BillDetailActivity.class).putExtra("bill", bill));
        // The asset label is visible only because this bill carries an asset.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvAssets).getVisibility());
        detail.findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, DatabaseHelper.countOf(BillModel.class));
        // Deleting gives the 100 back: 900 + 100 = 1000.
        assertEquals(1000, DatabaseHelper.queryBuilder(AssetsModel.class).queryForFirst().value, 0);
        // One-slot array so the anonymous callback can write the result; -1 shows that the
        // callback never ran.
        final int[] flag = {-1};
        new AVQuery<AVObject>("BillModel").whereEqualTo("delete", 2).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                flag[0] = list.size();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one cloud bill now has delete 2, the one created above with delete 0.
        assertEquals(1, flag[0]);
    }
}
