package com.quavatra.bill.vip;

import com.avos.avoscloud.AVUser;

/**
 * The logged-in user's VIP record.
 */
public class VipManager {

    /** Reads the user's record from the cloud again (the VIP end date is kept on it). */
    public static void refreshConfig() {
        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            user.fetchInBackground(null);
        }
    }
}
