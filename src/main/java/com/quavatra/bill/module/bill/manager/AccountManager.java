package com.quavatra.bill.module.bill.manager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account books: the one that the bill screens show and write to, and the list of them.
 * A logged-in user's books are also kept in the cloud class "AccountModel" (user, name, delete).
 */
public class AccountManager {

    // _id of the current book; 0 is the default book.
    private static final String KEY_CURRENT = "current_account";
    private static AccountModel currentAccount;

    /** Reads back the current book; called once by the Application. */
    public static void init() {
        currentAccount = null;
        long id = PrefUtils.getLong(KEY_CURRENT);
        if (id > 0) {
            try {
                currentAccount = DatabaseHelper.getDao(AccountModel.class).queryForId((int) id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /** The current account book; null is the default book. */
    public static AccountModel getCurrentAccount() {
        return currentAccount;
    }

    public static void setCurrentAccount(AccountModel account) {
        currentAccount = account;
        PrefUtils.putLong(KEY_CURRENT, account == null ? 0 : account._id);
    }

    /** The local books, without the default one; never null. */
    public static List<AccountModel> getAllAccounts() {
        try {
            return DatabaseHelper.getDao(AccountModel.class).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** Inserts the book locally, keeping its objectId. */
    public static void save(AccountModel account) {
        DatabaseHelper.save(account);
    }

    /** The book of a cloud row; null in, null out. */
    public static AccountModel fromAVObject(AVObject object) {
        if (object == null) {
            return null;
        }
        AccountModel account = new AccountModel();
        account.objectId = object.getObjectId();
        account.name = object.getString("name");
        account.delete = object.getInt("delete");
        return account;
    }

    /** Adds a book locally; for a logged-in user also in the cloud, whose objectId is then kept. */
    public static AccountModel add(String name) {
        final AccountModel account = new AccountModel();
        account.name = name;
        save(account);
        if (AVUser.getCurrentUser() != null) {
            final AVObject object = new AVObject(AccountModel.class.getSimpleName());
            object.put("user", AVUser.getCurrentUser());
            object.put("name", name);
            object.put("delete", 0);
            object.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        account.objectId = object.getObjectId();
                        DatabaseHelper.update(account, Collections.<String, Object>singletonMap("_id", account._id));
                    }
                }
            });
        }
        return account;
    }

    /**
     * Deletes the book and its bills here. Its cloud row is only marked delete = 1, so the recycle
     * bin can restore it with its bills within 30 days.
     */
    public static void delete(AccountModel account) {
        try {
            // The cloud objectId may have come after the caller read the book.
            DatabaseHelper.getDao(AccountModel.class).refresh(account);
            DeleteBuilder<BillModel, Integer> bills = DatabaseHelper.deleteBuilder(BillModel.class);
            bills.where().eq("account", account);
            bills.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        DatabaseHelper.delete(account);
        if (currentAccount != null && currentAccount._id == account._id) {
            setCurrentAccount(null);
        }
        if (account.objectId != null) {
            AVObject object = AVObject.createWithoutData(AccountModel.class.getSimpleName(), account.objectId);
            object.put("delete", 1);
            object.saveInBackground();
        }
    }
}
