/*
 * Drives the asset screens end to end under Robolectric, checking both what they show and what
 * lands in the local database. Fixtures are written through saveAsset, which can also store each
 * asset in the cloud so later cloud saves succeed, or give it an id the cloud lacks so they fail.
 * Screens are started through the base class's start and chained by reading the intent each screen
 * last launched. Cloud callbacks and UI refreshes are queued on the main looper, so each test
 * calls idle between an action and the assertions that depend on it, and some assert once before
 * idling to prove a write waits for the callback.
 */
package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.activity.AssetsActivity;
import com.quavatra.bill.module.bill.activity.AssetsAddActivity;
import com.quavatra.bill.module.bill.activity.AssetsAddDetailActivity;
import com.quavatra.bill.module.bill.activity.AssetsAddListActivity;
import com.quavatra.bill.module.bill.activity.AssetsDetailActivity;
import com.quavatra.bill.module.bill.activity.AssetsModifyActivity;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.service.AssetSyncService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest extends ScreenTestBase {

    private static void idle() {
        // Runs every task waiting on the main looper; without it the cloud callbacks and screen
        // refreshes queued there never run, and assertions see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An asset saved locally; inCloud false gives it an objectId the cloud does not hold, so its saves fail. */
    private static AssetsModel saveAsset(int type, String name, double value, boolean inCloud) {
        AssetsModel asset = new AssetsModel();
        asset.type = type;
        asset.name = name;
        asset.value = value;
        asset.time = 1;
        // A one-entry history in step with value and time; for value 100 the string built is
        // [{"v":100.0,"t":1}], since a double concatenates with its decimal part.
        asset.values = "[{\"v\":" + value + ",\"t\":1}]";
        if (inCloud) {
            // The cloud save goes first and idle runs its callback, so the local row is written
            // only after the cloud call has finished with the model.
            AssetSyncService.saveAssets(asset, new SaveCallback() {
                @Override
                public void done(AVException e) {
                }
            });
            idle();
        } else {
            asset.objectId = "0000000000000000000000ff";
        }
        // Saved locally in both cases, which fills in the _id that reload and the screens look the
        // asset up by.
        DatabaseHelper.save(asset);
        return asset;
    }

    private static AssetsModel reload(AssetsModel asset) throws Exception {
        // Looks the row up by local _id, so it yields null once the asset has been deleted.
        return DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("_id", asset._id).queryForFirst();
    }

    private static Intent next(Activity screen) {
        // Takes the intent the screen launched most recently, letting a test hand it straight to
        // the next screen it starts.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        // An unattached RecyclerView creates no row views until it is measured and laid out; the
        // 480 by 2000 pixel frame is tall enough for the rows these tests reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static View row(Activity screen, int position) {
        // Lays the list out again on each call, so rows reflect the adapter's current data; a
        // position that was not laid out gives a null holder and a NullPointerException here.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private AssetsDetailActivity openDetail(AssetsModel asset) {
        // The asset travels as the serializable "assets" extra, the same key the detail screen
        // uses when it hands an asset on to the edit screen.
        return start(AssetsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AssetsDetailActivity.class).putExtra("assets", asset));
    }

    /** Enters an amount in the balance dialog and presses 确定; the dialog is returned. */
    private static AlertDialog updateBalance(AssetsDetailActivity detail, String amount) {
        detail.findViewById(R.id.tvUpdate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(amount);
        // No idle here, so the caller can check the database before the cloud callback runs; the
        // returned dialog stays showing when the amount is refused or the save fails.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newUserAddsACardThenUpdatesEditsAndDeletesIt() {
        BillMainActivity main = start(BillMainActivity.class, null);
        main.findViewById(R.id.tvEntryAssets).performClick();
        AssetsActivity assets = start(AssetsActivity.class, next(main));
        // A new user has no assets, so the list holds only default rows and the add row.
        assertEquals(8, list(assets).getAdapter().getItemCount());

        // Position 7 is the last of the 8 rows, the add row.
        row(assets, 7).performClick();
        AssetsAddActivity add = start(AssetsAddActivity.class, next(assets));
        add.findViewById(R.id.layoutBank).performClick();
        AssetsAddListActivity banks = start(AssetsAddListActivity.class, next(add));
        row(banks, 4).performClick();
        AssetsAddDetailActivity form = start(AssetsAddDetailActivity.class, next(banks));
        type(form, R.id.etCardNum, "6225");
        type(form, R.id.etValue, "5000");
        form.findViewById(R.id.btnSave).performClick();
        idle();
        // Saving closes the form and both screens that led to it in one go, returning to the asset
        // list.
        assertTrue(form.isFinishing() && banks.isFinishing() && add.isFinishing());
        // The list screen stayed alive underneath and refreshed its total to the new card's 5000.
        assertEquals("资产\n5000", text(assets, R.id.tvAssetsValue));

        row(assets, 1).performClick();
        AssetsDetailActivity detail = start(AssetsDetailActivity.class, next(assets));
        assertEquals("招商银行(6225)", text(detail, R.id.tvTitle));
        updateBalance(detail, "6000");
        // Only after idle does the saved balance reach the list screen, which is still open
        // beneath the detail.
        idle();
        assertEquals("资产\n6000", text(assets, R.id.tvAssetsValue));
        // The history now holds the opening 5000 and the updated 6000.
        assertEquals(2, list(detail).getAdapter().getItemCount());

        detail.findViewById(R.id.btnModify).performClick();
        AssetsModifyActivity modify = start(AssetsModifyActivity.class, next(detail));
        type(modify, R.id.etExtra, "工资卡");
        modify.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("工资卡", text(detail, R.id.tvAssetsExtra));
        // The note reaches both the detail screen and the card's row in the list.
        assertEquals("工资卡", ((TextView) row(assets, 1).findViewById(R.id.tvExtra)).getText().toString());

        detail.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertTrue(detail.isFinishing());
        // Deleting the only card takes the total back to 0, and position 1 falls back to a default
        // row.
        assertEquals("资产\n0", text(assets, R.id.tvAssetsValue));
        assertEquals("借记卡", ((TextView) row(assets, 1).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void totalsSumAssetsAndLiabilities() {
        // Positive values sum to 1000.1 + 0.2 = 1000.3 and negative ones to -300.5 + -0.1 =
        // -300.6, so the net shown is 1000.3 - 300.6 = 699.7.
        saveAsset(1, "招商银行", 1000.1, true);
        saveAsset(3, "支付宝", 0.2, true);
        saveAsset(2, "京东白条", -300.5, true);
        saveAsset(4, "房贷", -0.1, true);
        AssetsActivity assets = start(AssetsActivity.class, null);
        assertEquals("资产\n1000.3", text(assets, R.id.tvAssetsValue));
        assertEquals("负债\n-300.6", text(assets, R.id.tvLiabilities));
        assertEquals("净资产\n699.7", text(assets, R.id.tvNetAssets));
        // defaults only for cash, claim and others, then the add row
        assertEquals(8, list(assets).getAdapter().getItemCount());
    }

    @Test
    public void balanceIsWrittenOnlyAfterTheCloudSave() throws Exception {
        AssetsModel card = saveAsset(2, "京东白条", -100, true);
        AssetsDetailActivity detail = openDetail(card);
        updateBalance(detail, "250");
        // Before idle the row still holds -100: the local write waits for the cloud save's
        // callback.
        assertEquals(-100, reload(card).value, 0);
        idle();
        AssetsModel saved = reload(card);
        // For this type-2 asset the typed 250 is stored as -250, and the history gains a second
        // entry with the same value.
        assertEquals(-250, saved.value, 0);
        JSONArray history = new JSONArray(saved.values);
        assertEquals(2, history.length());
        assertEquals(-250, history.getJSONObject(1).getDouble("v"), 0);

        AssetsModel lost = saveAsset(1, "建设银行", 100, false);
        // This asset's cloud save fails, so the toast appears, the dialog stays open and the local
        // row keeps its value and history.
        AlertDialog dialog = updateBalance(detail = openDetail(lost), "250");
        idle();
        assertEquals("数据更新异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        AssetsModel unchanged = reload(lost);
        assertEquals(100, unchanged.value, 0);
        assertEquals(lost.values, unchanged.values);
        // the failed amount is not kept: the edit screen gets the saved asset
        detail.findViewById(R.id.btnModify).performClick();
        // The edit screen is handed the stored 100, not the amount that failed to save.
        AssetsModel handed = (AssetsModel) next(detail).getSerializableExtra("assets");
        assertEquals(100, handed.value, 0);
        assertEquals(lost.values, handed.values);
    }

    @Test
    public void badAmountIsRefusedAndAnEmptyHistoryGetsTheUpdate() throws Exception {
        AssetsModel cash = saveAsset(0, "现金", 100, true);
        // Clearing values in the database gives the detail screen an asset with no history.
        cash.values = null;
        DatabaseHelper.getDao(AssetsModel.class).update(cash);
        AssetsDetailActivity detail = openDetail(cash);
        // A lone point is not a number, so the dialog stays open and a toast is shown.
        assertTrue(updateBalance(detail, ".").isShowing());
        assertEquals("输入数值不符合规范", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.btnModify).performClick();
        AssetsModifyActivity modify = start(AssetsModifyActivity.class, next(detail));
        type(modify, R.id.etValue, ".");
        // Clears the toast from the balance dialog, so the next assertion can only pass on a toast
        // raised by the edit screen itself.
        ShadowToast.reset();
        modify.findViewById(R.id.btnSave).performClick();
        assertEquals("输入数值不符合规范", ShadowToast.getTextOfLatestToast());

        updateBalance(detail, "300");
        idle();
        JSONArray history = new JSONArray(reload(cash).values);
        // The update on a null history starts a fresh list holding just the new 300 entry.
        assertEquals(1, history.length());
        assertEquals(300, history.getJSONObject(0).getDouble("v"), 0);
    }

    @Test
    public void editFollowedByABalanceUpdateKeepsTheEdit() throws Exception {
        AssetsModel card = saveAsset(1, "农业银行", 100, true);
        card.extra = "工资卡";
        card.picIndex = 3;
        DatabaseHelper.getDao(AssetsModel.class).update(card);
        AssetsDetailActivity detail = openDetail(card);
        detail.findViewById(R.id.btnModify).performClick();
        AssetsModifyActivity modify = start(AssetsModifyActivity.class, next(detail));
        type(modify, R.id.etCardNum, "9955");
        type(modify, R.id.etExtra, "");
        modify.findViewById(R.id.btnSave).performClick();
        idle();
        // Emptying the note hides its line on the detail screen.
        assertEquals(View.GONE, detail.findViewById(R.id.tvAssetsExtra).getVisibility());

        // The assertions below require this update to carry the edited card number and the emptied
        // note along with the new 300.
        updateBalance(detail, "300");
        idle();
        AssetsModel saved = reload(card);
        assertEquals(300, saved.value, 0);
        assertEquals("9955", saved.cardNum);
        assertEquals("", saved.extra);
        assertEquals("农业银行(9955)", text(detail, R.id.tvTitle));
    }

    private static BillModel billOf(AssetsModel asset) {
        // A bill of 10 linked to the given asset through its assets field, timestamped now.
        BillModel bill = new BillModel();
        bill.name = "餐饮";
        bill.value = 10;
        bill.time = System.currentTimeMillis();
        bill.assets = asset;
        DatabaseHelper.save(bill);
        return bill;
    }

    @Test
    public void deletingFromTheDetailDetachesItsBills() throws Exception {
        AssetsModel card = saveAsset(1, "工商银行", 500, true);
        AssetsModel other = saveAsset(0, "现金", 50, true);
        billOf(card);
        billOf(card);
        BillModel kept = billOf(other);

        AssetsModel lost = saveAsset(3, "微信", 20, false);
        BillModel lostsBill = billOf(lost);
        // Deleting an asset the cloud lacks fails, and its bill keeps its link to it.
        openDetail(lost).findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("删除失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(lost._id, DatabaseHelper.queryBuilder(BillModel.class).where()
                .eq("_id", lostsBill._id).queryForFirst().assets._id);

        AssetsDetailActivity detail = openDetail(card);
        detail.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertTrue(detail.isFinishing());
        assertNull(reload(card));
        // The two bills of the deleted card lose their link; the failed asset's bill still points
        // at it, so exactly two bills have none.
        assertEquals(2, DatabaseHelper.queryBuilder(BillModel.class).where().isNull("assets").countOf());
        assertEquals(other._id, DatabaseHelper.queryBuilder(BillModel.class).where()
                .eq("_id", kept._id).queryForFirst().assets._id);
    }

    @Test
    public void longPressDeletesAUserAssetButNoDefaultRow() throws Exception {
        AssetsModel card = saveAsset(1, "招商银行", 300, true);
        AssetsActivity assets = start(AssetsActivity.class, null);
        // Position 0 is a default row, and its long press shows no dialog.
        row(assets, 0).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        row(assets, 1).performLongClick();
        // Item 0 of the long-press menu deletes the asset.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertNull(reload(card));
        // The total drops from 300 to 0.
        assertEquals("资产\n0", text(assets, R.id.tvAssetsValue));
    }
}
