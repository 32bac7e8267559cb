// Stand-in for the old WeChat SDK's IWXAPI: requests are kept, not sent. Not the real SDK.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Always true here: this replacement takes every request, so share paths run to sendReq. */
    boolean isWXAppInstalled();

    /** Keeps the request in memory and reports it accepted. */
    boolean sendReq(BaseReq req);
}
