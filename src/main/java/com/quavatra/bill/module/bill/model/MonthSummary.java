package com.quavatra.bill.module.bill.model;

/**
 * One month of the year summary: its time range and the sums of its bills (not stored).
 */
public class MonthSummary {
    public long startTime;
    public long endTime;
    public int count;
    public double income;
    public double expend;
    public double balance;
}
