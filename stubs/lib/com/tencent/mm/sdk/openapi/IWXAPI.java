// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): the API handle the app registers and
// sends share requests through. The implementation is WXApiImpl, which only records what it is given.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
