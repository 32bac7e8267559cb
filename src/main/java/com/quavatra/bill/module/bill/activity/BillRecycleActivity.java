/*
 * Shows the account books and bills whose server "delete" flag is set and whose updatedAt falls in
 * the last 30 days, and lets the user restore or permanently delete each one with a long press.
 * onCreate builds the views and fills accountsByName from the local accounts. loadDeletedAccounts
 * then clears recycleItems and refills it from the server before chaining into loadDeletedBills,
 * which pages through the bill table and only then gives recycleItems to the adapter. Restoring a
 * bill first reads its account from the server. Restoring an account renames it, then pages
 * through that account's live bills to save them locally and sync their assets. recycleItems,
 * billsByKey, pageIndex and billTableName are shared by all these asynchronous callbacks.
 */
package com.quavatra.bill.module.bill.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.TipBar;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.BillAdapter;
import com.quavatra.bill.module.bill.service.AssetSyncService;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BillRecycleActivity extends BaseSwipeBackActivity implements AdapterView.OnItemLongClickListener {
    /**
     * The activity itself, set in onCreate and used as the context of the long-press dialog.
     */
    private Context              context;

    private BillAdapter          adapter;
    private ImageView            backButton;
    private ImageView            emptyImage;
    private ListView             listView;
    /**
     * Lower bound for updatedAt in both recycle queries: now minus 30*24*3600000 = 2,592,000,000
     * ms.
     */
    private Date                 recycleStartDate;
    /**
     * Reset by restoreItem, then replaced by the server copy of the bill's account once that query
     * returns.
     */
    private AccountModel         currentAccount;

    /**
     * Mixes AccountModel and BillModel rows in display order. onItemLongClick removes by the
     * adapter position, so this order must match what adapter.getModel returns.
     */
    private List<BaseOrmModel>   recycleItems    = new ArrayList<>();
    /**
     * Page size for both paging chains. A page that comes back exactly this size triggers a
     * request for the next page.
     */
    private int                  pageSize        = 20;
    /**
     * Shared by loadDeletedBills and loadBillsOfAccount. skip is pageIndex*pageSize, so pageIndex
     * 2 skips 40 rows. restoreAccount resets it to 0 before its own chain.
     */
    private int                  pageIndex       = 0;
    /**
     * Starts as the plain class name. Users created after the threshold checked in the loaders
     * switch it to "BillModel_<yyyy>", using their creation year.
     */
    private String               billTableName   = BillModel.class.getSimpleName();
    /**
     * Deduplication map for parseBills, keyed by the bill's time concatenated with its "id" field,
     * for example time 1700 and id 5 give "17005".
     */
    private HashMap<String, BillModel>    billsByKey     = new HashMap<>();
    /**
     * Local accounts keyed by name. parseBills and restoreBill use it to swap a server account
     * copy for the local instance with the same name.
     */
    private HashMap<String, AccountModel> accountsByName = new HashMap<>();
    /**
     * Bills with assets that were saved during an account restore. They are sent to
     * AssetSyncService.syncBills in one batch after the last page.
     */
    private List<BillModel>      billsToCache    = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_bill_recover);
        // Views must be bound before initData, which sets the adapter on listView and anchors the
        // tip bar to it.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        emptyImage = (ImageView) findViewById(R.id.empty_bg);
        listView = (ListView) findViewById(R.id.lvBillRecycle);
    }

    private void initData() {
        // 30 days in milliseconds; the long literal keeps the product from overflowing int.
        recycleStartDate = new Date(System.currentTimeMillis() - (30*24*3600000L));

        // Created only once, so repeated calls keep the same adapter.
        if (adapter == null) {
            adapter = new BillAdapter(this);
        }

        listView.setAdapter(adapter);

        // Indexes the local accounts by name. A later account with the same name overwrites an
        // earlier one.
        List<AccountModel> allAccount = AccountManager.getAllAccounts();
        for (int i=0; i<allAccount.size(); i++) {
            AccountModel accountModel = allAccount.get(i);
            accountsByName.put(accountModel.name, accountModel);
        }

        // Starts the asynchronous chain: deleted accounts first, then deleted bills, and only
        // after both does the list get filled.
        loadDeletedAccounts();

        // Tells the user the list shows books and bills deleted within 30 days.
        TipBar.make(listView, "显示30天内删除的账本/账单", 3000)
                .setBackgroundColor(0x99000000)
                .setGravity(Gravity.CENTER)
                .build()
                .show();
    }

    private void initListeners() {
        backButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                finish();
            }
        });

        // The activity handles long presses itself through onItemLongClick.
        listView.setOnItemLongClickListener(this);
    }

    private void loadDeletedAccounts() {
        // With no logged-in user nothing is queried, so the adapter never receives data and the
        // empty image keeps its layout state.
        if (AVUser.getCurrentUser() != null) {
            final AVQuery<AVObject> query = new AVQuery<>(AccountModel.class.getSimpleName());
            query.whereEqualTo("user", AVUser.getCurrentUser());
            query.whereGreaterThan("updatedAt", recycleStartDate);
            // Deleted accounts carry delete value 1, while deleted bills use 2 in
            // loadDeletedBills.
            query.whereEqualTo("delete", 1);

            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // Cleared whatever the result, so a failed query also leaves no accounts;
                    // bills are appended after the accounts on success.
                    recycleItems.clear();
                    if (e == null) {
                        if (list != null && list.size() > 0) {
                            for (int i=0; i<list.size(); i++) {
                                AccountModel accountModel = AccountManager.fromAVObject(list.get(i));
                                recycleItems.add(accountModel);
                            }
                        }
                        // Bills load only after the account query succeeds, which puts every
                        // account ahead of the bills in the list. On error the chain stops after
                        // the toast.
                        loadDeletedBills();
                    } else {
                        ToastUtils.show("回收站发生异常，请稍后重试");
                    }
                }
            });
        }
    }

    private void loadDeletedBills() {
        AVUser user = AVUser.getCurrentUser();
        // The user is not null-checked here. The first call comes from loadDeletedAccounts after
        // its check, and later calls come from this method's own callback.
        if (user.getCreatedAt().getTime() > 1609430400000L) {
            billTableName = BillModel.class.getSimpleName() + "_" + DateUtils.format(user.getCreatedAt().getTime(), "yyyy");
        }

        AVQuery<AVObject> query = new AVQuery<>(billTableName);
        query.orderByDescending("updatedAt");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereGreaterThan("updatedAt", recycleStartDate);
        query.include("account");
        query.include("assets");
        // Bills in the recycle bin have delete value 2.
        query.whereEqualTo("delete", 2);
        query.limit(pageSize);
        // For example, 45 matching bills come back as pages of 20, 20 and 5. The short third page
        // ends the chain.
        query.skip(pageIndex * pageSize);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    parseBills(list, false);
                    // A full page may have more behind it, so the next page is requested. With
                    // exactly 40 bills the third request returns an empty page and ends the chain.
                    if (list != null && list.size() == pageSize) {
                        pageIndex ++;
                        loadDeletedBills();
                    } else {
                        // The adapter is filled once, after the last page, so earlier pages never
                        // show on their own.
                        adapter.setData(recycleItems);
                        adapter.notifyDataSetChanged();
                        if (recycleItems.size() > 0) {
                            emptyImage.setVisibility(View.GONE);
                        } else {
                            emptyImage.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    ToastUtils.show("回收站发生异常，请稍后重试");
                }
            }
        });
    }

    /**
     * When saveLocally is false, new bills go into recycleItems. When it is true, each bill
     * saves or updates its local row by objectId and is queued in billsToCache if it has assets, but it is
     * not added to the visible list.
     */
    private void parseBills(List<AVObject> list, boolean saveLocally) {
        if (list != null && list.size() > 0) {
            for (int i=0; i<list.size(); i++) {
                BillModel model = new BillModel();
                AVObject avObject = list.get(i);
                // Fields missing on the server fall back to "" for the string fields checked
                // below, and to the SDK's defaults for the numeric ones.
                model.time = avObject.getLong("time");
                model.extra = avObject.getString("extra");
                if (TextUtils.isEmpty(model.extra)) {
                    model.extra = "";
                }
                model.type = avObject.getInt("type");
                model.nameIndex = avObject.getInt("nameIndex");
                try {
                    // Value is stored as a string on the server. A null or unparsable string
                    // throws here, and model.value then keeps its default.
                    model.value = new BigDecimal(avObject.getString("value")).doubleValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                model.billImg = avObject.getString("billImg");
                if (TextUtils.isEmpty(model.billImg)) {
                    model.billImg = "";
                }
                model.address = avObject.getString("address");
                model.hasUpLoaded = avObject.getBoolean("hasUpLoaded");
                model.objectId = avObject.getObjectId();
                String platform = avObject.getString("platform");
                model.picIndex = avObject.getInt("picIndex");

                // Only picIndex values within a fixed range are shifted by one. For type 0, 27
                // becomes 28 while 28 stays 28. For type 1 the limit is 4.
                if ("ios".equals(platform)) { //只修复ios端录入的
                    if (model.type == 0 && model.picIndex <= 27) {
                        model.picIndex ++;
                    } else if (model.type == 1 && model.picIndex <= 4) {
                        model.picIndex ++;
                    }
                }

                model.name = avObject.getString("name");
                if (TextUtils.isEmpty(model.name)) {
                    model.name = "";
                }

                // Both come from the included pointer objects, which the queries request with
                // include("assets") and include("account").
                model.assets = AssetSyncService.fromAVObject(avObject.getAVObject("assets"));
                model.account = AccountManager.fromAVObject(avObject.getAVObject("account"));

                // skip bills already seen, keyed by time + id
                if (billsByKey.get(model.time + "" + avObject.getInt("id")) == null) {
                    billsByKey.put(model.time + "" + avObject.getInt("id"), model);
                    // Replaces the embedded account with the local instance of the same name, so
                    // the bill shares the local account object.
                    if (model.account != null && accountsByName.containsKey(model.account.name)) {
                        model.account = accountsByName.get(model.account.name);
                    }

                    // The account-restore path saves the bill into the local database keyed by
                    // objectId. The recycle path only adds it to the visible list.
                    if (saveLocally) {
                        HashMap<String, Object> whereValues = new HashMap<>();
                        whereValues.put("objectId", model.objectId);
                        DatabaseHelper.saveOrUpdate(model, whereValues);
                        if (model.assets != null) {
                            billsToCache.add(model);
                        }
                    } else {
                        recycleItems.add(model);
                    }

                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Item 0 restores the entry and item 1 deletes it for good.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(new String[]{"恢复", "永久删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position captured at the long press is read again when the choice is made,
                // and the same index is later removed from recycleItems.
                BaseOrmModel model = (BaseOrmModel) adapter.getModel(position);
                if (which == 0) {
                    restoreItem(model);
                } else {
                    // Entries without an objectId are ignored for permanent deletion.
                    if (!TextUtils.isEmpty(model.objectId)) {
                        if (model instanceof BillModel) {
                            String tableName = BillModel.class.getSimpleName();
                            AVUser user = AVUser.getCurrentUser();
                            // Same table choice as loadDeletedBills, but guarded against a missing
                            // user, which falls back to the plain table name.
                            if (user != null && user.getCreatedAt().getTime() > 1609430400000L) {
                                tableName = BillModel.class.getSimpleName() + "_" + DateUtils.format(user.getCreatedAt().getTime(), "yyyy");
                            }
                            AVObject avObject = AVObject.createWithoutData(tableName, model.objectId);
                            // deleteEventually queues the server deletion. The row is removed from
                            // the list at once, without waiting for the server.
                            avObject.deleteEventually();
                            recycleItems.remove(position);
                            adapter.notifyDataSetChanged();
                            if (recycleItems.size() > 0) {
                                emptyImage.setVisibility(View.GONE);
                            } else {
                                emptyImage.setVisibility(View.VISIBLE);
                            }
                        } else if (model instanceof AccountModel) {
                            AVObject avObject = AVObject.createWithoutData(AccountModel.class.getSimpleName(), model.objectId);
                            avObject.deleteEventually();
                            recycleItems.remove(position);
                            adapter.notifyDataSetChanged();
                            if (recycleItems.size() > 0) {
                                emptyImage.setVisibility(View.GONE);
                            } else {
                                emptyImage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
        // The create call's result is unused, and show builds and displays the dialog itself.
        builder.create();
        builder.show();
        // Returning true consumes the long press so no normal item click follows.
        return true;
    }

    private void restoreItem(final BaseOrmModel item) {
        // Cleared so a bill without an account does not reuse the account from an earlier restore.
        currentAccount = null;
        if (item instanceof BillModel) {
            if (!TextUtils.isEmpty(item.objectId)) {
                final BillModel billModel = (BillModel) item;
                currentAccount = billModel.account;
                // The bill's account may itself be in the recycle bin, so its current delete flag
                // is read from the server first.
                if (currentAccount != null && !TextUtils.isEmpty(currentAccount.objectId)) {
                    AVQuery<AVObject> query = new AVQuery<>(AccountModel.class.getSimpleName());
                    query.whereEqualTo("objectId", currentAccount.objectId);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            if (e == null && list != null && list.size() > 0) {
                                currentAccount = AccountManager.fromAVObject(list.get(0));
                                // A live account (0) is linked back directly. A deleted one (1)
                                // makes the user choose. Any other value does nothing.
                                if (currentAccount.delete == 0) {
                                    restoreBill(billModel, currentAccount);
                                } else if (currentAccount.delete == 1) {
                                    showAccountRestoreDialog(billModel, currentAccount);
                                }
                            } else {
                                // A failed or empty lookup restores the bill with no account link.
                                restoreBill(billModel, null);
                            }
                        }
                    });
                } else {
                    restoreBill(billModel, null);
                }
            }
        } else if (item instanceof AccountModel) {
            restoreAccount((AccountModel) item);
        }
    }

    private void showAccountRestoreDialog(final BillModel bill, final AccountModel account) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("账单所属账本已删除，是否恢复账本?");
        // The positive button is the cancel choice and only closes the dialog. The restore action
        // is on the negative button.
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("恢复账本", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the bill's delete flag is cleared here. Its account pointer stays
                // unchanged, so the later loadBillsOfAccount run finds it as a live bill of the
                // restored account and saves it locally.
                String tableName = BillModel.class.getSimpleName();
                AVUser user = AVUser.getCurrentUser();
                if (user != null && user.getCreatedAt().getTime() > 1609430400000L) {
                    tableName = BillModel.class.getSimpleName() + "_" + DateUtils.format(user.getCreatedAt().getTime(), "yyyy");
                }
                AVObject avObject = AVObject.createWithoutData(tableName, bill.objectId);
                avObject.put("delete", 0);
                avObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            recycleItems.remove(bill);
                            adapter.notifyDataSetChanged();
                            if (recycleItems.size() > 0) {
                                emptyImage.setVisibility(View.GONE);
                            } else {
                                emptyImage.setVisibility(View.VISIBLE);
                            }
                            restoreAccount(account);
                        } else {
                            ToastUtils.show("数据恢复异常，请稍后重试！");
                        }
                    }
                });
                dialog.dismiss();
            }
        });

        // The dialog comes from an asynchronous callback, so showing it is skipped if the activity
        // is already closing.
        if (!this.isFinishing()) {
            builder.show();
        }

    }

    private void restoreBill(final BillModel bill, final AccountModel account) {
        String tableName = BillModel.class.getSimpleName();
        AVUser user = AVUser.getCurrentUser();
        if (user != null && user.getCreatedAt().getTime() > 1609430400000L) {
            tableName = BillModel.class.getSimpleName() + "_" + DateUtils.format(user.getCreatedAt().getTime(), "yyyy");
        }
        AVObject bill2Restore = AVObject.createWithoutData(tableName, bill.objectId);
        bill2Restore.put("delete", 0);

        // Without a usable account, the link is removed both locally and in the server update.
        if (account == null || TextUtils.isEmpty(account.objectId)) {
            bill.account = null;
            bill2Restore.remove("account");
        } else {
            // The local object takes the local account with the same name, while the server
            // pointer uses the fetched account's objectId.
            bill.account = accountsByName.get(bill.account.name);
            bill2Restore.put("account", AVObject.createWithoutData(AccountModel.class.getSimpleName(), account.objectId));
        }

        bill2Restore.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // The local save happens only after the server accepts the restore, so a
                    // failed save leaves the local database untouched.
                    DatabaseHelper.save(bill);
                    recycleItems.remove(bill);
                    adapter.notifyDataSetChanged();
                    if (recycleItems.size() > 0) {
                        emptyImage.setVisibility(View.GONE);
                    } else {
                        emptyImage.setVisibility(View.VISIBLE);
                    }

                    // Posts event 1006 after each single bill restore.
                    EventBus.getDefault().post(new MessageEvent(1006));

                    // Assets are synced after the bill. The local asset row, matched by its
                    // objectId, is updated only if that sync succeeds.
                    if (bill.assets != null) {
                        AssetSyncService.syncAssets(bill, new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    HashMap<String, Object> whereValues = new HashMap<>();
                                    whereValues.put("objectId", bill.assets.objectId);
                                    DatabaseHelper.update(bill.assets, whereValues);
                                }
                            }
                        });
                    }
                } else {
                    ToastUtils.show("数据恢复异常，请稍后重试！");
                }
            }
        });
    }

    private void restoreAccount(final AccountModel account) {
        // An account without an objectId cannot be addressed on the server, so only the error
        // toast is shown.
        if (!TextUtils.isEmpty(account.objectId)) {
            // This dialog is dismissed only by loadBillsOfAccount or by the failure branch below.
            showProgressDialog("正在恢复账本数据，请稍后...");
            long recoverTime = System.currentTimeMillis();
            final String oldName = account.name;
            // The restored account gets a suffix of the current date plus the literal suffix, e.g.
            // "Home" becomes "Home_<yyyyMMdd>恢复". It is stored in accountsByName under that new
            // name. A failed save puts the old name back.
            account.name = account.name + "_" + DateUtils.format(recoverTime, "yyyyMMdd")+"恢复";
            final AVObject account2Restore = AVObject.createWithoutData(AccountModel.class.getSimpleName(), account.objectId);
            account2Restore.put("delete", 0);
            account2Restore.put("name", account.name);
            account2Restore.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        AccountManager.save(account);
                        accountsByName.put(account.name, account);
                        // The account passed in may be a fresh copy from the server rather than
                        // the list's instance, so the fallback removes the first account row whose
                        // name matches the name before renaming.
                        if (!recycleItems.contains(account)) {
                            for (int i=0; i<recycleItems.size(); i++) {
                                if (recycleItems.get(i) instanceof AccountModel && ((AccountModel) recycleItems.get(i)).name.equals(oldName)) {
                                    recycleItems.remove(recycleItems.get(i));
                                    break;
                                }
                            }
                        } else {
                            recycleItems.remove(account);
                        }
                        adapter.notifyDataSetChanged();
                        if (recycleItems.size() > 0) {
                            emptyImage.setVisibility(View.GONE);
                        } else {
                            emptyImage.setVisibility(View.VISIBLE);
                        }

                        // Resets paging and clears the keys left by the recycle load, so bills
                        // already seen in the recycle list are parsed again and saved locally.
                        pageIndex = 0;
                        billsByKey.clear();
                        loadBillsOfAccount(account2Restore);
                    } else {
                        account.name = oldName;
                        dismissProgressDialog();
                        ToastUtils.show("账本恢复异常，请稍后重试！");
                    }
                }
            });
        } else {
            ToastUtils.show("账本恢复异常，请稍后重试！");
        }
    }

    private void loadBillsOfAccount(final AVObject avObject) {
        AVUser user = AVUser.getCurrentUser();
        // Assumes a logged-in user, because restoreAccount is reached only from list entries
        // loaded with one.
        if (user.getCreatedAt().getTime() > 1609430400000L) {
            billTableName = BillModel.class.getSimpleName() + "_" + DateUtils.format(user.getCreatedAt().getTime(), "yyyy");
        }

        // Subquery limiting bills to those whose account pointer matches the restored account's
        // objectId.
        AVQuery<AVObject> accountQuery = new AVQuery<>(AccountModel.class.getSimpleName());
        accountQuery.whereEqualTo("objectId", avObject.getObjectId());

        AVQuery<AVObject> query = new AVQuery<>(billTableName);
        query.orderByDescending("updatedAt");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereMatchesQuery("account", accountQuery);
        query.include("account");
        query.include("assets");
        // Only live bills (delete 0) of the account are fetched. Bills still in the recycle bin
        // stay there.
        query.whereEqualTo("delete", 0);
        query.limit(pageSize);
        query.skip(pageIndex * pageSize);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // Saves each page locally and queues the bills with assets. Nothing is added
                    // to the visible list.
                    parseBills(list, true);
                    if (list != null && list.size() == pageSize) {
                        pageIndex ++;
                        loadBillsOfAccount(avObject);
                    } else {
                        // The batch sync runs once after the last page. The queue is cleared in
                        // its callback whether or not the sync failed.
                        if (billsToCache.size() > 0) {
                            AssetSyncService.syncBills(billsToCache, new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    billsToCache.clear();
                                }
                            });
                        }
                        dismissProgressDialog();
                        // MessageEvent 1006 is posted here (and when a page fails, for the account and
                        // the pages saved before it) as well as after a single bill restore.
                        EventBus.getDefault().post(new MessageEvent(1006));
                    }
                } else {
                    dismissProgressDialog();
                    ToastUtils.show("账本恢复异常，请稍后重试！");
                    EventBus.getDefault().post(new MessageEvent(1006));
                }
            }
        });
    }
}
