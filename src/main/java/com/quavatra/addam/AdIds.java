package com.quavatra.addam;

/**
 * Ad id strings per app. AdHelper rewrites appId in its GDT branch before each SplashAD is created
 * and reads the B slot ids for splashes and billSlotIdC for the reward video.
 */
public final class AdIds {
	
	public static String appId = "";
	
	//记账
	public static String billSlotIdA = "TT_ID_BILL_A";
	public static String billSlotIdB = "TT_ID_BILL_B";
	public static String billSlotIdC = "TT_ID_BILL_C";
	
	public static String girlsSlotIdA = "TT_ID_GIRLS_A";
	public static String girlsSlotIdB = "TT_ID_GIRLS_B";
	public static String girlsSlotIdC = "TT_ID_GIRLS_C";
	
	//安全期
	public static String anquanSlotIdA = "TT_ID_ANQUAN_A";
	public static String anquanSlotIdB = "TT_ID_ANQUAN_B";
	public static String anquanSlotIdC = "TT_ID_ANQUAN_C";
	
	public static String yimaSlotIdA = "TT_ID_YIMA_A";
	public static String yimaSlotIdB = "TT_ID_YIMA_B";
	public static String yimaSlotIdC = "TT_ID_YIMA_C";
	
	public static String familySlotIdA = "TT_ID_FAMILY_A";
	public static String familySlotIdB = "TT_ID_FAMILY_B";
	public static String familySlotIdC = "TT_ID_FAMILY_C";
}
