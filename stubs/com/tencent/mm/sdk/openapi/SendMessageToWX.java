// Stand-in for the old WeChat SDK's SendMessageToWX: a share request (scene 0 chat, 1 timeline). Not the real SDK.
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
    }
}
