// Stand-in for the old WeChat SDK's WXWebpageObject: a web page to share. Not the real SDK.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
