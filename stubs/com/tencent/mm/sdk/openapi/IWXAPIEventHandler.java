// Stand-in for the old WeChat SDK's IWXAPIEventHandler: receives what WeChat hands back to the
// app's WXEntryActivity. Not the real SDK.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
