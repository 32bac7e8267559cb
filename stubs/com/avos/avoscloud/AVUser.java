// Stand-in for the LeanCloud client's AVUser: users are objects of class "_User" kept in this
// process; log-in with third-party auth data finds or creates the user of that platform and
// openid. No field is preset (nothing grants VIP or any paid state). Not the real SDK.
package com.avos.avoscloud;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AVUser extends AVObject {

    /** Null until a log-in completes, and again after logOut. */
    private static AVUser currentUser;

    AVUser() {
        super(LocalStore.USER_CLASS);
    }

    public static synchronized AVUser getCurrentUser() {
        return currentUser;
    }

    public static synchronized void logOut() {
        currentUser = null;
    }

    /** The token and openid a platform's sign-in returned, as passed to loginWithAuthData. */
    public static class AVThirdPartyUserAuth {
        final String accessToken;
        final String expiredAt;
        final String snsType;
        final String userId;

        public AVThirdPartyUserAuth(String accessToken, String expiredAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expiredAt = expiredAt;
            this.snsType = snsType;
            this.userId = userId;
        }
    }

    /**
     * Finds the user whose authData holds this platform and openid, or creates one, and makes it
     * the current user just before the callback runs. Empty token or openid is an error.
     */
    public static void loginWithAuthData(final AVThirdPartyUserAuth auth, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        if (auth == null || TextUtils.isEmpty(auth.snsType) || TextUtils.isEmpty(auth.userId)
                || TextUtils.isEmpty(auth.accessToken)) {
            error = new AVException(AVException.OTHER_CAUSE, "Invalid authData: token and openid are required.");
        } else {
            user = findOrCreate(auth);
        }
        final AVUser result = user;
        final AVException failure = error;
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    synchronized (AVUser.class) {
                        currentUser = result;
                    }
                }
                if (callback != null) {
                    callback.done(result, failure);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static AVUser findOrCreate(AVThirdPartyUserAuth auth) {
        synchronized (LocalStore.class) {
            Map<String, Object> found = null;
            for (Map<String, Object> record : LocalStore.all(LocalStore.USER_CLASS)) {
                Object authData = record.get("authData");
                if (authData instanceof Map) {
                    Object platform = ((Map<String, Object>) authData).get(auth.snsType);
                    if (platform instanceof Map && auth.userId.equals(((Map<String, Object>) platform).get("openid"))) {
                        found = record;
                        break;
                    }
                }
            }
            Map<String, Object> platform = new HashMap<>();
            platform.put("openid", auth.userId);
            platform.put("access_token", auth.accessToken);
            platform.put("expires_at", auth.expiredAt);
            if (found == null) {
                found = LocalStore.create(LocalStore.USER_CLASS);
                found.put("username", LocalStore.newId());
                found.put("authData", new HashMap<String, Object>());
            }
            ((Map<String, Object>) found.get("authData")).put(auth.snsType, platform);
            AVUser user = new AVUser();
            user.load(found);
            return user;
        }
    }

    public static final Creator<AVUser> CREATOR = new Creator<AVUser>() {
        @Override
        public AVUser createFromParcel(Parcel source) {
            source.readString();
            return (AVUser) fromStore(LocalStore.USER_CLASS, source.readString());
        }

        @Override
        public AVUser[] newArray(int size) {
            return new AVUser[size];
        }
    };
}
