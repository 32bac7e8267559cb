// Stand-in for the QQ Open SDK's Tencent: signing in returns a local identity made on this device
// (its openid is kept in SharedPreferences, so it stays the same); a share request is kept in
// memory and reported complete. Nothing is sent anywhere. Not the real SDK.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Tencent {

    /** Lifetime of a token, in seconds (90 days). */
    private static final long EXPIRES_IN = 90L * 24 * 60 * 60;

    /** Every share request made in this process, as given. */
    static final List<Bundle> SHARED = new ArrayList<>();

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** Reports {"ret":0, "openid", "access_token", "expires_in"} through onComplete. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", deviceOpenId());
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US));
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(response);
                }
            }
        });
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        keep(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        keep(params, listener);
    }

    private void keep(Bundle params, final IUiListener listener) {
        synchronized (SHARED) {
            SHARED.add(new Bundle(params));
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    try {
                        listener.onComplete(new JSONObject().put("ret", 0));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }

    /** Made on first sign-in and kept, so this device always signs in as the same QQ user. */
    private String deviceOpenId() {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = appContext.getSharedPreferences("tencent_stand_in", Context.MODE_PRIVATE);
        String openId = prefs.getString("openid_" + appId, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            prefs.edit().putString("openid_" + appId, openId).commit();
        }
        return openId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
