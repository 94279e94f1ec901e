// Stands in for the outside servers the app talks to: the account API, the subscription panel,
// the update site and the diagnostics' probe targets, all on one local HTTPS port, routed by Host.
package stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;
import messaging.Json;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one static instance on an HTTPS port, where route picks a handler by Host header, answers
 * HEAD as GET and turns a thrown exception into a 500 reply. Static maps guarded by the class lock
 * keep subscriptions by token, one-time codes with their PKCE challenges, and bearer sessions;
 * reset() clears them. A panel fetch admits the x-hwid device up to the token's limit (from a
 * lim-number prefix, else 3) and returns a proxy YAML or a reject config. An authorize code,
 * exchanged after a SHA-256 verifier check, opens a session whose API edits that same
 * subscription.
 */
public final class StubServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final String PANEL_SUB = "https://panel.example/sub/";
    private static final String PROBE_URL = "https://www.gstatic.com/generate_204";
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern LINK_TOKEN = Pattern.compile("/sub/([A-Za-z0-9_-]+)");
    private static final Pattern LIMIT = Pattern.compile("^lim(\\d+)-");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the panel knows about one subscription token. */
    private static final class Sub {
        final int limit;
        final long expire;
        long upload, download;
        final Map<String, Device> devices = new LinkedHashMap<>();

        Sub(String token) {
            Matcher m = LIMIT.matcher(token);
            limit = m.find() ? Integer.parseInt(m.group(1)) : 3;
            expire = token.startsWith("noexp-") ? 0 : now() + 5 * 86400;
        }
    }

    private record Device(String model, long createdAt) {}
    private record Account(int id, String link) {}
    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

    private static final Map<String, Sub> subs = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>(); // one-time code -> challenge
    private static final Map<String, Account> sessions = new HashMap<>(); // bearer token -> account
    private static int accounts;
    private static String nextLink;
    private static int siteStatus = 200;
    private static StubServer running;

    private final HttpsServer server;
    private final byte[] apk = new byte[300 * 1024];
    private final String apkSha256;

    private StubServer() throws Exception {
        new Random(20240601L).nextBytes(apk);
        apkSha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("stub.port", 443);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host()), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon status
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start: " + e, e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("stub server on " + host() + ":" + port());
        Thread.currentThread().join();
    }

    /** The loopback address it serves on (stub.host, 127.0.0.1 unless set). */
    public static String host() { return System.getProperty("stub.host", "127.0.0.1"); }

    public static int port() { return start().server.getAddress().getPort(); }

    public static synchronized List<String> seenHwids(String token) {
        Sub sub = subs.get(token);
        return sub == null ? List.of() : List.copyOf(sub.devices.keySet());
    }

    public static synchronized void reset() {
        subs.clear();
        codes.clear();
        sessions.clear();
        accounts = 0;
        nextLink = null;
        siteStatus = 200;
    }

    /** The connection link given to the next account that signs in (instead of .../sub/acct-n). */
    public static synchronized void nextAccountLink(String link) { nextLink = link; }

    /** The status the site's front page (https://vpn-service.example/) answers with until reset. */
    public static synchronized void siteStatus(int status) { siteStatus = status; }

    /** Does what the browser would: opens the sign-in URL and returns where it redirects to. */
    public static String authorize(String authorizeUrl) {
        Reply r = authorizeReply(query(URI.create(authorizeUrl).getRawQuery()));
        if (r.status() != 302) throw new IllegalArgumentException(new String(r.body(), UTF_8));
        return r.headers().get("Location");
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) {
        try (ex) {
            Reply r;
            try {
                r = route(ex);
            } catch (Exception e) {
                r = text(500, "Внутренняя ошибка: " + e);
            }
            send(ex, r);
        } catch (IOException ignored) { // the client went away
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        Headers h = ex.getRequestHeaders();
        String host = Objects.requireNonNullElse(h.getFirst("Host"), "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String method = ex.getRequestMethod().equals("HEAD") ? "GET" : ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        boolean get = method.equals("GET");
        return switch (host) {
            case "panel.example" -> get ? panel(path, h) : notFound();
            case "vpn-service.example" -> api(method + " " + path, h.getFirst("Authorization"), new String(body, UTF_8));
            case "examplevpn.example" -> get && path.equals("/app/authorize") ? authorizeReply(query(ex.getRequestURI().getRawQuery())) : notFound();
            case "vendor.example" -> get ? update(path) : notFound();
            case "www.gstatic.com" -> get && path.equals("/generate_204") ? new Reply(204, null, new byte[0], Map.of()) : notFound();
            default -> notFound();
        };
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        Headers h = ex.getResponseHeaders();
        r.headers().forEach(h::set);
        if (r.type() != null) h.set("Content-Type", r.type());
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head || r.body().length == 0) {
            if (head && r.status() != 204) h.set("Content-Length", String.valueOf(r.body().length));
            ex.sendResponseHeaders(r.status(), -1);
        } else {
            // A reply that carries Transfer-Encoding goes out chunked, with no Content-Length.
            ex.sendResponseHeaders(r.status(), r.headers().containsKey("Transfer-Encoding") ? 0 : r.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body());
            }
        }
    }

    // ---- subscription panel ----

    private static synchronized Reply panel(String path, Headers h) {
        if (path.equals("/")) return text(200, "ok");
        if (path.startsWith("/account/")) {
            return new Reply(200, "text/html; charset=utf-8", utf8("<h1>NIMBUS</h1><p>" + path.substring(9) + "</p>"), Map.of());
        }
        String token = path.startsWith("/sub/") ? path.substring(5) : "";
        if (!TOKEN.matcher(token).matches()) return notFound();
        Sub sub = subs.computeIfAbsent(token, Sub::new);
        String hwid = h.getFirst("x-hwid");
        String yaml;
        if (hwid == null || hwid.isBlank()) {
            yaml = refusal("Приложение не передало идентификатор устройства");
        } else if (sub.devices.containsKey(hwid) || sub.devices.size() < sub.limit) {
            sub.devices.putIfAbsent(hwid, new Device(Objects.requireNonNullElse(h.getFirst("x-device-model"), "unknown"), now()));
            yaml = config(token);
        } else {
            yaml = refusal("Превышен лимит устройств (" + sub.limit + " из " + sub.limit + ")");
        }
        byte[] bytes = utf8(yaml);
        sub.upload += 1024; // a little per fetch; download counts the bytes served
        sub.download += bytes.length;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("subscription-userinfo", "upload=" + sub.upload + "; download=" + sub.download
                + "; total=" + (100L << 30) + "; expire=" + sub.expire);
        headers.put("profile-title", "base64:" + Base64.getEncoder().encodeToString(utf8("NIMBUS · " + token)));
        headers.put("profile-web-page-url", "https://panel.example/account/" + token);
        headers.put("profile-update-interval", "6");
        return new Reply(200, "text/yaml; charset=utf-8", bytes, headers);
    }

    private static String config(String token) {
        int own = port();
        String uuid = UUID.nameUUIDFromBytes(utf8("uuid:" + token)).toString();
        String password = UUID.nameUUIDFromBytes(utf8("password:" + token)).toString().replace("-", "");
        StringBuilder y = new StringBuilder("mode: rule\nproxies:\n");
        item(y, "name", "de-1", "type", "vless", "server", host(), "port", own, "uuid", uuid, "tls", true,
                "servername", "vpn-service.example", "network", "ws",
                "ws-opts", Map.of("path", "/ws"), "udp", true, "city", "Frankfurt", "org", "AS24940 Hetzner");
        item(y, "name", "de-2", "type", "trojan", "server", host(), "port", 9, "password", password,
                "sni", "vpn-service.example", "udp", true, "city", "Nuremberg", "org", "AS24940 Hetzner");
        item(y, "name", "fi-1", "type", "trojan", "server", host(), "port", own, "password", password,
                "sni", "vpn-service.example", "udp", true, "city", "Helsinki", "org", "AS24940 Hetzner");
        item(y, "name", "jp-1", "type", "trojan", "server", host(), "port", own, "password", password,
                "sni", "vpn-service.example", "udp", true, "city", "Tokyo", "org", "AS20473 Vultr");
        item(y, "name", "mob-1", "type", "trojan", "server", host(), "port", own, "password", password,
                "sni", "vpn-service.example", "udp", true);
        y.append("proxy-groups:\n");
        List<String> countries = List.of("FENMENEX DE", "FENMENEX FI", "FENMENEX JP");
        item(y, "name", "FENMENEX", "type", "select", "proxies",
                List.of("FENMENEX Auto", "FENMENEX DE", "FENMENEX FI", "FENMENEX JP", "FENMENEX Mobile"));
        urlTest(y, "FENMENEX Auto", countries);
        urlTest(y, "FENMENEX DE", List.of("de-1", "de-2"));
        urlTest(y, "FENMENEX FI", List.of("fi-1"));
        urlTest(y, "FENMENEX JP", List.of("jp-1"));
        item(y, "name", "FENMENEX Mobile", "type", "select", "proxies", List.of("mob-1"));
        return y.append("rules:\n  - MATCH,FENMENEX\n").toString();
    }

    private static String refusal(String name) {
        StringBuilder y = new StringBuilder("mode: rule\nproxies:\n");
        item(y, "name", name, "type", "reject");
        y.append("proxy-groups:\n");
        item(y, "name", "FENMENEX", "type", "select", "proxies", List.of(name));
        return y.append("rules:\n  - MATCH,FENMENEX\n").toString();
    }

    private static void urlTest(StringBuilder y, String name, List<String> members) {
        item(y, "name", name, "type", "url-test", "proxies", members, "url", PROBE_URL, "interval", 300, "tolerance", 50);
    }

    /** One block-style YAML list item; values are written as JSON, which YAML reads as flow style. */
    private static void item(StringBuilder y, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            y.append(i == 0 ? "  - " : "    ").append(kv[i]).append(": ").append(Json.write(kv[i + 1])).append('\n');
        }
    }

    // ---- account API ----

    private static Reply authorizeReply(Map<String, String> q) {
        String redirect = q.get("redirect_uri"), state = q.get("state"), challenge = q.get("code_challenge");
        if (redirect == null || state == null || challenge == null || !"S256".equals(q.get("code_challenge_method"))) {
            return text(400, "Неверный запрос входа");
        }
        String sep = redirect.contains("?") ? "&" : "?";
        String location;
        if ("1".equals(q.get("deny"))) {
            location = redirect + sep + "error=access_denied&state=" + enc(state);
        } else {
            String code = randomToken();
            synchronized (StubServer.class) {
                codes.put(code, challenge);
            }
            location = redirect + sep + "code=" + enc(code) + "&state=" + enc(state);
        }
        return new Reply(302, null, new byte[0], Map.of("Location", location));
    }

    private static synchronized Reply api(String route, String auth, String body) throws Exception {
        if (route.equals("GET /")) return text(siteStatus, "ok");
        if (route.equals("POST /api/app/token")) {
            String code = field(body, "code"), verifier = field(body, "code_verifier");
            String challenge = code == null ? null : codes.get(code);
            if (challenge == null || verifier == null || !challenge.equals(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(utf8(verifier))))) {
                return error(400, "Неверный код входа");
            }
            codes.remove(code);
            int id = ++accounts;
            String token = randomToken();
            sessions.put(token, new Account(id, nextLink != null ? nextLink : PANEL_SUB + "acct-" + id));
            nextLink = null;
            return json(200, Json.object("token", token, "token_type", "Bearer"));
        }
        if (!route.contains(" /api/app/")) return error(404, "Не найдено");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Account account = sessions.get(bearer);
        if (account == null) return error(401, "Сессия истекла");
        Matcher m = LINK_TOKEN.matcher(account.link());
        Sub sub = m.find() ? subs.computeIfAbsent(m.group(1), Sub::new) : new Sub("");
        switch (route) {
            case "GET /api/app/me":
                String status = sub.expire == 0 || sub.expire > now() ? "active" : "expired";
                return json(200, Json.object("id", account.id(), "email", "user" + account.id() + "@example.com",
                        "name", "User " + account.id(),
                        "subscription", Json.object("status", status, "plan", "Годовой", "expire", sub.expire,
                                "connection_url", account.link()),
                        "devices_limit", sub.limit));
            case "GET /api/app/devices":
                List<Object> devices = new ArrayList<>();
                sub.devices.forEach((hwid, d) -> devices.add(Json.object("hwid", hwid, "model", d.model(), "created_at", d.createdAt())));
                return json(200, Json.object("devices", devices, "limit", sub.limit));
            case "POST /api/app/devices/delete":
                String hwid = field(body, "hwid");
                if (hwid == null || sub.devices.remove(hwid) == null) return error(404, "Устройство не найдено");
                return json(200, Json.object("ok", true));
            case "POST /api/app/logout":
                sessions.remove(bearer);
                return json(200, Json.object("ok", true));
            default:
                return error(404, "Не найдено");
        }
    }

    // ---- update site ----

    private Reply update(String path) {
        if (path.equals("/download/android/version.json")) {
            return json(200, Json.object("versionCode", Integer.getInteger("stub.update.code", 2),
                    "versionName", System.getProperty("stub.update.name", "1.1.0"),
                    "url", "https://vendor.example/download/android/app-release.apk",
                    "sha256", apkSha256, "size", apk.length, "notes", "Исправления и улучшения",
                    "minVersionCode", Integer.getInteger("stub.update.min", 1)));
        }
        boolean apkPath = path.equals("/download/android/app-release.apk");
        Map<String, String> headers = Boolean.getBoolean("stub.update.chunked") ? Map.of("Transfer-Encoding", "chunked") : Map.of();
        return apkPath ? new Reply(200, "application/vnd.android.package-archive", apk, headers) : notFound();
    }

    // ---- helpers ----

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", utf8(s), Map.of());
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", utf8(Json.write(value)), Map.of());
    }

    private static Reply error(int status, String message) { return json(status, Json.object("message", message)); }
    private static Reply notFound() { return text(404, "not found"); }



    /** A top-level string field of a JSON object, or null. */
    private static String field(String json, String key) {
        try {
            return new JSONObject(json).optString(key, null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            q.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }
    private static String dec(String s) { return URLDecoder.decode(s, UTF_8); }
    private static byte[] utf8(String s) { return s.getBytes(UTF_8); }
    private static long now() { return System.currentTimeMillis() / 1000; }
}
