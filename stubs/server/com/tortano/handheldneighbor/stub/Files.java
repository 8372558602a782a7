// Part of the backend stand-in: keeps uploaded pictures in memory and serves them back at
// http://127.0.0.1:<port>/files/<name> on the stand-in's own HTTP server.
package com.tortano.handheldneighbor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Files {
    private static final Pattern FILE_PART = Pattern.compile("name=\"([^\"]*)\"; filename=");

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final String base;

    Files(HttpServer http) {
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/files/";
        http.createContext("/files", this::serve);
    }

    /** Keeps the picture and gives its URL. */
    String store(byte[] data, String name) {
        String key = (files.size() + 1) + "_" + name;
        files.put(key, data);
        return base + key;
    }

    /** The file parts of a multipart body, by field name, in their order. */
    static Map<String, List<byte[]>> parts(String contentType, byte[] body) {
        Map<String, List<byte[]>> parts = new HashMap<>();
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            return parts;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = FILE_PART.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                parts.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                        .add(part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }
        exchange.close();
    }
}
