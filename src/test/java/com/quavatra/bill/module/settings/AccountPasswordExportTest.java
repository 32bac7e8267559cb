/*
 * Covers account books, the bills period setting, the app password and the spreadsheet export
 * under Robolectric, starting from bills saved straight to the local database. Several screens
 * stay alive together: BillMainActivity's bill list reacts to changes made on
 * AccountSettingActivity and WriteBillActivity without being restarted. Some settings are checked
 * through AccountManager.init, which re-reads them as a fresh start would, and book deletion is
 * also checked in the cloud through the SDK's AVQuery. The password tests rely on order: a saved
 * password makes the next BillMainActivity start finish at once and open SetPasswordActivity.
 */
package com.quavatra.bill.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.activity.WriteBillActivity;
import com.quavatra.bill.module.bill.adapter.BillPagingAdapter;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.settings.account.AccountSettingActivity;
import com.quavatra.bill.module.settings.excel.ExportToExcelActivity;
import com.quavatra.bill.module.settings.password.SetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountPasswordExportTest extends ScreenTestBase {

    /**
     * Saves a bill with only value, time, remark and book set. The other fields keep the model's
     * defaults, which the export test shows as the expense type and category 餐饮.
     */
    private static BillModel saveBill(double value, long time, String extra, AccountModel account) {
        BillModel bill = new BillModel();
        bill.value = value;
        bill.time = time;
        bill.extra = extra;
        bill.account = account;
        DatabaseHelper.save(bill);
        return bill;
    }

    /**
     * Builds a time on the given month and day at 12:00:00, yearsBack years before the current
     * year. Milliseconds keep the current value because Calendar.set does not clear them.
     */
    private static long time(int yearsBack, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR) - yearsBack, month, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    private static BillPagingAdapter bills(BillMainActivity main) {
        return (BillPagingAdapter) ((ListView) main.findViewById(R.id.listBill)).getAdapter();
    }

    /**
     * Row 0 of the book list is the default book, and later rows are the books that were added.
     */
    private static void clickBook(AccountSettingActivity settings, int row) {
        ListView list = (ListView) settings.findViewById(R.id.listAccount);
        list.performItemClick(null, row, row);
    }

    private static AlertDialog addBook(AccountSettingActivity settings, String name) {
        settings.findViewById(R.id.tvAddAccount).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void typeAndClick(android.app.Activity screen, String password, String confirm, int button) {
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.etConfirm)).setText(confirm);
        screen.findViewById(button).performClick();
    }

    @Test
    public void switchingTheBookChangesTheBillsTabAndNewBillsGoToIt() throws Exception {
        // One bill of 5 goes to the default book, which a null account stands for.
        saveBill(5, System.currentTimeMillis(), null, null);
        BillMainActivity main = start(BillMainActivity.class, null);
        AccountSettingActivity settings = start(AccountSettingActivity.class, null);
        addBook(settings, "旅行");
        // Adding the same name twice shows 账本已存在, and the list stays at 2 rows: the default book
        // and 旅行.
        addBook(settings, "旅行");
        assertEquals("账本已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ListView) settings.findViewById(R.id.listAccount)).getCount());

        // Selecting 旅行 empties the bills tab, which is already open, because the only bill belongs
        // to the default book.
        clickBook(settings, 1);
        assertEquals(0, bills(main).getCount());
        WriteBillActivity write = start(WriteBillActivity.class, null);
        // The listener getter on KeyboardView is not public, so reflection is used to reach it and
        // feed keys to the amount keyboard.
        Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        getListener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) getListener.invoke(write.findViewById(R.id.numKeyboard));
        // Key '8' enters the amount. Code -3525 is the key the test sends next, and after the
        // looper runs the bills tab shows one bill of 8 in book 旅行.
        keys.onKey('8', null);
        keys.onKey(-3525, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bills(main).getCount());
        assertEquals("旅行", bills(main).getBill(0).account.name);
        assertEquals(8, bills(main).getBill(0).value, 0);

        // The book is kept for the next start.
        AccountManager.init();
        // AccountManager.init reads the selected book again, and it is still 旅行.
        assertEquals("旅行", AccountManager.getCurrentAccount().name);
        clickBook(settings, 0);
        assertEquals(1, bills(main).getCount());
        assertEquals(5, bills(main).getBill(0).value, 0);
        // Going back to the default book shows the bill of 5 again. After init the current book is
        // null, which is how the default book is represented.
        AccountManager.init();
        assertNull(AccountManager.getCurrentAccount());
    }

    @Test
    public void periodYearListsTheWholeYear() {
        // Bills of 1 and 2 fall on Jan 1 and Dec 31 of this year, and a bill of 3 falls on Dec 31
        // of last year.
        saveBill(1, time(0, Calendar.JANUARY, 1), null, null);
        saveBill(2, time(0, Calendar.DECEMBER, 31), null, null);
        saveBill(3, time(1, Calendar.DECEMBER, 31), null, null);
        BillMainActivity main = start(BillMainActivity.class, null);
        AccountSettingActivity settings = start(AccountSettingActivity.class, null);
        settings.findViewById(R.id.rbYear).performClick();
        // The year period holds this year's 2 bills, newest first, so the bill of 2 from Dec 31
        // comes first.
        assertEquals(2, bills(main).getCount());
        assertEquals(2, bills(main).getBill(0).value, 0);
        TextView period = (TextView) main.findViewById(R.id.tvMonth);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "年", period.getText().toString());
        // Stepping back one period shows last year's single bill.
        main.findViewById(R.id.tvPrevMonth).performClick();
        assertEquals(1, bills(main).getCount());
        // The all period lists all 3 bills and titles itself 全部.
        settings.findViewById(R.id.rbAll).performClick();
        assertEquals(3, bills(main).getCount());
        assertEquals("全部", period.getText().toString());
    }

    @Test
    public void startDayLaterThanTodayOpensOnThePeriodHoldingToday() {
        AccountSettingActivity settings = start(AccountSettingActivity.class, null);
        settings.findViewById(R.id.tvStartDay).performClick();
        // Item 27 of the start-day list is taken as day 28, matching the comparison below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(27);
        saveBill(12, System.currentTimeMillis(), null, null);
        BillMainActivity main = start(BillMainActivity.class, null);
        assertEquals(1, bills(main).getCount());
        Calendar period = Calendar.getInstance();
        // Before the 28th, the period holding today began on the 28th of the previous month, so
        // the title shows that month. On the 10th of March, for example, the title reads February.
        if (period.get(Calendar.DAY_OF_MONTH) < 28) {
            period.add(Calendar.MONTH, -1);
        }
        String month = period.get(Calendar.YEAR) + "年" + (period.get(Calendar.MONTH) + 1) + "月";
        assertEquals(month, ((TextView) main.findViewById(R.id.tvMonth)).getText().toString());
    }

    @Test
    public void deletedBookLeavesWithItsBillsAndIsMarkedInTheCloud() {
        // A logged-in user is needed so that a new book is also saved in the cloud and gets an
        // objectId. The empty callback ignores the outcome, and the next idle completes the login.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "7200", "qq", "books"), new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        try {
            AccountSettingActivity settings = start(AccountSettingActivity.class, null);
            addBook(settings, "装修");
            // The default book is not part of getAllAccounts, so index 0 is the newly added 装修.
            AccountModel book = AccountManager.getAllAccounts().get(0);
            assertTrue(book.objectId != null);
            clickBook(settings, 1);
            saveBill(9, System.currentTimeMillis(), null, book);
            saveBill(4, System.currentTimeMillis(), null, null);

            ((ListView) settings.findViewById(R.id.listAccount)).getOnItemLongClickListener().onItemLongClick(null, null, 1, 1);
            // Confirming the long-press dialog on row 1 deletes 装修. Its bill of 9 goes with it, so
            // only the default book's bill of 4 is left.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, AccountManager.getAllAccounts().size());
            assertNull(AccountManager.getCurrentAccount());
            assertEquals(1, DatabaseHelper.countOf(BillModel.class));

            // The deleted book is still in the cloud. It is one record with the same objectId and
            // delete set to 1.
            final List<AVObject> found = new ArrayList<>();
            AVQuery<AVObject> query = new AVQuery<>("AccountModel");
            query.whereEqualTo("user", AVUser.getCurrentUser());
            query.whereEqualTo("name", "装修");
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    found.addAll(list);
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, found.size());
            assertEquals(book.objectId, found.get(0).getObjectId());
            assertEquals(1, found.get(0).getInt("delete"));
        } finally {
            // Logging out in finally keeps this user from carrying into later tests even if an
            // assertion fails.
            AVUser.logOut();
        }
    }

    @Test
    public void setPasswordIsAskedAtStartAndAWrongOneRefused() {
        SetPasswordActivity set = start(SetPasswordActivity.class, null);
        // The first password is saved when both fields match, and saving finishes the screen.
        typeAndClick(set, "1234", "1234", R.id.tvSave);
        assertTrue(set.isFinishing());

        BillMainActivity main = start(BillMainActivity.class, null);
        // With a password saved, the main screen finishes at once and starts SetPasswordActivity
        // to ask for it.
        assertTrue(main.isFinishing());
        SetPasswordActivity ask = start(SetPasswordActivity.class, shadowOf(main).getNextStartedActivity());
        // When asking, only the password field is used. A wrong value shows 密码错误, keeps the screen
        // open and starts nothing.
        typeAndClick(ask, "0000", "", R.id.tvSave);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(ask.isFinishing());
        assertNull(shadowOf(ask).getNextStartedActivity());

        // The right password finishes the screen and starts the main screen. That start stays open
        // and becomes BillMainActivity.instance.
        typeAndClick(ask, "1234", "", R.id.tvSave);
        assertTrue(ask.isFinishing());
        BillMainActivity unlocked = start(BillMainActivity.class, shadowOf(ask).getNextStartedActivity());
        assertFalse(unlocked.isFinishing());
        assertEquals(unlocked, BillMainActivity.instance);
    }

    @Test
    public void changeAndClearNeedTheOldPassword() {
        typeAndClick(start(SetPasswordActivity.class, null), "1234", "1234", R.id.tvSave);
        SetPasswordActivity change = start(SetPasswordActivity.class, null);
        // Once a password is set, changing it without the old password is refused with 原密码错误.
        typeAndClick(change, "5678", "5678", R.id.tvSave);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) change.findViewById(R.id.etOldPassword)).setText("1234");
        // With the old password given, two new values that differ are still refused, and the
        // screen stays open.
        typeAndClick(change, "5678", "5679", R.id.tvSave);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        // Clear, with the old password filled in, finishes the screen, and the next main screen
        // start is no longer locked.
        change.findViewById(R.id.tvClear).performClick();
        assertTrue(change.isFinishing());
        assertFalse(start(BillMainActivity.class, null).isFinishing());
    }

    @Test
    public void exportWritesOneRowPerBillOfTheRangeAfterThePermission() throws Exception {
        AccountModel book = new AccountModel();
        book.name = "旅行";
        AccountManager.save(book);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 30);
        // Two bills fall on the 1st of this month at 09:30 and 09:31: the meal of 12.5 in the
        // default book, whose remark contains a comma, and 300 in 旅行. A bill of 7 falls a month
        // earlier.
        BillModel meal = saveBill(12.5, calendar.getTimeInMillis(), "午饭,和同事", null);
        saveBill(300, calendar.getTimeInMillis() + 60000, null, book);
        calendar.add(Calendar.MONTH, -1);
        saveBill(7, calendar.getTimeInMillis(), null, null);

        ExportToExcelActivity export = start(ExportToExcelActivity.class, null);
        export.findViewById(R.id.tvExport).performClick();
        // Export first opens PermissionsActivity for a result. After write storage is granted and
        // PERMISSIONS_GRANTED is delivered, the export runs.
        ShadowActivity.IntentForResult ask = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(export).receiveResult(ask.intent, PermissionsActivity.PERMISSIONS_GRANTED, null);

        String result = ((TextView) export.findViewById(R.id.tvResult)).getText().toString();
        assertTrue(result, result.startsWith("已导出2笔账单至："));
        // The result text ends with the file path after the full-width colon.
        File file = new File(result.substring(result.indexOf('：') + 1));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // There are 3 lines: the header and one row for each of the 2 bills this month. The bill
        // from a month earlier falls outside the range the screen starts with.
        assertEquals(3, lines.size());
        // The header starts with a byte order mark.
        assertEquals("\uFEFF日期,类型,类别,金额,备注,账本", lines.get(0));
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(meal.time);
        // A remark containing a comma is wrapped in quotes, and the default book is written as
        // 默认账本. Rows run oldest first, so the 09:30 meal comes before the bill of 300.
        assertEquals(day + ",支出,餐饮,12.5,\"午饭,和同事\",默认账本", lines.get(1));
        // A bill with no remark leaves that column empty, and the book column shows 旅行.
        assertTrue(lines.get(2), lines.get(2).endsWith(",支出,餐饮,300,,旅行"));
    }
}
