/*
 * Drives the write-bill screen through its custom number keyboard, category grid and side pickers.
 * The tests cover calculating and saving a new bill, refusing bad input, editing an existing bill,
 * adding a custom category, attaching images that are uploaded on save, and booking the bill
 * against an asset once the user is logged in. They also cover picking the bill's date and
 * stepping through the first-run guide. The write field holds the screen under test, and the
 * helpers type, amount, confirmKeyLabel, clickCategory and saveAndToast all read it. openWrite or
 * an assignment to write must therefore come before any of them.
 */
package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.activity.AssetsSelectActivity;
import com.quavatra.bill.module.bill.activity.BillDetailActivity;
import com.quavatra.bill.module.bill.activity.WriteBillActivity;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.service.AssetSyncService;
import com.quavatra.bill.module.bill.view.NumberKeyBoard;
import com.quavatra.bill.module.settings.category.CategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WriteBillTest extends ScreenTestBase {

    /**
     * Set by openWrite, or directly when a test needs the activity controller. It stays null until
     * then.
     */
    private WriteBillActivity write;

    private WriteBillActivity openWrite(Intent intent) {
        write = start(WriteBillActivity.class, intent);
        return write;
    }

    /** Presses the number keyboard's keys: digits, ".", "+", "-", "<" backspace, "=" the confirm key. */
    private void type(String keys) throws Exception {
        // getOnKeyboardActionListener is protected on KeyboardView, so it is reached by reflection
        // to feed key codes straight to the screen's listener.
        Method getListener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        getListener.setAccessible(true);
        KeyboardView.OnKeyboardActionListener listener =
                (KeyboardView.OnKeyboardActionListener) getListener.invoke(write.findViewById(R.id.numKeyboard));
        for (char c : keys.toCharArray()) {
            // Digits, "." and the operators are sent as their own character codes. '<' becomes -5,
            // Keyboard.KEYCODE_DELETE, and '=' becomes the confirm key's code.
            listener.onKey(c == '<' ? -5 : c == '=' ? -3525 : c, null);
        }
    }

    private String amount() {
        return ((EditText) write.findViewById(R.id.writevalue)).getText().toString();
    }

    private CharSequence confirmKeyLabel() {
        // Key 11 is the confirm key. As the first test shows, its label is "=" while an expression
        // is pending and "保存" otherwise.
        return ((NumberKeyBoard) write.findViewById(R.id.numKeyboard)).getKeyboard().getKeys().get(11).label;
    }

    private void clickCategory(int position) {
        ((GridView) write.findViewById(R.id.gridview)).performItemClick(null, position, position);
    }

    /**
     * getTextOfLatestToast returns the latest toast shown in the test. If a save shows no new
     * toast, the earlier text comes back.
     */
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
        // Grid position 1 is the expense category 交通, which the saved bill is checked to carry.
        clickCategory(1);
        // "12+" leaves a pending sum, so confirm reads "=". "3=" evaluates it to 15 and confirm
        // goes back to "保存", so the final "=" saves.
        type("12+");
        assertEquals("=", confirmKeyLabel().toString());
        type("3=");
        assertEquals("15", amount());
        assertEquals("保存", confirmKeyLabel().toString());
        type("=");
        // The save and the tab refresh finish only after the main looper is idled.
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
        // Each refused save shows a toast and saves nothing. First nothing is typed, then "."
        // alone. Then "<5-8": the backspace removes ".", and the unevaluated "5-8" is rejected as
        // an incorrect amount.
        assertEquals("请输入金额", saveAndToast());
        type(".");
        assertEquals("请输入金额", saveAndToast());
        type("<5-8");
        assertEquals("请输入正确的金额", saveAndToast());
        // After picking position 10 and switching to income, no income item is chosen, so saving
        // is refused again.
        clickCategory(10);
        write.findViewById(R.id.shouru).performClick();
        assertEquals("请选择收入项", saveAndToast());
        assertEquals(0, DatabaseHelper.countOf(BillModel.class));

        // A bill whose category is gone has none chosen.
        BillModel bill = BillsTabTest.saveBill(0, 20, System.currentTimeMillis(), "旧分类", null);
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class).putExtra("bill", bill));
        // "<<7" turns "20" into "7". Because the bill's name 旧分类 matches no category, no expense
        // item is selected, and the stored value stays 20.
        type("<<7");
        assertEquals("请选择支出项", saveAndToast());
        assertEquals(20, DatabaseHelper.queryBuilder(BillModel.class).queryForFirst().value, 0);
    }

    @Test
    public void calculatorKeepsCentsAndOneDecimalPoint() throws Exception {
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class));
        // The second "-" evaluates 300000.1 - 0.03 = 300000.07 and appends "-", so cents survive
        // the arithmetic.
        type("300000.1-0.03-");
        assertEquals("300000.07-", amount());
        // Eleven backspaces clear the ten characters of "300000.07-", and the extra press on an
        // empty amount does nothing.
        type("<<<<<<<<<<<");
        assertEquals("", amount());
        type("5-8.5=");
        assertEquals("-3.5", amount());
        // The backspace turns "-3.5" into "-3.", "5" makes it "-3.5" again, and the final "." is
        // ignored because a decimal point is already there.
        type("<5.");
        assertEquals("-3.5", amount());
    }

    @Test
    public void editUpdatesTheSameRow() throws Exception {
        BillModel bill = BillsTabTest.saveBill(0, 20, System.currentTimeMillis(), "餐饮", null);
        BillMainActivity main = start(BillMainActivity.class, null);
        ((ListView) main.findViewById(R.id.listBill)).performItemClick(null, 0, 0);
        BillDetailActivity detail = start(BillDetailActivity.class, shadowOf(main).getNextStartedActivity());
        detail.findViewById(R.id.tvEdit).performClick();
        // The detail's edit button opens the write screen already filled with the bill's amount.
        openWrite(shadowOf(detail).getNextStartedActivity());
        assertEquals("20", amount());
        // "<<35=" replaces "20" with "35" and saves, since no expression is pending.
        type("<<35=");
        shadowOf(Looper.getMainLooper()).idle();

        List<BillModel> bills = DatabaseHelper.queryBuilder(BillModel.class).query();
        assertEquals(1, bills.size());
        // Editing updates the existing row and keeps its _id instead of adding a bill.
        assertEquals(bill._id, bills.get(0)._id);
        assertEquals(35, bills.get(0).value, 0);
        assertTrue(write.isFinishing());
        assertEquals(35, BillsTabTest.billAdapter(main).getBill(0).value, 0);
    }

    @Test
    public void customCategoryAppearsInTheGrid() throws Exception {
        // launch returns the controller so the screen can be paused and resumed after the category
        // is added.
        ActivityController<WriteBillActivity> controller = launch(WriteBillActivity.class, null);
        write = controller.get();
        GridView grid = (GridView) write.findViewById(R.id.gridview);
        // The last grid cell opens the category editor instead of selecting a category.
        int custom = grid.getAdapter().getCount() - 1;
        clickCategory(custom);
        Intent intent = shadowOf(write).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());

        CategoryActivity category = start(CategoryActivity.class, intent);
        ((EditText) category.findViewById(R.id.etName)).setText("咖啡");
        ((GridView) category.findViewById(R.id.gridIcon)).performItemClick(null, 2, 2);
        category.findViewById(R.id.tvSave).performClick();
        assertTrue(category.isFinishing());

        // Pausing and resuming reloads the grid, which puts the new category at the index that
        // held the add cell.
        controller.pause().resume();
        CategoryModel added = (CategoryModel) grid.getAdapter().getItem(custom);
        assertEquals("咖啡", added.name);
        assertEquals(3, added.picIndex);
        clickCategory(custom);
        // Typing "9=" saves at once because no expression is pending, and the bill takes the new
        // category's name and icon.
        type("9=");
        BillModel saved = DatabaseHelper.queryBuilder(BillModel.class).queryForFirst();
        assertEquals("咖啡", saved.name);
        assertEquals(3, saved.picIndex);
    }

    @Test
    public void imagesAreUploadedWhenTheBillIsSaved() throws Exception {
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class));
        write.findViewById(R.id.layoutImg).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        // Without storage permission, tapping the image area shows a notice first. Its OK button
        // starts an activity for result with request code 0.
        notice.findViewById(R.id.tvSettingsOk).performClick();
        assertEquals(0, shadowOf(write).getNextStartedActivityForResult().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        write.findViewById(R.id.layoutImg).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(write).getNextStartedActivityForResult();
        // With permission granted, the image picker opens with request code 1.
        assertEquals(1, picker.requestCode);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A real 48×32 JPEG is written so that the selected path points at a decodable image.
        Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ArrayList<String> selected = new ArrayList<>();
        selected.add(photo.getAbsolutePath());
        // The picker's result returns the chosen paths under the "select_result" key.
        shadowOf(write).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", selected));
        assertEquals("1", ((TextView) write.findViewById(R.id.tvImgCount)).getText().toString());

        type("6=");
        // Nothing is stored right after confirming. The row appears only once the main looper runs
        // the queued upload and save.
        assertEquals(0, DatabaseHelper.countOf(BillModel.class));
        shadowOf(Looper.getMainLooper()).idle();
        BillModel saved = DatabaseHelper.queryBuilder(BillModel.class).queryForFirst();
        // billImg is a JSON array whose entries are file URLs of uploaded copies, not the picked
        // photo's own path.
        assertTrue(saved.billImg, saved.billImg.startsWith("[\"file:"));
        assertTrue(saved.billImg, !saved.billImg.contains("photo.jpg"));

        // The detail shows the uploaded image, loaded by Glide off the main thread.
        BillDetailActivity detail = start(BillDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), BillDetailActivity.class).putExtra("bill", saved));
        ImageView shown = (ImageView) ((ViewGroup) detail.findViewById(R.id.layoutImg)).getChildAt(0);
        // Polls up to 100 times every 50 ms, about 5 seconds in all, idling the main looper so
        // that Glide's decoded result gets delivered.
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shown.getDrawable());
    }

    @Test
    public void billWithAnUploadedAndANewImageIsSaved() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        BillModel bill = BillsTabTest.saveBill(0, 20, System.currentTimeMillis(), "餐饮", null);
        // The stored image list mixes a remote URL with a local file path, and both entries must
        // survive the edit.
        bill.billImg = new JSONArray().put("http://files.example/a.jpg").put(photo.getAbsolutePath()).toString();
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class).putExtra("bill", bill));
        type("<<35=");
        shadowOf(Looper.getMainLooper()).idle();
        BillModel saved = DatabaseHelper.queryBuilder(BillModel.class).queryForFirst();
        assertEquals(35, saved.value, 0);
        assertEquals(2, new JSONArray(saved.billImg).length());
    }

    /**
     * EventBus subscriber that counts events with code 1001. In this test, such an event is what
     * tapping the asset field posts while no user is logged in.
     */
    public static class LoginRequests {
        int count;

        @Subscribe
        public void onEvent(MessageEvent event) {
            if (event.code == 1001) {
                count++;
            }
        }
    }

    @Test
    public void assetPickedForABillIsBookedAfterSave() throws Exception {
        AssetsModel card = new AssetsModel();
        card.name = "招商银行";
        card.type = 1;
        card.value = 1000;
        card.values = "[{\"v\":1000,\"t\":1}]";
        // The asset is saved to the cloud before its local save, so the booking below works on an
        // asset that already exists there.
        AssetSyncService.saveAssets(card, new SaveCallback() {
            @Override
            public void done(AVException e) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        DatabaseHelper.save(card);
        BillMainActivity main = start(BillMainActivity.class, null);
        main.findViewById(R.id.tvWrite).performClick();
        openWrite(shadowOf(main).getNextStartedActivity());

        LoginRequests requests = new LoginRequests();
        EventBus.getDefault().register(requests);
        // With no user logged in, tapping the asset field posts a single 1001 event.
        write.findViewById(R.id.tvAssets).performClick();
        EventBus.getDefault().unregister(requests);
        assertEquals(1, requests.count);

        // Logs in with QQ auth data. The finally block below logs out again so later tests start
        // logged out.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token", "7200", "qq", "openid"), new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        try {
            write.findViewById(R.id.tvAssets).performClick();
            ShadowActivity.IntentForResult select = shadowOf(write).getNextStartedActivityForResult();
            // Once logged in, the same tap opens the asset picker with request code 2.
            assertEquals(2, select.requestCode);
            AssetsSelectActivity picker = start(AssetsSelectActivity.class, select.intent);
            RecyclerView list = (RecyclerView) picker.findViewById(R.id.recyclerview);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The picker's own result code and intent are handed back to the write screen. The
            // label then shows the asset's type 1 as 借记卡 before its name.
            shadowOf(write).receiveResult(select.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            assertEquals("借记卡-招商银行", ((TextView) write.findViewById(R.id.tvAssets)).getText().toString());

            type("100=");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(write.isFinishing());
            AssetsModel booked = DatabaseHelper.queryBuilder(AssetsModel.class).queryForFirst();
            // Saving 100 against the asset takes it from 1000 to 900. It keeps its objectId, and
            // no second asset row appears.
            assertEquals(900, booked.value, 0);
            assertTrue(booked.objectId != null);
            assertEquals(1, DatabaseHelper.countOf(AssetsModel.class));
        } finally {
            AVUser.logOut();
        }
    }

    @Test
    public void pickedDateIsTheBillsDay() throws Exception {
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class));
        write.findViewById(R.id.tvDayOfMonth).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(0);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(14);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(year + "-01-15", ((TextView) write.findViewById(R.id.tvDayOfMonth)).getText().toString());
        type("1=");
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(DatabaseHelper.queryBuilder(BillModel.class).queryForFirst().time);
        assertEquals(0, saved.get(Calendar.MONTH));
        assertEquals(15, saved.get(Calendar.DAY_OF_MONTH));
        // The picked day is stored at midnight, hour 0.
        assertEquals(0, saved.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void firstRunGuideStepsThroughThreeViews() throws Exception {
        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class));
        RelativeLayout guide = (RelativeLayout) write.findViewById(R.id.layoutGuide);
        // Each click on the guide swaps in the next view, tagged 10002, 10003 and then 10004, and
        // the third click finishes the screen.
        assertEquals(10002, guide.getChildAt(0).getTag());
        guide.performClick();
        assertEquals(10003, guide.getChildAt(0).getTag());
        guide.performClick();
        assertEquals(10004, guide.getChildAt(0).getTag());
        guide.performClick();
        assertTrue(write.isFinishing());

        openWrite(new Intent(RuntimeEnvironment.getApplication(), WriteBillActivity.class));
        // Opened a second time, the screen shows no guide, so the first run is remembered.
        assertEquals(0, ((RelativeLayout) write.findViewById(R.id.layoutGuide)).getChildCount());
    }
}
