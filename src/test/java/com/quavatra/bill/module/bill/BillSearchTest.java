/*
 * Tests bill search: keywords typed into the search field match a bill's note or category name,
 * and only a user whose vipExpire lies ahead may also match amounts and open the filter dialog.
 * Bills are written straight into the local database with saveBill, and search fires the
 * keyboard's search action and idles before reading the result list. The cloud user is logged out
 * after every test so VIP state does not carry over.
 */
package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.activity.BillDetailActivity;
import com.quavatra.bill.module.bill.activity.BillSearchActivity;
import com.quavatra.bill.module.bill.adapter.BillListAdapter;
import com.quavatra.bill.module.bill.model.BillModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BillSearchTest extends ScreenTestBase {

    static BillModel saveBill(int type, double value, long time, String name, String extra) {
        BillModel bill = new BillModel();
        bill.type = type;
        bill.value = value;
        bill.time = time;
        bill.name = name;
        // Every bill gets picture index 1, leaving the bills to differ by type, value, time, name
        // and note.
        bill.picIndex = 1;
        bill.extra = extra;
        DatabaseHelper.save(bill);
        return bill;
    }

    private static BillListAdapter search(BillSearchActivity screen, String keyword) {
        EditText edit = (EditText) screen.findViewById(R.id.etBillSearch);
        edit.setText(keyword);
        // Sending the search action runs the field's editor listener as the keyboard's search key
        // would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Lets results posted to the main looper land before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (BillListAdapter) ((ListView) screen.findViewById(R.id.lvBillSearch)).getAdapter();
    }

    @Test
    public void searchFromBillsTabFindsNoteAndCategoryNewestFirst() {
        saveBill(0, 20, 1000L, "餐饮", "和同事午饭");
        saveBill(0, 15, 3000L, "交通", "午饭后打车");
        saveBill(1, 12, 2000L, "工资", null);
        BillMainActivity main = start(BillMainActivity.class, null);
        main.findViewById(R.id.tvEntrySearch).performClick();
        BillSearchActivity screen = start(BillSearchActivity.class, shadowOf(main).getNextStartedActivity());
        // For users without VIP the filter button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.tvSearch).getVisibility());

        BillListAdapter found = search(screen, "午饭");
        assertEquals(2, found.getCount());
        // Both notes contain the keyword; the bill at time 3000 comes before the one at 1000.
        assertEquals("交通", found.getBill(0).name);
        assertEquals("餐饮", found.getBill(1).name);
        // Matches the category name of a bill whose note is null.
        assertEquals(1, search(screen, "工资").getCount());

        // without VIP an amount is no keyword
        assertEquals(0, search(screen, "12").getCount());
        // The income bill is worth 12, but without VIP the amount is not matched and a toast
        // reports no result.
        assertEquals("没有找到相关账单", ShadowToast.getTextOfLatestToast());

        search(screen, "打车");
        ((ListView) screen.findViewById(R.id.lvBillSearch)).performItemClick(null, 0, 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(BillDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(15, ((BillModel) detail.getSerializableExtra("bill")).value, 0);
    }

    @After
    public void logOut() {
        AVUser.logOut();
    }

    private static void loginVip() {
        // Logs in with placeholder third-party data; idle lets the login finish before the current
        // user is read.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "0", "qq", "openid"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Expiry one day ahead, 86400000 ms being 24 hours, set on the local user object only.
        AVUser.getCurrentUser().put("vipExpire", new Date(System.currentTimeMillis() + 86400000L));
    }

    @Test
    public void activeVipAlsoSearchesAmountsAndFilters() {
        loginVip();
        saveBill(0, 20, 1000L, "餐饮", "午饭");
        saveBill(0, 12, 2000L, "餐饮", "晚饭");
        saveBill(1, 12, 3000L, "工资", null);
        BillSearchActivity screen = start(BillSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BillSearchActivity.class));
        // With VIP the amount 12 matches both the expense bill and the income bill.
        assertEquals(2, search(screen, "12").getCount());

        screen.findViewById(R.id.tvSearch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming an empty filter is refused with a toast.
        assertEquals("请至少输入一个查询条件", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etBillType)).setText("餐");
        ((EditText) dialog.findViewById(R.id.etBillValue)).setText("12");
        dialog.findViewById(R.id.tvOk).performClick();
        BillListAdapter found = (BillListAdapter) ((ListView) screen.findViewById(R.id.lvBillSearch)).getAdapter();
        // Category "餐" keeps the two expense bills, and amount 12 narrows them to the one with the
        // note 晚饭.
        assertEquals(1, found.getCount());
        assertEquals("晚饭", found.getBill(0).extra);
    }

    @Test
    public void aFilterAmountOfALonePointAsksForAnAmountAndAQuoteIsMatchedAsTyped() {
        loginVip();
        saveBill(0, 20, 1000L, "餐饮", "Tom's 午饭");
        BillSearchActivity screen = start(BillSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BillSearchActivity.class));
        screen.findViewById(R.id.tvSearch).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etBillValue)).setText(".");
        dialog.findViewById(R.id.tvOk).performClick();
        // A lone point is refused as an amount.
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        // An apostrophe in the keyword is matched literally and finds the note containing it.
        assertEquals(1, search(screen, "Tom's").getCount());
    }
}
