package com.quavatra.bill.module.settings.account;

import com.quavatra.base.util.PrefUtils;

/**
 * How the bills tab groups bills into a period; kept in the preferences.
 */
public class AccountSettings {

    private static AccountSettings instance;

    /** 0 a month from startDay, 1 a year, 2 everything. */
    public int cycle = 0;
    /** Day of the month a monthly period starts on. */
    public int startDay = 1;

    public static synchronized AccountSettings getInstance() {
        if (instance == null) {
            instance = new AccountSettings();
        }
        return instance;
    }

    /** Reads the stored period; called once by the Application. */
    public void load() {
        cycle = (int) PrefUtils.getLong("account_cycle");
        startDay = Math.max(1, (int) PrefUtils.getLong("account_start_day"));
    }

    public void save() {
        PrefUtils.putLong("account_cycle", cycle);
        PrefUtils.putLong("account_start_day", startDay);
    }
}
