package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.activity.BillDetailActivity;
import com.quavatra.bill.module.bill.activity.WriteBillActivity;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.view.NumberKeyBoard;
import com.quavatra.bill.module.settings.category.CategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WriteBillTest extends ScreenTestBase {

    private WriteBillActivity write;

    private WriteBillActivity openWrite(Intent intent) {
        write = start(WriteBillActivity.class, intent);
        return write;
    }

    /** Presses the number keyboard's keys: digits, ".", "+", "-", "<" backspace, "=" the confirm key. */
    private void type(String keys) throws Exception {
        Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        getListener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener listener =
                (KeyboardView.OnKeyboardActionListener) getListener.invoke(write.findViewById(R.id.numKeyboard));
        for (char c : keys.toCharArray()) {
            listener.onKey(c == '<' ? -5 : c == '=' ? -3525 : c, null);
        }
    }

    private String amount() {
        return ((EditText) write.findViewById(R.id.writevalue)).getText().toString();
    }

    private CharSequence confirmKeyLabel() {
        return ((NumberKeyBoard) write.findViewById(R.id.numKeyboard)).getKeyboard().getKeys().get(11).label;
    }

    private void clickCategory(int position) {
        ((GridView) write.findViewById(R.id.gridview)).performItemClick(null, position, position);
    }

    private String saveAndToast() {
        write.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newExpenseIsSavedWithTheCalculatorsResult() throws Exception {
        BillMainActivity main = start(BillMainActivity.class, null);
        main.findViewById(R.id.tvWrite).performClick();
        openWrite(shadowOf(main).getNextStartedActivity());
        clickCategory(1);
        type("12+");
        assertEquals("=", confirmKeyLabel().toString());
        type("3=");
        assertEquals("15", amount());
        assertEquals("保存", confirmKeyLabel().toString());
        type("=");
        shadowOf(Looper.getMainLooper()).idle();

        List<BillModel> bills = DatabaseHelper.queryBuilder(BillModel.class).query();
        assertEquals(1, bills.size());
        assertEquals(15, bills.get(0).value, 0);
        assertEquals("交通", bills.get(0).name);
        assertEquals(0, bills.get(0).type);
        assertTrue(write.isFinishing());
        assertEquals(1, BillsTabTest.billAdapter(main).getCount());
    }

    @Test
    public void badInputIsRefused() throws Exception {
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class));
        assertEquals("请输入金额", saveAndToast());
        type(".");
        assertEquals("请输入金额", saveAndToast());
        type("<5-8");
        assertEquals("请输入正确的金额", saveAndToast());
        clickCategory(10);
        write.findViewById(R.id.shouru).performClick();
        assertEquals("请选择收入项", saveAndToast());
        assertEquals(0, DatabaseHelper.countOf(BillModel.class));

        // A bill whose category is gone has none chosen.
        BillModel bill = BillsTabTest.saveBill(0, 20, System.currentTimeMillis(), "旧分类", null);
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class).putExtra("bill", bill));
        type("<<7");
        assertEquals("请选择支出项", saveAndToast());
        assertEquals(20, DatabaseHelper.queryBuilder(BillModel.class).queryForFirst().value, 0);
    }

    @Test
    public void calculatorKeepsCentsAndOneDecimalPoint() throws Exception {
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class));
        type("300000.1-0.03-");
        assertEquals("300000.07-", amount());
        type("<<<<<<<<<<<");
        assertEquals("", amount());
        type("5-8.5=");
        assertEquals("-3.5", amount());
        type("<5.");
        assertEquals("-3.5", amount());
    }

    @Test
    public void editUpdatesTheSameRow() throws Exception {
        BillModel bill = BillsTabTest.saveBill(0, 20, System.currentTimeMillis(), "餐饮", null);
        Intent show = new Intent(RuntimeEnvironment.getApplication(), BillDetailActivity.class).putExtra("bill", bill);
        BillDetailActivity detail = start(BillDetailActivity.class, show);
        detail.findViewById(R.id.tvEdit).performClick();
        openWrite(shadowOf(detail).getNextStartedActivity());
        assertEquals("20", amount());
        type("<<35=");

        List<BillModel> bills = DatabaseHelper.queryBuilder(BillModel.class).query();
        assertEquals(1, bills.size());
        assertEquals(bill._id, bills.get(0)._id);
        assertEquals(35, bills.get(0).value, 0);
    }

    @Test
    public void customCategoryAppearsInTheGrid() throws Exception {
        ActivityController<WriteBillActivity> controller = launch(WriteBillActivity.class, null);
        write = controller.get();
        GridView grid = (GridView) write.findViewById(R.id.gridview);
        int custom = grid.getAdapter().getCount() - 1;
        clickCategory(custom);
        Intent intent = shadowOf(write).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());

        CategoryActivity category = start(CategoryActivity.class, intent);
        ((EditText) category.findViewById(R.id.etName)).setText("咖啡");
        ((GridView) category.findViewById(R.id.gridIcon)).performItemClick(null, 2, 2);
        category.findViewById(R.id.tvSave).performClick();
        assertTrue(category.isFinishing());

        controller.pause().resume();
        CategoryModel added = (CategoryModel) grid.getAdapter().getItem(custom);
        assertEquals("咖啡", added.name);
        assertEquals(3, added.picIndex);
        clickCategory(custom);
        type("9=");
        BillModel saved = DatabaseHelper.queryBuilder(BillModel.class).queryForFirst();
        assertEquals("咖啡", saved.name);
        assertEquals(3, saved.picIndex);
    }
}
