/*
 * Holds the fields parsed from the token reply; any of them may be null when the request or
 * parsing fails.
 */
package com.velnetor.dbo.sdk.resp;

public class TokenResp {

    public String respStat;
    public String respMsg;
    public String webToken;

    @Override
    public String toString() {
        return "TokenResp{" +
                "respstat='" + respStat + '\'' +
                ", respmsg='" + respMsg + '\'' +
                ", webToken='" + webToken + '\'' +
                '}';
    }
}
