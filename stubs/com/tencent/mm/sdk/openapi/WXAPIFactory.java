// Stand-in for the old WeChat SDK's WXAPIFactory: makes an IWXAPI that keeps every request in
// memory (a static list) and sends nothing. Not the real SDK.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class WXAPIFactory {

    /** Every request passed to sendReq in this process, in order. */
    static final List<BaseReq> SENT = new ArrayList<>();

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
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
                return true;
            }
        };
    }
}
