// Part of the stand-in for the app's backend: the wallet's web token (url_get_webtoken), and a
// stand-in for the red-packet billing server's token operation, which the SDK reaches at its fixed
// URL through the JVM's HTTP proxy setting (http.proxyHost/http.proxyPort point at this server).
package com.tortano.handheldneighbor.stub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

class WalletApis {
    private final BackendServer server;

    WalletApis(BackendServer server) {
        this.server = server;
        server.apis.put("url_get_webtoken", this::webToken);
        // The SDK asks for a token under this path (SdkRequestApi.fetchWebToken).
        server.contexts.put("/demo/v1/", this::redPacketToken);
    }

    private Object webToken(JSONObject request) {
        server.auth(request);
        JSONObject answer = new JSONObject();
        answer.put("webToken", UUID.randomUUID().toString().replace("-", ""));
        return answer;
    }

    /** Form fields partnerId, custUid, nickName, avatar; a known partnerId gets a token. */
    private void redPacketToken(HttpExchange exchange) throws IOException {
        String partnerId = null;
        for (String field : new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("partnerId=")) {
                partnerId = URLDecoder.decode(field.substring(10), "UTF-8");
            }
        }
        JSONObject answer = new JSONObject();
        boolean known = server.db.getJSONArray("wallet_partners").contains(partnerId);
        answer.put("respstat", known ? "0000" : "0001");
        answer.put("respmsg", known ? "OK" : "Unknown partner");
        answer.put("webToken", known ? UUID.randomUUID().toString().replace("-", "") : "");
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
