// Stand-in for the old WeChat SDK's WXMediaMessage: what a share request carries. Not the real SDK.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    /** The shared content: an image or a web page. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public byte[] thumbData;
    public String title;
    public String description;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
