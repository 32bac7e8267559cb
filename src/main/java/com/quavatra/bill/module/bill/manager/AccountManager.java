package com.quavatra.bill.module.bill.manager;

import com.quavatra.bill.module.bill.model.AccountModel;

/**
 * The account book that the bill screens show and write to.
 */
public class AccountManager {

    private static AccountModel currentAccount;

    /** The current account book; null is the default book. */
    public static AccountModel getCurrentAccount() {
        return currentAccount;
    }
}
