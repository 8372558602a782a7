// Stand-in for the door-key SDK's own servers, on the backend stand-in's HTTP server: the first-use
// report and the open logs (form field "postdata", as CryptoUtil.encrypt makes it) answer
// {"code":0}; advertisements answer {"code":0,"data":{"ads":[...]}} for the form's community, from
// seed.json's "sdk_ads". The SDK names its own hosts; tests reach this server through the JVM's
// http.proxyHost/http.proxyPort (pom.xml), so only the paths count here.
package com.tortano.handheldneighbor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalretec.miaodou.sdk.common.util.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the door-key SDK's own paths on the same HTTP server. The constructor creates empty
 * tables and puts one handler per path into server.contexts, which must happen before start binds
 * them. Each handler parses the URL-encoded form, runs its service under the server's lock and
 * writes the JSON answer. The first-use and open-log services decrypt postdata and append the
 * result to a table; the advertisement service filters sdk_ads by community.
 */
class DoorKeySdkServer {

    /**
     * Turns the decoded form into the answer; any exception it throws becomes a code 1 answer.
     */
    interface Service {
        JSONObject call(Map<String, String> form) throws Exception;
    }

    private final BackendServer server;

    DoorKeySdkServer(BackendServer server) {
        this.server = server;
        // These tables replace any seeded ones of the same name, so they start empty.
        for (String table : new String[]{"sdk_first_uses", "sdk_open_logs"}) {
            server.db.put(table, new JSONArray());
        }
        // A first-use post decrypts to one object and an open-log post to an array; keep accepts
        // both.
        path("/pservice/sdkService.aspx", form -> keep("sdk_first_uses", JSON.parseObject(CryptoUtil.decrypt(form.get("postdata")))));
        path("/pservice/regOpenLogService.aspx", form -> keep("sdk_open_logs", JSON.parseArray(CryptoUtil.decrypt(form.get("postdata")))));
        path("/mdserver/service/advertisement", this::ads);
    }

    private void path(String path, Service service) {
        server.contexts.put(path, exchange -> answer(exchange, service));
    }

    private JSONObject keep(String table, Object rows) {
        if (rows instanceof JSONArray) {
            // An array's items become separate rows, and a single object becomes one row.
            server.db.getJSONArray(table).addAll((JSONArray) rows);
        } else {
            server.db.getJSONArray(table).add(rows);
        }
        return JSON.parseObject("{\"code\":0}");
    }

    private JSONObject ads(Map<String, String> form) {
        JSONArray ads = new JSONArray();
        for (Object row : server.db.getJSONArray("sdk_ads")) {
            // Rows are returned as stored; a row without community throws, which becomes a code 1
            // answer.
            if (((JSONObject) row).getString("community").equals(form.get("community"))) {
                ads.add(row);
            }
        }
        JSONObject data = new JSONObject();
        data.put("ads", ads);
        JSONObject answer = JSON.parseObject("{\"code\":0}");
        answer.put("data", data);
        return answer;
    }

    private void answer(HttpExchange exchange, Service service) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            // Splitting at the first '=' keeps any later '=' in the value; a field with no '='
            // maps to "", so "a=1&b" gives a → 1 and b → "".
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        JSONObject answer;
        try {
            // Locks the same monitor as BackendServer's synchronized methods, so these handlers
            // never overlap the /api operations.
            synchronized (server) {
                answer = service.call(form);
            }
        } catch (Exception e) {
            answer = new JSONObject();
            answer.put("code", 1);
            // The error names only the exception's simple class name; still HTTP 200.
            answer.put("status", JSON.parseObject("{\"error_code\":1,\"error_msg\":\"" + e.getClass().getSimpleName() + "\"}"));
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
