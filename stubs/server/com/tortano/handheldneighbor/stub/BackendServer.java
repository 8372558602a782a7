// Stand-in for the app's backend, for tests and local runs. One URL (/api) takes POSTs whose form
// field or multipart part "requestjson" holds JSON; its apiId picks the operation. Every answer is
// {"status":{"err_code","err_msg"},"bizobj":...} with HTTP 200. The file parts of a multipart POST are
// kept and served back under /files/<name>; the operation finds their names in the request under the
// part's name. State lives in memory, seeded from seed.json next to this class on the classpath.
package com.tortano.handheldneighbor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Routes every /api POST through one path: serve pulls out the requestjson text, keepFiles stores
 * the file parts and adds their names to the parsed request, call looks up the apiId in apis and
 * runs the operation under the server's lock, and serve wraps the result or the error in the
 * status envelope. The constructor parses seed.json into db first and then hands itself to helper
 * classes such as DoorApis and DoorKeySdkServer, which add tables to db, operations to apis and
 * handlers to contexts. start must come after all of that, since it binds contexts only once.
 * Operations share db, files and the SMS code maps, and they change rows in place.
 */
public class BackendServer {

    /**
     * One operation: it gets the parsed request, with any uploaded file names already added, and
     * its return value becomes bizobj; it throws ApiError to answer with a business error.
     */
    interface Api {
        Object call(JSONObject request);
    }

    /** An answer with a non-zero err_code. */
    static class ApiError extends RuntimeException {
        /**
         * Sent as err_code, while the message becomes err_msg; any other RuntimeException is
         * answered with code "1" and its toString.
         */
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * err_code returned by auth when the userid is unknown or the token does not match the user's
     * latest login.
     */
    private static final String EXPIRED = "9999999";

    /**
     * apiId to operation; it is filled only during construction, by this class and its helpers,
     * and is read inside the synchronized call.
     */
    final Map<String, Api> apis = new HashMap<>();
    /**
     * seed.json parsed once; each table is a JSONArray under its name, helpers add more tables,
     * and operations change the rows in place, so the changes are visible through table().
     */
    final JSONObject db;
    /** Paths served besides /api: other hosts' operations, reached through the proxy setting. */
    final Map<String, HttpHandler> contexts = new HashMap<>();
    /**
     * Served name to bytes: seeded from db's "files" object (Base64 text), plus uploads stored by
     * keepFiles under "<counter>-<filename>".
     */
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * Pending codes keyed "type:tel"; a code is removed once used, and a newer code for the same
     * key replaces the older one.
     */
    private final Map<String, String> codes = new HashMap<>();
    /**
     * Latest code per phone for tests to read; unlike codes, entries here are never removed on
     * use.
     */
    private final Map<String, String> lastCodes = new HashMap<>();
    private final List<String> errorLogs = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Next userid handed out by register.
     */
    private int nextId = 2001;
    /**
     * Counter prefixed to upload names, so two uploads with the same filename get different names.
     */
    private int nextFile = 1;
    private HttpServer http;

    /**
     * seed.json must sit beside this class on the classpath, because getResourceAsStream gives
     * null otherwise and readAll then fails. db is parsed before the helpers are built, because
     * they put their tables straight into it.
     */
    private BackendServer() throws IOException {
        db = JSON.parseObject(new String(readAll(BackendServer.class.getResourceAsStream("seed.json")),
                StandardCharsets.UTF_8));
        // seed.json must have a "files" object; each value is Base64 text decoded into the served
        // bytes.
        for (Map.Entry<String, Object> file : db.getJSONObject("files").entrySet()) {
            files.put(file.getKey(), Base64.getDecoder().decode((String) file.getValue()));
        }
        apis.put("url_user_send_sms", this::sendSms);
        apis.put("url_user_register", this::register);
        apis.put("url_user_reset_pwd", this::resetPassword);
        apis.put("url_user_login", this::login);
        apis.put("url_update_error_log", this::errorLog);
        apis.put("url_user_down_keylist", this::downKeyList);
        apis.put("url_check_update", this::checkUpdate);
        // The helper objects are not kept: their constructors register their operations and paths
        // into this server, which is all they are needed for.
        new LifeApis(this);
        new WalletApis(this);
        new DoorApis(this);
        new DoorKeySdkServer(this);
        new PostsApis(this);
        new LeShareApis(this);
    }

