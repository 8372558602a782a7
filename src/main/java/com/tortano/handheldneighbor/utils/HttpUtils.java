/*
 * Sends form-encoded POST requests through one shared OkHttp client, with the JSON payload carried
 * as a single form field.
 */
package com.tortano.handheldneighbor.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * okHttp的Http请求辅助类
 */
public class HttpUtils {
    /**
     * One shared client, so all calls reuse the same connection pool; connect and read each time
     * out after 7 seconds.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(7000, TimeUnit.MILLISECONDS)
            .readTimeout(7000, TimeUnit.MILLISECONDS)
            .build();  //默认的okHttp请求客户端，使用系统默认的证书和主机名校验

    /**
     * 发送一个post请求，json放在表单字段requestjson中
     * @param url
     * @param json
     * @param callback
     */
    public static void postJson(String url, String json, Callback callback) {
        FormBody requestBody = new FormBody.Builder()
                .add("requestjson", json)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "text/plain")
                .post(requestBody).build();
        // enqueue returns at once and OkHttp calls the callback on a background thread, so UI
        // updates must be posted to the main thread.
        client.newCall(request).enqueue(callback);
    }
}
