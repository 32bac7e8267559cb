/*
 * Records the current user's sign-in for today, then reports how many days the user has signed in.
 * It looks for a SignIn row with this user and today's "yyyyMMdd". If none is found it saves one,
 * and in either case it then counts all of the user's rows. Each failure, including having no
 * logged-in user, reaches the callback as count 0 with the exception.
 */
package com.quavatra.bill.module.settings.show;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.DateUtils;

import java.util.List;

/**
 * Daily sign-in: one row of the cloud class "SignIn" (user, day "yyyyMMdd") per user and day.
 */
public class SignInHelper {

    private static final String CLASS_NAME = "SignIn";

    /** Records today's sign-in once, then answers the user's number of days signed in. */
    public static void signIn(final CountCallback callback) {
        final AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            // With no logged-in user, the callback gets 0 and an error right away, and no query is
            // sent.
            callback.done(0, new AVException(AVException.OTHER_CAUSE, "请先登录"));
            return;
        }
        final String today = DateUtils.format(System.currentTimeMillis(), "yyyyMMdd");
        AVQuery<AVObject> query = new AVQuery<>(CLASS_NAME);
        query.whereEqualTo("user", user);
        query.whereEqualTo("day", today);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e != null) {
                    callback.done(0, e);
                } else if (list.isEmpty()) {
                    AVObject signIn = new AVObject(CLASS_NAME);
                    signIn.put("user", user);
                    signIn.put("day", today);
                    signIn.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e != null) {
                                callback.done(0, e);
                            } else {
                                // The count runs after the save finishes, so it already includes
                                // today.
                                countDays(user, callback);
                            }
                        }
                    });
                } else {
                    countDays(user, callback);
                }
            }
        });
    }

    private static void countDays(AVUser user, CountCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>(CLASS_NAME);
        query.whereEqualTo("user", user);
        // There is one row per signed-in day, so the row count is the number of days.
        query.countInBackground(callback);
    }
}
