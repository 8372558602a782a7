/*
 * Carries only the UTF-8 body text that HttpClientHelper read, with no status or headers.
 */
package com.dalretec.miaodou.sdk.common.http;

public class HttpResponse {

    private String body;

    public HttpResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
