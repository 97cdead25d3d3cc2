// Stand-in for the Youdu server, which can't be had (see the class comment below): started by build-tools/server.sh.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Youdu server, which can't be had: a small in-memory server for the app's Java core
 * (im.xinda.youdu.jgapi) and the SDK's jobs. It serves plain HTTP on 127.0.0.1 at the port given
 * (0: any free one), loaded at start from a JSON data file of one enterprise (buin, orgId, name),
 * its departments and its users with their passwords (youdu-data.json beside this file).
 * <p>
 * Every call is a POST of a JSON body (uploads: multipart) to a /v3/api path; answers are JSON with
 * {"status":{"code":0,"msg":""}} (another code is a refusal, its msg the reason; the Felo V4 form
 * errCode "0000" / errMsg rides along), downloads answer the file's bytes. A call other than login
 * carries the session token of a login in the header X-Youdu-Token (HTTP 401 without a valid one); the
 * V4 paths carry it as their JWT (Authorization) or identify token (header "token"). The core's own paths
 * (login, relogin, logout, push.poll, user.state.follow; and, served without a session, sms.send,
 * sms.verify, ent.list, server.info) are under /v3/api/jgcore; the rest are the paths the SDK calls: sessions and
 * messages (jgmsg), events, favourites, frequent contacts, common config (jginfo), org (jgorg),
 * files and avatars (jgfile), the push token (jgpush). See Store for what each does.
 * <p>
 * Run: {@code bash build-tools/server.sh [port] [data file]}, or in-process:
 * {@code new YouduServer(0, "stubs/server/youdu-data.json").start().port()}.
 */
