// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is reached. It keeps the
// registered app id and every request sent, so a test can see what was shared; sendReq returns true.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXApiImpl implements IWXAPI {
    public final String appId;
    public String registeredAppId;
    public final List<SendMessageToWX.Req> sentRequests = new ArrayList<>();

    WXApiImpl(String appId) {
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        registeredAppId = appId;
        return true;
    }

    @Override
    public boolean sendReq(SendMessageToWX.Req req) {
        sentRequests.add(req);
        return true;
    }
}
