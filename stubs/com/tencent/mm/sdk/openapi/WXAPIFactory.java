// Stand-in for the old WeChat SDK's WXAPIFactory: makes an IWXAPI that keeps every request in
// memory (a static list) and sends nothing. A sign-in is answered with a local identity: an openid
// made on first sign-in and kept in SharedPreferences, and a new token. Not the real SDK.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WXAPIFactory {

    /** Every request passed to sendReq in this process, in order. */
    static final List<BaseReq> SENT = new ArrayList<>();

    /** The answer to a sign-in, as the intent to WXEntryActivity carries it. */
    private static final String EXTRA_TOKEN = "_stand_in_auth_token";
    private static final String EXTRA_OPENID = "_stand_in_auth_openid";
    private static final String EXTRA_STATE = "_stand_in_auth_state";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                synchronized (SENT) {
                    SENT.add(req);
                }
                if (req instanceof SendAuth.Req) {
                    final Intent answer = new Intent().setClassName(app, app.getPackageName() + ".wxapi.WXEntryActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(EXTRA_TOKEN, newId())
                            .putExtra(EXTRA_OPENID, deviceOpenId(app))
                            .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            app.startActivity(answer);
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getStringExtra(EXTRA_TOKEN) == null) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.token = intent.getStringExtra(EXTRA_TOKEN);
                resp.openId = intent.getStringExtra(EXTRA_OPENID);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                resp.expireDate = 7200;
                handler.onResp(resp);
                return true;
            }
        };
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Made on first sign-in and kept, so this device always signs in as the same WeChat user. */
    private static String deviceOpenId(Context app) {
        SharedPreferences prefs = app.getSharedPreferences("wechat_stand_in", Context.MODE_PRIVATE);
        String openId = prefs.getString("openid", null);
        if (openId == null) {
            openId = "o" + newId();
            prefs.edit().putString("openid", openId).commit();
        }
        return openId;
    }
}
