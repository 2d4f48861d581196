// Stand-in for the sharing API server, which cannot be had here: a small working replacement that
// checks Hawk headers, records events and debug data, stores shares and media, and turns share
// links opened in a session into share-opened notifications. Tests and local runs point the SDK at
// it through the system property garlador.api.url.
package co.garlador.stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SharingApiServer {
    /** A recorded event or debug-data submission, with the device (Hawk ext) that sent it. */
    public record Entry(String deviceId, JsonObject json) {}

    /** An uploaded medium of a share. */
    public record Media(String mediaId, String contentType, byte[] bytes) {}

    private record Reply(int status, String body, String wwwAuthenticate) {}

    /** The API's dates: ISO-8601 in UTC with milliseconds. */
    public static final DateTimeFormatter DATES =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern REFERRAL = Pattern.compile("[?&]_m=([0-9a-zA-Z_-]+)");
    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String keyId;
    private final String secret;
    private final List<Entry> events = new ArrayList<>();
    private final List<Entry> issues = new ArrayList<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, List<Media>> media = new HashMap<>();
    private final Map<String, String> devicesByUserId = new HashMap<>();
    private final Map<String, List<JsonObject>> pendingNotifications = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final Object lifecycle = new Object();
    private volatile long clockOffsetMs;
    private volatile int failStatus;
    private volatile int port;
    private HttpServer server;
    private ExecutorService executor;

    /** @param token the API token, {@code <key id>:<secret>} */
    public SharingApiServer(String token) {
        int colon = token.indexOf(':');
        if (colon < 0) throw new IllegalArgumentException("The token must be <key id>:<secret>");
        keyId = token.substring(0, colon);
        secret = token.substring(colon + 1);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SharingApiServer <port, 0 for any> <key id>:<secret>");
            System.exit(2);
        }
        System.out.println(new SharingApiServer(args[1]).start(Integer.parseInt(args[0])).getUrl());
    }

    public SharingApiServer start() throws IOException { return start(0); }

    /** Binds 127.0.0.1 on the given port (0: a free one); the stored data survives stop/start. */
    public SharingApiServer start(int port) throws IOException {
        synchronized (lifecycle) {
            if (server != null) return this;
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
            this.port = server.getAddress().getPort();
            return this;
        }
    }

    /** Closes the port; requests are refused until {@code start(getPort())}. */
    public void stop() {
        synchronized (lifecycle) {
            if (server == null) return;
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() { return port; }

    public String getUrl() { return "http://127.0.0.1:" + port; }

    /** Answers every request with this status (e.g. 503) until set back to 0. */
    public void setFailStatus(int status) { failStatus = status; }

    /** Moves the server clock, e.g. to make the client's timestamps stale. */
    public void setClockOffsetMs(long offsetMs) { clockOffsetMs = offsetMs; }

    public int getRequestCount() { return requests.get(); }

    public synchronized List<Entry> getEvents() { return new ArrayList<>(events); }

    public synchronized List<Entry> getIssues() { return new ArrayList<>(issues); }

    /** Stored shares by their full id (user id + share id), as the GET /shares answer holds them. */
    public synchronized Map<String, JsonObject> getShares() { return new LinkedHashMap<>(shares); }

    /** Media uploaded for the share id of {@code POST /gifs?shareId=}, in upload order. */
    public synchronized List<Media> getMedia(String shareId) {
        return new ArrayList<>(media.getOrDefault(shareId, List.of()));
    }

    /** The stable 8-character user id this server gives the device. */
    public static String userIdFor(String deviceId) {
        byte[] digest = sha256(("garlador-user\n" + deviceId).getBytes(UTF_8));
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) id.append(ALPHABET.charAt((digest[i] & 0xff) % ALPHABET.length()));
        return id.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> hawk = attributes(exchange.getRequestHeaders().getFirst("Authorization"));
            Reply reply = failStatus != 0 ? new Reply(failStatus, "{\"error\":\"unavailable\"}", null)
                    : verify(exchange, hawk, contentType, body);
            if (reply == null) {
                try {
                    reply = route(exchange.getRequestMethod(), exchange.getRequestURI(),
                            hawk.getOrDefault("ext", ""), contentType, body);
                } catch (RuntimeException e) {
                    reply = error(400, "Bad request: " + e);
                }
            }
            byte[] out = reply.body().getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.garlador.v2+json; charset=utf-8");
            if (reply.wwwAuthenticate() != null) exchange.getResponseHeaders().set("WWW-Authenticate", reply.wwwAuthenticate());
            exchange.sendResponseHeaders(reply.status(), out.length);
            exchange.getResponseBody().write(out);
        }
    }

    /** Hawk 1.0 header check; null when the request may proceed. */
    private Reply verify(HttpExchange exchange, Map<String, String> hawk, String contentType, byte[] body) {
        if (hawk == null || !keyId.equals(hawk.get("id")) || hawk.get("ts") == null
                || hawk.get("nonce") == null || hawk.get("mac") == null) {
            return unauthorized("Unknown credentials");
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port;
        int colon = host.lastIndexOf(':');
        boolean hasPort = colon > host.lastIndexOf(']');
        URI uri = exchange.getRequestURI();
        String hash = hawk.getOrDefault("hash", "");
        String normalized = "hawk.1.header\n" + hawk.get("ts") + "\n" + hawk.get("nonce") + "\n"
                + exchange.getRequestMethod().toUpperCase(Locale.ROOT) + "\n"
                + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + "\n"
                + (hasPort ? host.substring(0, colon) : host).toLowerCase(Locale.ROOT) + "\n"
                + (hasPort ? host.substring(colon + 1) : "80") + "\n"
                + hash + "\n" + hawk.getOrDefault("ext", "") + "\n";
        if (!MessageDigest.isEqual(mac(normalized).getBytes(UTF_8), hawk.get("mac").getBytes(UTF_8))) return unauthorized("Bad mac");
        if (!hash.isEmpty() && !hash.equals(payloadHash(contentType, body))) return unauthorized("Bad payload hash");
        long now = Math.floorDiv(System.currentTimeMillis() + clockOffsetMs, 1000L);
        if (!hawk.get("ts").matches("[0-9]{1,18}")) return unauthorized("Bad timestamp");
        if (Math.abs(Long.parseLong(hawk.get("ts")) - now) > 60) {
            return new Reply(401, "{\"error\":\"Stale timestamp\"}", "Hawk ts=\"" + now + "\", error=\"Stale timestamp\"");
        }
        return null;
    }

    private synchronized Reply route(String method, URI uri, String device, String contentType, byte[] body) {
        String userId = userIdFor(device);
        devicesByUserId.put(userId, device);
        Map<String, String> query = query(uri.getRawQuery());
        String path = uri.getPath().replaceAll("/+$", "");
        switch (method + " " + path) {
            case "POST /events":
                return postEvents(device, userId, json(body), !"false".equals(query.get("includeNotifications")));
            case "POST /shares": {
                JsonObject share = json(body).getAsJsonObject("data");
                String id = share.has("id") ? share.get("id").getAsString() : userId + share.get("shareId").getAsString();
                share.remove("shareId");
                share.addProperty("id", id);
                share.addProperty("isSubmitted", true);
                JsonObject old = shares.get(id);
                if (old != null && old.has("state")) { // a re-upload keeps what the server learnt since
                    share.add("state", old.get("state"));
                    share.add("updatedAt", old.get("updatedAt"));
                }
                shares.put(id, share);
                return ok(201, wrap("data", share.deepCopy()));
            }
            case "GET /shares": {
                JsonArray found = new JsonArray();
                for (String id : query.getOrDefault("ids", "").split(",")) {
                    if (shares.containsKey(id)) found.add(shares.get(id).deepCopy());
                }
                JsonObject reply = wrap("data", found);
                reply.add("notifications", new JsonArray());
                return ok(200, reply);
            }
            case "POST /gifs": {
                String shareId = query.get("shareId");
                if (shareId == null || shareId.isEmpty()) return error(400, "shareId is required");
                media.computeIfAbsent(shareId, k -> new ArrayList<>())
                        .add(new Media(query.get("mediaId"), mediaType(contentType), body));
                JsonObject data = wrap("shareId", new JsonPrimitive(shareId));
                data.addProperty("mediaId", query.get("mediaId"));
                data.addProperty("size", body.length);
                return ok(201, wrap("data", data));
            }
            case "POST /issues":
                issues.add(new Entry(device, json(body)));
                return ok(201, new JsonObject());
            default:
                return error(404, "No such endpoint: " + method + " " + path);
        }
    }

    private Reply postEvents(String device, String userId, JsonObject body, boolean includeNotifications) {
        JsonArray data = body.has("data") ? body.getAsJsonArray("data") : new JsonArray();
        for (JsonElement element : data) {
            JsonObject event = element.getAsJsonObject();
            // A first session: no session of this device has ended before (session-ended).
            boolean firstSession = events.stream().noneMatch(e -> e.deviceId().equals(device)
                    && "session-ended".equals(string(e.json(), "name")));
            events.add(new Entry(device, event));
            String code = "session-started".equals(string(event, "name")) ? referralCode(event) : null;
            if (code != null && code.length() >= 8) shareOpened(device, userId, code, firstSession);
        }
        JsonArray notifications = new JsonArray();
        if (includeNotifications) {
            List<JsonObject> pending = pendingNotifications.remove(device);
            if (pending != null) pending.forEach(notifications::add);
        }
        JsonObject reply = wrap("notifications", notifications);
        reply.addProperty("referralCode", userId);
        reply.addProperty("userId", userId);
        return ok(200, reply);
    }

    /** The _m code of a session's url (SessionEvent payload, serialized as data or payload). */
    private static String referralCode(JsonObject event) {
        JsonElement payload = event.has("data") ? event.get("data") : event.get("payload");
        if (payload == null || !payload.isJsonObject()) return null;
        for (Map.Entry<String, JsonElement> field : payload.getAsJsonObject().entrySet()) {
            if (field.getValue().isJsonPrimitive()) {
                Matcher m = REFERRAL.matcher(field.getValue().getAsString());
                if (m.find()) return m.group(1);
            }
        }
        return null;
    }

    private void shareOpened(String opener, String openerUserId, String code, boolean firstSession) {
        String sharerUserId = code.substring(0, 8);
        String now = DATES.format(Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetMs));
        JsonObject share = shares.get(code);
        if (share != null) {
            share.addProperty("state", firstSession ? "installed" : "opened");
            share.addProperty("updatedAt", now);
        }
        notify(opener, "received-share-opened", firstSession, now, share, "senderUserId", sharerUserId);
        String sharer = devicesByUserId.get(sharerUserId);
        if (sharer != null) {
            notify(sharer, "sent-share-opened", firstSession, now, share, "receiverUserId", openerUserId);
        }
    }

    private void notify(String device, String type, boolean firstSession, String createdAt,
                        JsonObject share, String userKey, String userId) {
        JsonObject notification = new JsonObject();
        notification.addProperty("type", type);
        notification.addProperty("isFirstSession", firstSession);
        notification.addProperty("createdAt", createdAt);
        if (share != null) notification.add("share", share.deepCopy());
        notification.add("data", wrap(userKey, new JsonPrimitive(userId)));
        pendingNotifications.computeIfAbsent(device, k -> new ArrayList<>()).add(notification);
    }

    private static Map<String, String> attributes(String authorization) {
        if (authorization == null || !authorization.startsWith("Hawk ")) return null;
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(authorization.substring(5));
        while (m.find()) attributes.put(m.group(1), m.group(2));
        return attributes;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return query;
    }

    private static String mediaType(String contentType) {
        return contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
    }

    /** base64(SHA-256("hawk.1.payload\n" + media type + "\n" + body + "\n")) */
    public static String payloadHash(String contentType, byte[] body) {
        byte[] head = ("hawk.1.payload\n" + mediaType(contentType) + "\n").getBytes(UTF_8);
        byte[] all = new byte[head.length + body.length + 1];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        all[all.length - 1] = '\n';
        return Base64.getEncoder().encodeToString(sha256(all));
    }

    private String mac(String normalized) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(hmac.doFinal(normalized.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    private static byte[] sha256(byte[] bytes) {
        try { return MessageDigest.getInstance("SHA-256").digest(bytes); }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static Reply unauthorized(String why) {
        return new Reply(401, wrap("error", new JsonPrimitive(why)).toString(), "Hawk error=\"" + why + "\"");
    }

    private static Reply error(int status, String message) {
        return ok(status, wrap("error", new JsonPrimitive(message)));
    }

    private static Reply ok(int status, JsonElement body) {
        return new Reply(status, body.toString(), null);
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }
}