    /**
     * Binds to the loopback address only; backlog 0 lets the system pick its default.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/api", server::serve);
        // contexts is copied into the HTTP server here, once, so a path added after start is never
        // served.
        server.contexts.forEach(server.http::createContext);
        server.http.createContext("/files/", server::serveFile);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        // The port comes from the system property backend.port, with 18765 when it is unset.
        int port = Integer.getInteger("backend.port", 18765);
        start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/api");
    }

    /** The last SMS code issued to this phone, or null. */
    public synchronized String lastCode(String tel) {
        return lastCodes.get(tel);
    }

    /** A table of the stand-in's state (seed.json's arrays and those the operations add), live: a test may change a row as an operator would. */
    public synchronized JSONArray table(String name) {
        return db.getJSONArray(name);
    }

    /** seed.json's release entry, live as table() is. */
    public synchronized JSONObject release() {
        return db.getJSONObject("release");
    }

    /** The error_msg texts received by url_update_error_log, oldest first. */
    public synchronized List<String> errorLogs() {
        return new ArrayList<>(errorLogs);
    }

    /**
     * Always answers HTTP 200, whatever happens; success or failure is reported only in status.
     * Only RuntimeExceptions are caught, so an IOException while reading the body escapes to the
     * HTTP server.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject answer = new JSONObject();
        JSONObject status = new JSONObject();
        answer.put("status", status);
        try {
            byte[] body = readAll(exchange.getRequestBody());
            // A body without requestjson gives null text, which fastjson parses to null; call then
            // turns that into an ApiError.
            JSONObject request = JSON.parseObject(requestJson(type, body));
            keepFiles(type, body, request);
            answer.put("bizobj", call(request));
            status.put("err_code", "0");
            status.put("err_msg", "");
        } catch (RuntimeException e) {
            // Unexpected exceptions are printed for debugging, while ApiErrors are expected
            // answers and are not.
            if (!(e instanceof ApiError)) {
                e.printStackTrace();
            }
            // An error still carries an object as bizobj: login treats a null bizobj as a
            // transport failure.
            answer.put("bizobj", new JSONObject());
            status.put("err_code", e instanceof ApiError ? ((ApiError) e).code : "1");
            status.put("err_msg", e instanceof ApiError ? e.getMessage() : e.toString());
        }
        // The length is the UTF-8 byte count, which sendResponseHeaders needs, not the character
        // count.
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        // The name is whatever follows "/files/" in the path; an unknown name gets 404, and -1
        // tells the HTTP server there is no body.
        byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
        if (file != null) {
            exchange.getResponseBody().write(file);
        }
        exchange.close();
    }

    String fileUrl(String name) {
        // Uses the port actually bound, so it works whatever port start was given; it works only
        // after start, because http is null before that.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + name;
    }

    /** The parts of a multipart body, each with its head; null for another body. */
    private static String[] parts(String contentType, byte[] body) {
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            return null;
        }
        // The boundary is the text after "boundary=" up to any ';', with quotes removed.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so substrings can be turned back into the exact
        // bytes. Example: a body of --B, CRLF, a head with name="a", a blank line, xyz, CRLF, then
        // --B-- splits into "", a part of CRLF + head + CRLF CRLF + "xyz" + CRLF, and "--".
        return new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary));
    }

    /** Keeps each file part of a multipart body and adds its new name to the request under the part's name. */
    private synchronized void keepFiles(String contentType, byte[] body, JSONObject request) {
        String[] parts = parts(contentType, body);
        if (request == null || parts == null) {
            return;
        }
        for (String part : parts) {
            int head = part.indexOf("\r\n\r\n");
            // Only a head with name="…"; filename="…" in that order matches, so plain fields such
            // as requestjson are skipped.
            Matcher disposition = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (disposition.find()) {
                // Example: the first upload of part photo with filename a.jpg is stored as
                // "1-a.jpg", the request gets photo ["1-a.jpg"], and the file is served at
                // /files/1-a.jpg.
                String name = nextFile++ + "-" + disposition.group(2);
                // The content runs from after the blank line to before the CRLF that precedes the
                // next boundary.
                files.put(name, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                // Several parts with the same name add to one array instead of replacing one
                // another.
                if (request.getJSONArray(disposition.group(1)) == null) {
                    request.put(disposition.group(1), new JSONArray());
                }
                request.getJSONArray(disposition.group(1)).add(name);
            }
        }
    }

    /**
     * Synchronized on the server, so operations never run at once; DoorKeySdkServer locks the same
     * monitor, so its handlers are kept apart from these as well.
     */
    private synchronized Object call(JSONObject request) {
        if (request == null) {
            throw new ApiError("1", "no requestjson");
        }
        Api api = apis.get(request.getString("apiId"));
        if (api == null) {
            throw new ApiError("1", "unknown apiId " + request.getString("apiId"));
        }
        return api.call(request);
    }

    /** The text of the "requestjson" field, from a multipart or a form-urlencoded body. */
    private static String requestJson(String contentType, byte[] body) throws UnsupportedEncodingException {
        String[] parts = parts(contentType, body);
        if (parts != null) {
            for (String part : parts) {
                int head = part.indexOf("\r\n\r\n");
                if (head >= 0 && part.substring(0, head).contains("name=\"requestjson\"")) {
                    String value = part.substring(head + 4, part.length() - 2);
                    // The part's chars are raw bytes, so they are turned back into bytes and
                    // decoded as UTF-8.
                    return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
        for (String field : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            if (field.startsWith("requestjson=")) {
                // 12 is the length of "requestjson="; the rest is URL-decoded as UTF-8.
                return URLDecoder.decode(field.substring(12), "UTF-8");
            }
        }
        return null;
    }

    private Object sendSms(JSONObject request) {
        String tel = request.getString("tel");
        // %06d zero-pads, so a draw of 42 gives "000042".
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(request.getString("type") + ":" + tel, code);
        lastCodes.put(tel, code);
        // Printed so that someone testing by hand can read the code from the console.
        System.out.println("SMS code for " + tel + " (type " + request.getString("type") + "): " + code);
        return new JSONObject();
    }

    /**
     * The duplicate check runs before useCode, so an already registered phone's pending code is
     * not used up. Registration codes are of type "1", and the new user has no token until login.
     */
    private Object register(JSONObject request) {
        String tel = request.getString("tel");
        if (find("users", "tel", tel) != null) {
            throw new ApiError("1", "This phone number is already registered");
        }
        useCode("1", tel, request.getString("auth_code"));
        JSONObject user = new JSONObject();
        user.put("userid", String.valueOf(nextId++));
        user.put("tel", tel);
        user.put("passwd", request.getString("passwd"));
        user.put("nickname", tel);
        user.put("sex", "0");
        user.put("score", "0");
        user.put("badge", "0");
        user.put("photo", "");
        user.put("intro", "");
        db.getJSONArray("users").add(user);
        return new JSONObject();
    }

    /**
     * Password-reset codes are of type "2", kept apart from registration codes by the key prefix.
     */
    private Object resetPassword(JSONObject request) {
        JSONObject user = find("users", "tel", request.getString("tel"));
        if (user == null) {
            throw new ApiError("1", "This phone number is not registered");
        }
        useCode("2", user.getString("tel"), request.getString("auth_code"));
        user.put("passwd", request.getString("passwd"));
        return new JSONObject();
    }

    private void useCode(String type, String tel, String code) {
        // A null or wrong code throws and leaves the stored code in place, so the user can try
        // again; a right code works only once.
        if (code == null || !code.equals(codes.get(type + ":" + tel))) {
            throw new ApiError("1", "Wrong verification code");
        }
        codes.remove(type + ":" + tel);
    }

    private Object login(JSONObject request) {
        JSONObject user = find("users", "tel", request.getString("tel"));
        if (user == null || !user.getString("passwd").equals(request.getString("passwd"))) {
            throw new ApiError("1", "Wrong phone number or password");
        }
        // Each login replaces the token, so calls still carrying the previous token fail auth with
        // 9999999.
        user.put("token", UUID.randomUUID().toString().replace("-", ""));
        JSONObject answer = new JSONObject();
        for (String field : new String[]{"userid", "tel", "token", "nickname", "sex", "score", "badge", "photo", "intro"}) {
            answer.put(field, user.getString(field));
        }
        return answer;
    }

    /** The user a logged-in call is made for; a stale userid or token gives err_code 9999999. */
    JSONObject auth(JSONObject request) {
        JSONObject user = find("users", "userid", request.getString("userid"));
        // A user who has never logged in has no token and always fails here.
        if (user == null || user.getString("token") == null || !user.getString("token").equals(request.getString("token"))) {
            throw new ApiError(EXPIRED, "Login expired, please log in again");
        }
        return user;
    }

    // Kept without a session check: the crash handler also reports before anyone has logged in.
    private Object errorLog(JSONObject request) {
        errorLogs.add(request.getString("error_msg"));
        return new JSONObject();
    }

    /**
     * Keys belong to a user by phone number, not by userid. A key whose lock or community row is
     * missing throws a NullPointerException, which serve answers with err_code "1".
     */
    private Object downKeyList(JSONObject request) {
        JSONObject user = auth(request);
        JSONArray list = new JSONArray();
        for (Object row : db.getJSONArray("keys")) {
            JSONObject key = (JSONObject) row;
            if (!user.getString("tel").equals(key.getString("tel"))) {
                continue;
            }
            JSONObject lock = find("locks", "id", key.getString("lockid"));
            JSONObject community = find("communities", "id", lock.getString("communityid"));
            String lockId = lock.getString("id");
            String time = key.getString("expire");
            // The key works through its last day (yyyyMMdd), so the deadline is the next midnight.
            long deadline = LocalDate.parse(time, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1)
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // server_id and data_password are encrypted with a key derived from the lock id, and
            // key_content joins lock id, expire, ssid, the two encrypted values, mac and pid with
            // "&#".
            String cryptKey = MDVirtualKey.getDBKey(lockId);
            JSONObject item = new JSONObject();
            item.put("id", key.getString("id"));
            item.put("pid", lock.getString("pid"));
            item.put("key_name", key.getString("name"));
            item.put("key_content", lockId + "&#" + time + "&#" + lock.getString("ssid")
                    + "&#" + NativeCryptUtil.encrypt(cryptKey, lock.getString("server_id"))
                    + "&#" + NativeCryptUtil.encrypt(cryptKey, lock.getString("data_password"))
                    + "&#" + lock.getString("mac") + "&#" + lock.getString("pid"));
            item.put("plat_community", community.getString("id"));
            item.put("sdk_userid", user.getString("tel"));
            // "1" while the deadline is still ahead, "2" once it has passed, measured against this
            // machine's clock and time zone.
            item.put("expire", deadline > System.currentTimeMillis() ? "1" : "2");
            item.put("deadline", deadline);
            item.put("bak1", "");
            item.put("tel", user.getString("tel"));
            item.put("communityid", community.getString("id"));
            item.put("community_name", community.getString("name"));
            list.add(item);
        }
        return list;
    }

    /** The app's versionCode against the release entry: "2" forced below its lowest allowed code, "1" optional below the latest, else "0". */
    private Object checkUpdate(JSONObject request) {
        auth(request);
        JSONObject release = db.getJSONObject("release");
        long version = request.getLongValue("versionCode");
        JSONObject answer = new JSONObject();
        // Example: with min_version_code 5 and version_code 8, versionCode 4 gives "2", 6 gives
        // "1" and 8 gives "0"; a missing versionCode reads as 0.
        answer.put("update", version < release.getLongValue("min_version_code") ? "2"
                : version < release.getLongValue("version_code") ? "1" : "0");
        answer.put("ver", release.getString("version_name"));
        answer.put("update_tip", release.getString("update_tip"));
        answer.put("next_time", release.getString("next_time"));
        return answer;
    }

    /**
     * Linear scan returning the first match; fields are compared as strings, a null value matches
     * nothing, and a table missing from db throws.
     */
    public JSONObject find(String table, String field, String value) {
        for (Object row : db.getJSONArray(table)) {
            if (value != null && value.equals(((JSONObject) row).getString(field))) {
                return (JSONObject) row;
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream; the stream is closed afterwards.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
