package com.quavatra.bill.vip;

import com.avos.avoscloud.AVUser;

import java.util.Date;

/**
 * The user's VIP state, from the membership end date kept on the user.
 */
public class VipChecker {

    /** 0 an active VIP, 2 an expired one, 1 not a VIP (also with no user). */
    public static int getVipType(AVUser user) {
        Date expire = user == null ? null : user.getDate("vipExpire");
        if (expire == null) {
            return 1;
        }
        return expire.after(new Date()) ? 0 : 2;
    }
}