public final class YouduServer {
    static final String HEADER_TOKEN = "X-Youdu-Token";
    static final String HEADER_REQUEST_ID = "X-Youdu-Request-Id";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "youdu-server");
        t.setDaemon(true);
        return t;
    });
    private final Store store;
    private volatile boolean verbose;

    public YouduServer(int port, String dataFile) throws IOException {
        store = new Store(JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public YouduServer start() {
        http.start();
        store.port = port();
        return this;
    }

    /** the port the server listens on */
    public int port() {
        return http.getAddress().getPort();
    }

    public int buin() {
        return store.buin;
    }

    /** the SMS verification code the stand-in last sent to the mobile (what the user's phone received), or null */
    public String sms(String mobile) {
        return store.sms(mobile);
    }

    /** the push registration the user's phone sent last (apntoken.set: token, deviceId, appId, ...), or null */
    public JSONObject pushToken(long gid) {
        return store.pushToken(gid);
    }

    /** the administrator publishes a newer version of the app (its upgrade info: verCode, verStr, isForce, upDesc, apkSize) */
    public void publish(JSONObject version) {
        store.publish(version);
    }

    /** the related enterprise's server hands on a message its user gid sent to a chat with ours (content: Base64 JSON, as the app sends it); its msgId */
    public long rcaSend(long gid, String sessionId, String content) {
        return store.rcaSend(gid, sessionId, content);
    }

    /** prints a line per call: path and answer code */
    public YouduServer verbose(boolean on) {
        verbose = on;
        return this;
    }

    public void stop() {
        store.close();
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: YouduServer <port> <data file>");
            System.exit(2);
        }
        YouduServer server = new YouduServer(Integer.parseInt(args[0]), args[1]).verbose(true).start();
        System.out.println("Youdu server stand-in on http://127.0.0.1:" + server.port() + " (buin " + server.buin() + ")");
    }

    /** one request: its path, JSON body (or multipart parts) and the caller */
    static final class Call {
        final String path;
        final JSONObject body;
        final Map<String, byte[]> parts;
        final Map<String, String> fileNames;
        final String token;
        final String requestId;
        /** the address the client reached the stand-in at (its Host header) */
        String host;
        long gid;

        Call(String path, JSONObject body, Map<String, byte[]> parts, Map<String, String> fileNames, String token, String requestId) {
            this.path = path;
            this.body = body;
            this.parts = parts;
            this.fileNames = fileNames;
            this.token = token;
            this.requestId = requestId;
        }

        /** the parameters: most calls wrap them as {"req":{...}} */
        JSONObject req() {
            JSONObject req = body.getJSONObject("req");
            return req != null ? req : body;
        }

        String text(String part) {
            byte[] value = parts.get(part);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }
    }

    /** a refusal: JSON status code and message, with an HTTP status */
    static final class Refusal extends RuntimeException {
        final int code;
        final int httpStatus;

        Refusal(int code, String msg) {
            this(code, msg, 200);
        }

        Refusal(int code, String msg, int httpStatus) {
            super(msg);
            this.code = code;
            this.httpStatus = httpStatus;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] raw = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject body = new JSONObject();
            Map<String, byte[]> parts = new HashMap<>();
            Map<String, String> fileNames = new HashMap<>();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(raw, contentType, parts, fileNames);
            } else if (raw.length > 0) {
                Object parsed = JSON.parse(new String(raw, StandardCharsets.UTF_8));
                if (parsed instanceof JSONObject) {
                    body = (JSONObject) parsed;
                }
            }
            Call call = new Call(path, body, parts, fileNames, token(exchange, body),
                    exchange.getRequestHeaders().getFirst(HEADER_REQUEST_ID));
            call.host = exchange.getRequestHeaders().getFirst("Host");
            Object answer;
            try {
                answer = store.serve(call);
            } catch (Refusal refusal) {
                log(path, refusal.code + " " + refusal.getMessage());
                JSONObject json = new JSONObject();
                json.put("status", status(refusal.code, refusal.getMessage()));
                send(exchange, refusal.httpStatus, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            log(path, "0");
            if (answer instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) answer);
                return;
            }
            JSONObject json = answer == null ? new JSONObject() : (JSONObject) answer;
            // an answer may carry its own status: a refusal with data (311 with the mobile the code goes to)
            json.putIfAbsent("status", status(0, ""));
            send(exchange, 200, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JSONObject json = new JSONObject();
            json.put("status", status(500, String.valueOf(e)));
            send(exchange, 500, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * the session token of a call: the core's header, or on the Felo (V4) paths the JWT the stand-in hands
     * out (Authorization, which is the session token), the identify token (header "token", the same), or
     * for the JWT request itself its body's header.token
     */
    /** the caller's token: the app's header, a web page's or the meeting server's (minutesToken), or the body's header */
    private static String token(HttpExchange exchange, JSONObject body) {
        for (String header : new String[]{HEADER_TOKEN, "Authorization", "token", "minutesToken"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        JSONObject header = body.getJSONObject("header");
        return header == null ? null : header.getString("token");
    }

    private void log(String path, String result) {
        if (verbose) {
            System.out.println("POST " + path + " -> " + result);
        }
    }

    private static JSONObject status(int code, String msg) {
        JSONObject status = new JSONObject();
        status.put("code", code);
        status.put("msg", msg == null ? "" : msg);
        // the Felo (V4) form of the same status
        status.put("errCode", code == 0 ? "0000" : String.valueOf(code));
        status.put("errMsg", msg == null ? "" : msg);
        return status;
    }

    private static void send(HttpExchange exchange, int httpStatus, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(httpStatus, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** multipart/form-data: each part's bytes by field name, and the file name of the file parts */
    static void parseMultipart(byte[] raw, String contentType, Map<String, byte[]> parts, Map<String, String> fileNames) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Refusal(400, "multipart without boundary", 400);
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(raw, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(raw, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            byte[] value = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
            System.arraycopy(raw, headersEnd + 4, value, 0, value.length);
            if (name != null) {
                parts.put(name, value);
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    fileNames.put(name, fileName);
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        String marker = " " + key + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            marker = ";" + key + "=\"";
            at = headers.indexOf(marker);
        }
        if (at < 0) {
            return null;
        }
        int end = headers.indexOf('"', at + marker.length());
        return end < 0 ? null : headers.substring(at + marker.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
