package com.quavatra.bill.module.bill.model;

/**
 * One entry of an asset's balance history (AssetsModel.values): the balance after it, its time,
 * and for a bill's entry the bill's name and objectId.
 */
public class AssetsValueRecord {
    public double value;
    public long time;
    public String des;
    public String id;
}
