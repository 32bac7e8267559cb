// Stand-in for the old WeChat SDK's IWXAPI: requests are kept, not sent; a sign-in request is
// answered on this device. Not the real SDK.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Always true here: this replacement takes every request, so share paths run to sendReq. */
    boolean isWXAppInstalled();

    /**
     * Keeps the request in memory and reports it accepted. A SendAuth.Req is answered as WeChat
     * does, by starting the app's .wxapi.WXEntryActivity, with a local identity.
     */
    boolean sendReq(BaseReq req);

    /** Hands the answer carried by an intent to WXEntryActivity to the handler; false if none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
