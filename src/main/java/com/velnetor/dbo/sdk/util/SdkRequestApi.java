/*
 * Requests a web token by sending four user fields to a fixed endpoint under BASE_URL and parsing
 * the JSON reply into a TokenResp.
 */
package com.velnetor.dbo.sdk.util;

import com.velnetor.dbo.sdk.resp.TokenResp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkRequestApi {
    /**
     * TokenFetchTask also uses this to build the wallet page address.
     */
    public static final String BASE_URL = "http://api-test.redpacket.example/";


    public static TokenResp fetchWebToken(String partnerId, String custUid, String nickName, String avatar) {
        String url = BASE_URL + "demo/v1/rongyun/redEnvelope/getWebToken.shtml";
        Map<String, Object> parm = new HashMap<>();
        parm.put("partnerId", partnerId);
        parm.put("custUid", custUid);
        parm.put("nickName", nickName);
        parm.put("avatar", avatar);
        String info = SdkHttpUtil.request(url, parm);
        TokenResp tokenResp = new TokenResp();
        // A new object is returned on every path; a null reply leaves all its fields null.
        if (info != null) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                // webToken is optional and becomes null when absent, but respmsg and respstat are
                // required. Fields are assigned only after all three reads, so a missing respstat
                // leaves all three null.
                String webToken = jsonObject.optString("webToken", null);
                String respmsg = jsonObject.getString("respmsg");
                String respstat = jsonObject.getString("respstat");

                tokenResp.webToken = webToken;
                tokenResp.respMsg = respmsg;
                tokenResp.respStat = respstat;
            } catch (JSONException e) {

            }

        }
        return tokenResp;
    }

}
