// Stand-in for the photo-sharing session server, used by runs and tests of this project.
// It keeps all state in memory.
package sessionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** In-memory HTTP server for the session server API under /api/v1. */
public final class SessionServer {
    private static final String BASE = "/api/v1";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Reply NOT_FOUND = new Reply(404, JSON, bytes("{\"error\":\"not found\"}"));

    private final HttpServer server;
    private final Map<String, Session> sessions = new HashMap<>();

    /** A response: status, content type and body. */
    private record Reply(int code, String type, byte[] body) { }

    /** One session: clients and media by name, and what is shown. */
    private static final class Session {
        final Map<String, String> clients = new LinkedHashMap<>();
        final Map<String, Media> media = new LinkedHashMap<>();
        String activeMedia, direction;
        int fullscreen;
    }

    /** An uploaded image and its zoom. */
    private static final class Media {
        String name, type;
        byte[] data;
        int width, height;
        double centerX, centerY, offsetX, offsetY, scale = 1;
    }

    private SessionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // a client that stops mid-request stalls only its own
    }

    /** Starts a server on the given port (0 = any free port). */
    public static SessionServer start(int port) throws IOException {
        SessionServer s = new SessionServer(port);
        s.server.start();
        return s;
    }

    /** Base URL of the API, e.g. http://127.0.0.1:8080/api/v1. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
    }

    /** The JSON that GET /sessions/{id} answers, or null if nobody joined that session. */
    public synchronized String sessionJson(String sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null) {
            return null;
        }
        StringJoiner media = new StringJoiner(",");
        for (Media m : s.media.values()) {
            media.add(mediaJson(sessionId, m, true));
        }
        return "{\"id\":" + q(sessionId) + ",\"clients\":" + clientsJson(s) + ",\"media\":[" + media
                + "],\"active_media\":" + q(s.activeMedia) + ",\"transition\":{\"direction\":" + q(s.direction)
                + "},\"fullscreen\":" + s.fullscreen + "}";
    }

    /** Starts a server on the port given as argument (default 8080). */
    public static void main(String[] args) throws IOException {
        SessionServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Session server stand-in on " + s.endpoint());
    }

    /** Answers one request; the body is always read and the exchange always closed. */
    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            Reply r;
            try {
                r = !path.startsWith(BASE + "/") ? NOT_FOUND : route(ex.getRequestMethod(),
                        Arrays.stream(path.substring(BASE.length() + 1).split("/", -1))
                                .map(p -> URLDecoder.decode(p.replace("+", "%2B"), UTF_8))
                                .toArray(String[]::new),
                        query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (IllegalArgumentException e) {
                r = new Reply(400, JSON, bytes("{\"error\":" + q(String.valueOf(e.getMessage())) + "}"));
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) {
                ex.getResponseBody().write(r.body);
            }
        } finally {
            ex.close(); // also closes the request body
        }
    }

    /** Dispatches on method and the decoded path segments. */
    private synchronized Reply route(String method, String[] p, Map<String, String> q, String type, byte[] body) {
        if (p.length < 2 || !p[0].equals("sessions") || p[1].isEmpty()) {
            return NOT_FOUND;
        }
        String id = p[1];
        Session s = sessions.get(id);
        String what = p.length > 2 ? p[2] : "", name = q.get("name");
        if (p.length == 3 && what.equals("clients") && method.equals("POST")) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("name missing");
            }
            s = sessions.computeIfAbsent(id, k -> new Session());
            s.clients.put(name, "{\"role\":" + q(q.get("role")) + ",\"make\":" + q(q.get("make"))
                    + ",\"model\":" + q(q.get("model")) + ",\"name\":" + q(name) + "}");
            return ok(clientsJson(s));
        }
        if (s == null) {
            return NOT_FOUND;
        }
        if (p.length == 2 && method.equals("GET")) {
            return ok(sessionJson(id));
        } else if (p.length == 2 && method.equals("PUT")) {
            s.activeMedia = q.getOrDefault("active_media", s.activeMedia);
            s.direction = q.getOrDefault("transition.direction", s.direction);
            s.fullscreen = Integer.parseInt(q.getOrDefault("fullscreen", "" + s.fullscreen)) != 0 ? 1 : 0;
            return ok("{\"Id\":" + q(id) + "}");
        } else if (p.length == 4 && what.equals("clients") && method.equals("DELETE")) {
            return s.clients.remove(p[3]) == null ? NOT_FOUND : ok(clientsJson(s));
        } else if (p.length == 3 && what.equals("media") && method.equals("POST")) {
            Media m = filePart(type, body);
            m.width = Integer.parseInt(q.getOrDefault("width", "0"));
            m.height = Integer.parseInt(q.getOrDefault("height", "0"));
            s.media.put(m.name, m);
            return ok(mediaJson(id, m, false));
        }
        Media m = p.length == 4 && what.equals("media") ? s.media.get(p[3]) : null;
        if (m != null && method.equals("GET")) {
            return new Reply(200, m.type, m.data);
        } else if (m != null && method.equals("PUT")) {
            m.offsetX = num(q, "offset.x", m.offsetX);
            m.offsetY = num(q, "offset.y", m.offsetY);
            m.centerX = num(q, "center.x", m.centerX);
            m.centerY = num(q, "center.y", m.centerY);
            m.scale = num(q, "scale", m.scale);
            return ok(mediaJson(id, m, true));
        }
        return NOT_FOUND;
    }

    /** Parses a multipart/form-data body and returns its "file" part as new media. */
    private static Media filePart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("(?i);\\s*boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
        if (!b.find()) {
            throw new IllegalArgumentException("no multipart boundary");
        }
        String all = new String(body, ISO_8859_1), delim = "--" + b.group(1);
        for (int pos = all.indexOf(delim); pos >= 0 && !all.startsWith("--", pos + delim.length()); ) {
            int head = all.indexOf("\r\n\r\n", pos);
            int next = head < 0 ? -1 : all.indexOf("\r\n" + delim, head + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(all.substring(pos + delim.length(), head).getBytes(ISO_8859_1), UTF_8);
            String file = param(headers, "filename");
            if ("file".equals(param(headers, "name")) && file != null && !file.isEmpty()) {
                Media m = new Media();
                m.name = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
                Matcher t = Pattern.compile("(?im)^content-type:\\s*(.*?)\\s*$").matcher(headers);
                m.type = t.find() ? t.group(1) : "application/octet-stream";
                m.data = all.substring(head + 4, next).getBytes(ISO_8859_1);
                return m;
            }
            pos = next + 2;
        }
        throw new IllegalArgumentException("no file part");
    }

    private static String param(String headers, String key) {
        Matcher m = Pattern.compile("(?i);\\s*" + key + "=(\"([^\"]*)\"|[^;\\r\\n]*)").matcher(headers);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1).trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            if (!kv.isEmpty()) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
            }
        }
        return q;
    }

    private static double num(Map<String, String> q, String key, double old) {
        double v = Double.parseDouble(q.getOrDefault(key, "" + old));
        if (!Double.isFinite(v)) {
            throw new IllegalArgumentException(key + " not finite");
        }
        return v;
    }

    /** Media JSON, with zoom if asked. */
    private String mediaJson(String id, Media m, boolean zoom) {
        String url = endpoint() + "/sessions/" + enc(id) + "/media/" + enc(m.name);
        return "{\"url\":" + q(url) + ",\"name\":" + q(m.name) + ",\"type\":" + q(m.type) + ",\"width\":" + m.width
                + ",\"height\":" + m.height + (!zoom ? "" : ",\"center\":{\"x\":" + m.centerX + ",\"y\":" + m.centerY
                + "},\"offset\":{\"x\":" + m.offsetX + ",\"y\":" + m.offsetY + "},\"scale\":" + m.scale) + "}";
    }

    private static String clientsJson(Session s) {
        return "[" + String.join(",", s.clients.values()) + "]";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    /** Quotes a string as JSON, or gives null. */
    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return b.append('"').toString();
    }

    private static Reply ok(String json) {
        return new Reply(200, JSON, bytes(json));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(UTF_8);
    }
}
