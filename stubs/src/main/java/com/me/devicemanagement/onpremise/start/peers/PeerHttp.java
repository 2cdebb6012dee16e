// Stand-in helper for the two peer products: routes, request reading and JSON replies of their small JDK HTTP servers.
package com.me.devicemanagement.onpremise.start.peers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PeerHttp {

    public interface Handler { Object handle(Req r) throws Exception; }

    /** Thrown by a handler: answered as {"errorCode","errorMsg"} with the status. */
    public static class Fail extends RuntimeException {
        final int status; final String code;
        public Fail(int status, String code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    /** A reply relayed as it is (status, content type, bytes). */
    public record Raw(int status, String type, byte[] body) {}

    public static class Req {
        public final HttpExchange ex;
        public final byte[] body;
        public final Map<String, String> path = new HashMap<>(), params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public Object json; // parsed JSON body (JSONObject / JSONArray) or null

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            form(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.contains("multipart/form-data")) multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            else if (text.startsWith("{") || text.startsWith("[")) {
                json = new JSONTokener(text).nextValue();
                if (json instanceof JSONObject) for (String k : ((JSONObject) json).keySet()) params.put(k, String.valueOf(((JSONObject) json).get(k)));
            } else form(text);
        }

        public String method() { return ex.getRequestMethod(); }
        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        public String p(String name) { return path.containsKey(name) ? path.get(name) : params.get(name); }
        public String p(String name, String def) { String v = p(name); return v == null || v.isEmpty() ? def : v; }
        public JSONObject obj() { return json instanceof JSONObject ? (JSONObject) json : new JSONObject(params); }

        /** A value that must be given: 400 INVALID_INPUT without it. */
        public String need(String name) {
            String v = p(name);
            if (v == null || v.isEmpty()) throw new Fail(400, "INVALID_INPUT", name + " is required");
            return v;
        }

        /** A whole number; without a value the default, or, with no default, 400 as need. */
        public int num(String name, Integer def) {
            String v = def == null ? need(name) : p(name, String.valueOf(def));
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "INVALID_INPUT", name + " must be a number");
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), data = part.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!m.find()) continue;
                if (head.contains("filename=")) files.put(m.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
                else params.put(m.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /** A value that the caller URL-encoded itself before the client encoded it again. */
    public static String decode(String value) {
        return value != null && (value.contains("%") || value.contains("+")) ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value;
    }

    /** Starts a server on host:port; route keys are "METHOD /path/{param}". */
    public static HttpServer start(String host, int port, Map<String, Handler> routes) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", ex -> {
            try {
                Req r = new Req(ex);
                Handler h = match(routes, r);
                if (h == null) throw new Fail(404, "NOT_FOUND", "No API " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
                reply(ex, 200, h.handle(r));
            } catch (Fail f) {
                reply(ex, f.status, new JSONObject().put("errorCode", f.code).put("errorMsg", f.getMessage()));
            } catch (Exception e) {
                reply(ex, 500, new JSONObject().put("errorCode", "GENERIC0005").put("errorMsg", String.valueOf(e)));
            } finally {
                ex.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static Handler match(Map<String, Handler> routes, Req r) {
        String[] got = r.ex.getRequestURI().getPath().split("/");
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String[] mp = e.getKey().split(" ", 2), want = mp[1].split("/");
            if (!mp[0].equals(r.method()) || want.length != got.length) continue;
            Map<String, String> vars = new LinkedHashMap<>();
            boolean ok = true;
            for (int i = 0; i < want.length && ok; i++) {
                if (want[i].startsWith("{")) vars.put(want[i].substring(1, want[i].length() - 1), URLDecoder.decode(got[i], StandardCharsets.UTF_8));
                else ok = want[i].equals(got[i]);
            }
            if (ok) { r.path.putAll(vars); return e.getValue(); }
        }
        return null;
    }

    /** Writes a reply: "" or null as an empty body, byte[] raw, maps/collections/JSON as JSON text. */
    public static void reply(HttpExchange ex, int status, Object body) throws java.io.IOException {
        byte[] out;
        if (body instanceof Raw) {
            Raw raw = (Raw) body;
            status = raw.status();
            out = raw.body();
            if (raw.type() != null) ex.getResponseHeaders().set("Content-Type", raw.type());
        } else if (body instanceof byte[]) out = (byte[]) body;
        else {
            if (body instanceof Map) body = new JSONObject((Map<?, ?>) body);
            else if (body instanceof Collection) body = new JSONArray((Collection<?>) body);
            out = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
            if (body instanceof JSONObject || body instanceof JSONArray) ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
    }
}
