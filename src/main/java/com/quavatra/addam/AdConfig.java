package com.quavatra.addam;

/**
 * Ad position ids of the GDT network, as AdIds holds the other network's.
 */
public final class AdConfig {

    // 信息流原生模板广告
    public static String NATIVE_EXPRESS_POS_ID = "GDT_ID_NATIVE_EXPRESS";
}
