// Stand-in for the old WeChat SDK's BaseReq: a request handed to IWXAPI.sendReq. Not the real SDK.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
