package com.velnetor.dbo.sdk.util;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SdkHttpUtil {

    /**
     * Posts the non-null params form-encoded and returns the response body, or null if the
     * request fails.
     */
    public static String request(String url, Map<String, Object> params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                body.add(entry.getKey(), entry.getValue().toString());
            }
        }
        try {
            return new OkHttpClient().newCall(new Request.Builder().url(url).post(body.build()).build())
                    .execute().body().string();
        } catch (IOException e) {
            return null;
        }
    }
}
