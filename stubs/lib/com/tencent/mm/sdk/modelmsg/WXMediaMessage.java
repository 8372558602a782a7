// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.modelmsg): a share message (title, description,
// thumbnail bytes) around a web page object.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
