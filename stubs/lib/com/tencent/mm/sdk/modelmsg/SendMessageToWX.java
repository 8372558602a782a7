// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.modelmsg): the "send a message" request that
// IWXAPI.sendReq takes.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
    public static class Req {
        public String transaction;
        public WXMediaMessage message;
    }
}
