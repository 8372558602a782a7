/*
 * Opens one HttpURLConnection per call, sends the method, the headers and an optional UTF-8 body,
 * then reads the whole response into an HttpResponse as UTF-8 text. get and post differ only in
 * the method name they pass to request. The connection is disconnected in a finally block, whether
 * the read succeeds or throws.
 */
package com.dalretec.miaodou.sdk.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Blocking HTTP calls on HttpURLConnection; a POST body is sent as given (form-encoded by the
 * caller).
 */
public class HttpClientHelper {

    public HttpResponse get(String url, Map<String, String> headers, String body) throws IOException {
        return request("GET", url, headers, body);
    }

    public HttpResponse post(String url, Map<String, String> headers, String body) throws IOException {
        return request("POST", url, headers, body);
    }

    private HttpResponse request(String method, String url, Map<String, String> headers, String body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // Connect and read each give up after 15 seconds with an IOException.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // headers must be non-null; an empty map sends only the default headers.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body writes nothing.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // A status of 400 or more makes getInputStream throw, so error bodies reach the caller
            // only as an IOException.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bo.write(buffer, 0, n);
            }
            in.close();
            return new HttpResponse(bo.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
