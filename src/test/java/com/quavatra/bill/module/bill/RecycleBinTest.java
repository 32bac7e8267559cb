/*
 * Covers the recycle bin screen for a user logged in through the settings test's QQ login. In the
 * first test, bills uploaded to the cloud and deleted from their detail screen appear in the bin,
 * where a long-press menu restores or permanently removes them. In the second, a book deleted more
 * than thirty days ago no longer shows, while restoring a bill of a recently deleted book asks
 * first to bring the book back too. The helpers share one flow: delete from the detail, open the
 * bin from the main screen, long-press a row and pick a menu item.
 */
package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.util.DateUtils;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.manager.ConfigManager;
import com.quavatra.bill.module.bill.activity.BillDetailActivity;
import com.quavatra.bill.module.bill.activity.BillRecycleActivity;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.SettingsTabTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest extends ScreenTestBase {

    /**
     * Logging out after each test keeps the login of one test from carrying into the next.
     */
    @After
    public void logout() {
        ConfigManager.getInstance().logout();
    }

    /** Deletes the bill shown in the bills tab's row, from its detail screen. */
    private void deleteFromDetail(BillMainActivity main, int row) {
        ((ListView) main.findViewById(R.id.listBill)).performItemClick(null, row, row);
        // Clicking a row starts the detail screen, which is launched here from the captured
        // intent.
        BillDetailActivity detail = start(BillDetailActivity.class, shadowOf(main).getNextStartedActivity());
        detail.findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsTabTest.idle(0);
    }

    private BillRecycleActivity openRecycleBin(BillMainActivity main) {
        main.findViewById(R.id.tvEntryRecycle).performClick();
        // The bin is opened from the main screen's recycle entry.
        BillRecycleActivity recycle = start(BillRecycleActivity.class, shadowOf(main).getNextStartedActivity());
        SettingsTabTest.idle(0);
        return recycle;
    }

    /** Long-presses a row and picks 恢复 (0) or 永久删除 (1). */
    private static void pick(BillRecycleActivity recycle, int row, int item) {
        ListView list = (ListView) recycle.findViewById(R.id.lvBillRecycle);
        // The long-click listener is called directly with a null view, which works here because
        // the listener is not handed a row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        SettingsTabTest.idle(0);
    }

    private static int rows(BillRecycleActivity recycle) {
        return ((ListView) recycle.findViewById(R.id.lvBillRecycle)).getAdapter().getCount();
    }

    @Test
    public void syncedBillsDeletedFromTheirDetailAreRestoredOrDeletedForGood() {
        BillMainActivity main = start(BillMainActivity.class, null);
        SettingsTabTest.loginWithQq(main);
        // Both bills are uploaded so they have cloud copies; as the test name says, the bin lists
        // synced bills.
        SettingsTabTest.saveBill(12);
        SettingsTabTest.saveBill(30);
        ConfigManager.getInstance().uploadData();
        SettingsTabTest.idle(0);
        // Each deletion removes the top row, so row 0 is used twice to delete both bills.
        deleteFromDetail(main, 0);
        deleteFromDetail(main, 0);
        assertEquals(0, BillsTabTest.billAdapter(main).getCount());

        BillRecycleActivity recycle = openRecycleBin(main);
        assertEquals(2, rows(recycle));
        // Restoring puts the bill back in the bills tab, so the bin and the tab each show one row.
        pick(recycle, 0, 0);
        assertEquals(1, rows(recycle));
        assertEquals(1, BillsTabTest.billAdapter(main).getCount());
        // Permanent deletion empties the list and shows the empty background. Reopening the bin
        // still shows nothing, so the removal did not just update the open screen.
        pick(recycle, 0, 1);
        assertEquals(0, rows(recycle));
        assertEquals(View.VISIBLE, recycle.findViewById(R.id.empty_bg).getVisibility());
        assertEquals(0, rows(openRecycleBin(main)));
    }

    @SuppressWarnings("unchecked")
    private static void deletedDaysAgo(AccountModel book, int days) throws Exception {
        // LocalStore.find is not public, so it is reached by reflection. The record it returns is
        // the stored copy of the book, so changing it in place backdates the deletion.
        Method find = Class.forName("com.avos.avoscloud.LocalStore").getDeclaredMethod("find", String.class, String.class);
        find.setAccessible(true);
        Map<String, Object> record = (Map<String, Object>) find.invoke(null, "AccountModel", book.objectId);
        // Multiplying by the long 3600000L keeps the product in long. For 31 days it is
        // 2,678,400,000 ms, which is more than the int maximum of 2,147,483,647.
        record.put("updatedAt", new Date(System.currentTimeMillis() - days * 24 * 3600000L));
    }

    @Test
    public void aBookDeletedWithinThirtyDaysIsRestoredWithItsBills() throws Exception {
        BillMainActivity main = start(BillMainActivity.class, null);
        SettingsTabTest.loginWithQq(main);
        AccountModel old = AccountManager.add("旧账本");
        AccountModel travel = AccountManager.add("旅行");
        SettingsTabTest.idle(0);
        BillModel bill = SettingsTabTest.saveBill(99);
        bill.account = travel;
        // Moves the bill into the travel book, updating the row matched on its _id.
        DatabaseHelper.update(bill, Collections.<String, Object>singletonMap("_id", bill._id));
        // Switching to the travel book and refreshing puts the bill at row 0 of the tab, ready for
        // deleteFromDetail.
        AccountManager.setCurrentAccount(travel);
        main.refreshData();
        ConfigManager.getInstance().uploadData();
        SettingsTabTest.idle(0);
        deleteFromDetail(main, 0);
        AccountManager.delete(old);
        AccountManager.delete(travel);
        SettingsTabTest.idle(0);
        // The old book now looks deleted 31 days ago, past the thirty-day window, while the travel
        // book was deleted just now.
        deletedDaysAgo(old, 31);

        // the book deleted 31 days ago is gone; the bill of a deleted book asks for its book first
        BillRecycleActivity recycle = openRecycleBin(main);
        // Two rows remain: the travel book and, at row 1, its deleted bill. The old book is not
        // listed.
        assertEquals(2, rows(recycle));
        pick(recycle, 1, 0);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("账单所属账本已删除，是否恢复账本?", shadowOf(ask).getMessage().toString());
        // The negative button restores the book along with the bill, as the checks below show.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SettingsTabTest.idle(0);

        // Both rows leave the bin, because the book and the bill came back together.
        assertEquals(0, rows(recycle));
        List<AccountModel> books = AccountManager.getAllAccounts();
        assertEquals(1, books.size());
        // The restored book is renamed to its old name, an underscore, today's date as yyyyMMdd,
        // and the suffix 恢复.
        assertEquals("旅行_" + DateUtils.format(System.currentTimeMillis(), "yyyyMMdd") + "恢复", books.get(0).name);
        List<BillModel> bills = DatabaseHelper.getDao(BillModel.class).queryForAll();
        assertEquals(1, bills.size());
        // The restored bill points at the restored book.
        assertEquals(books.get(0)._id, bills.get(0).account._id);
    }
}
