// Stand-in for the old WeChat SDK's SendAuth: the sign-in request and its answer. Not the real SDK.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String token;
        /** Lifetime of the token, in seconds. */
        public int expireDate;
        public String state;
    }
}
