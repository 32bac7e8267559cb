package com.quavatra.bill.module.settings.account;

/**
 * How the bills tab groups bills into a period.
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
}
