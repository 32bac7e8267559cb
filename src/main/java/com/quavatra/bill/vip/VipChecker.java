package com.quavatra.bill.vip;

import com.avos.avoscloud.AVUser;

import java.util.Date;

/**
 * The user's VIP state, from the membership end date kept on the user.
 */
public class VipChecker {

    /** 0 an active VIP, 2 an expired one, 1 not a VIP (also with no user). */
    public static int getVipType(AVUser user) {
        Date expire = getVipExpire(user);
        if (expire == null) {
            return 1;
        }
        return expire.after(new Date()) ? 0 : 2;
    }

    /** The end of the user's membership, null when the user never was a VIP. */
    public static Date getVipExpire(AVUser user) {
        return user == null ? null : user.getDate("vipExpire");
    }
}
