// Stand-in for the old WeChat SDK's BaseResp: WeChat's answer to a request. Not the real SDK.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
    /** 0 when the user agreed. */
    public int errCode;
    public String errStr;
    public String openId;
}
