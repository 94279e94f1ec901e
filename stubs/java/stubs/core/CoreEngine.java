/*
 * Stand-in for the app's native proxy core (the mihomo engine): it reads the mihomo YAML config it
 * is given and answers the JNI calls of ru.fenmenex.vpn.core.Core from that config.
 */
package stubs.core;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import messaging.Json;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class CoreEngine {
    static final String MAIN = "FENMENEX", AUTO = "FENMENEX Auto", PREFIX = "FENMENEX ";
    static final String VERSION = "fenmenex-core-stub 1.0", NOT_RUNNING = "ядро не запущено";
    static final String NO_SERVERS = "панель не выдала серверы: ";
    private static final Set<String> PLACEHOLDER_TYPES = Set.of("direct", "reject", "reject-drop", "pass");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final int MAX_LOG_LINES = 1000, START_PROBE_MS = 1500, PROBE_THREADS = 16;

    private static final List<String> logLines = new ArrayList<>();
    private static final Map<String, String> now = new LinkedHashMap<>();
    private static Cfg config;
    private static boolean running;
    private static int tunFd = -1;
    private static long startedAt;
    private static String home, dns = "";
    // Payload bytes the core itself sent/received. Delay probes are bare TCP connects and exit
    // look-ups use the system resolver, so nothing is added to these here.
    private static long upTotal, downTotal, upReported, downReported;

    private CoreEngine() {}

    /** One parsed config: proxies and groups by name, and the country groups that hold servers. */
    static final class Cfg {
        final Map<String, Map<?, ?>> proxies = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
        final Map<String, List<String>> countries = new LinkedHashMap<>(); // group -> real members
        final List<String> placeholders = new ArrayList<>();

        Cfg(byte[] bytes) {
            String text = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
            if (root != null && !(root instanceof Map)) throw new IllegalArgumentException("конфигурация не является YAML-словарём");
            Map<?, ?> top = root == null ? Map.of() : (Map<?, ?>) root;
            for (Map<?, ?> p : maps(top.get("proxies"))) {
                String name = str(p.get("name"));
                if (name.isEmpty()) continue;
                proxies.put(name, p);
                if (!isServer(name)) placeholders.add(name);
            }
            for (Map<?, ?> g : maps(top.get("proxy-groups"))) if (!str(g.get("name")).isEmpty()) groups.put(str(g.get("name")), g);
            Set<String> order = new LinkedHashSet<>();
            for (String n : members(MAIN)) if (groups.containsKey(n) && !n.equals(AUTO)) order.add(n);
            for (String n : groups.keySet()) if (n.startsWith(PREFIX) && !n.equals(AUTO)) order.add(n);
            for (String g : order) {
                List<String> real = new ArrayList<>();
                for (String m : members(g)) if (isServer(m) && !real.contains(m)) real.add(m);
                if (!real.isEmpty()) countries.put(g, real);
            }
        }

        List<String> members(String group) {
            List<String> out = new ArrayList<>();
            Map<?, ?> g = groups.get(group);
            if (g != null && g.get("proxies") instanceof List<?> list) for (Object o : list) out.add(str(o));
            return out;
        }

        boolean isServer(String name) {
            Map<?, ?> p = proxies.get(name);
            return p != null && !PLACEHOLDER_TYPES.contains(lower(p.get("type")));
        }

        String groupType(String group) { return groups.containsKey(group) ? lower(groups.get(group).get("type")) : ""; }

        String notice() { return placeholders.isEmpty() ? "пустая конфигурация" : String.join("; ", placeholders); }

        Set<String> servers() { Set<String> out = new LinkedHashSet<>(); countries.values().forEach(out::addAll); return out; }

        Map<String, Object> layout() {
            List<Object> list = new ArrayList<>();
            countries.forEach((group, real) -> {
                Map<String, Object> transports = new LinkedHashMap<>();
                List<String> endpoints = new ArrayList<>();
                for (String m : real) {
                    Map<?, ?> p = proxies.get(m);
                    String network = str(p.get("network"));
                    transports.put(m, str(p.get("type")) + (network.isEmpty() ? "" : "/" + network));
                    String server = str(p.get("server"));
                    endpoints.add((server.contains(":") ? "[" + server + "]" : server) + ":" + port(p));
                }
                list.add(Json.object("name", countryName(group), "group", group, "manual", groupType(group).equals("select"),
                        "members", real, "transports", transports, "endpoints", endpoints));
            });
            Map<String, Object> out = Json.object("mainGroup", MAIN, "autoOption", AUTO, "countries", list);
            if (list.isEmpty()) out.put("notice", notice());
            return out;
        }
    }

    public static synchronized void init(String homeDir) {
        home = homeDir;
        File dir = new File(String.valueOf(homeDir));
        boolean ok = dir.isDirectory() || dir.mkdirs();
        log("init: home=" + homeDir + (ok ? "" : " (каталог не создан)"));
    }

    public static synchronized String inspect(byte[] bytes) {
        try {
            Cfg c = new Cfg(bytes);
            if (!running) config = c; // the last config seen serves testDelays/state while stopped
            return Json.write(c.layout());
        } catch (RuntimeException e) {
            return Json.write(Map.of("error", message(e)));
        }
    }

    public static synchronized String start(byte[] bytes, int fd) {
        if (running) stop();
        Cfg c;
        try { c = new Cfg(bytes); } catch (RuntimeException e) {
            log("start: конфигурация не разобрана: " + message(e));
            return "конфигурация не разобрана: " + message(e);
        }
        config = c;
        if (c.countries.isEmpty()) {
            log("start: " + NO_SERVERS + c.notice());
            return NO_SERVERS + c.notice();
        }
        Map<String, Long> ms = measure(c, c.servers(), START_PROBE_MS);
        now.clear();
        now.put(MAIN, AUTO);
        now.put(AUTO, null);
        Map<String, Long> countryBest = new LinkedHashMap<>();
        c.countries.forEach((group, real) -> {
            String fastest = null, firstAlive = null;
            long best = Long.MAX_VALUE;
            for (String m : real) {
                long v = ms.getOrDefault(m, -1L);
                if (v >= 0 && firstAlive == null) firstAlive = m;
                if (v >= 0 && v < best) { best = v; fastest = m; }
            }
            String type = c.groupType(group);
            String pick = type.equals("select") ? null : type.equals("fallback") ? firstAlive : fastest;
            now.put(group, pick != null ? pick : real.get(0));
            countryBest.put(group, best);
        });
        List<String> autoChoices = new ArrayList<>(c.members(AUTO));
        autoChoices.retainAll(c.countries.keySet());
        if (autoChoices.isEmpty()) autoChoices.addAll(c.countries.keySet());
        String auto = autoChoices.get(0);
        for (String g : autoChoices) if (countryBest.get(g) < countryBest.get(auto)) auto = g;
        now.put(AUTO, auto);
        for (String g : c.groups.keySet()) if (!now.containsKey(g) && !c.members(g).isEmpty()) now.put(g, c.members(g).get(0));
        running = true;
        // The descriptor is only kept for logging and state; nothing reads packets from it, so
        // unlike a running proxy core this stub carries no traffic and the counters reported by
        // traffic() stay at zero.
        tunFd = fd;
        startedAt = System.currentTimeMillis();
        log("start: " + c.proxies.size() + " proxies, " + c.groups.size() + " groups, tun fd=" + fd);
        long autoMs = countryBest.get(auto);
        log("start: " + AUTO + " -> " + auto + (autoMs == Long.MAX_VALUE ? " (нет ответа)" : " (" + autoMs + " ms)"));
        return null;
    }

    public static synchronized void stop() {
        log(running ? "stop: ядро остановлено, tun fd=" + tunFd + ", работало "
                + (System.currentTimeMillis() - startedAt) / 1000 + " s" : "stop: ядро не было запущено");
        running = false;
        now.clear();
        tunFd = -1;
        startedAt = 0;
    }

    public static synchronized String state() {
        return Json.write(Json.object("running", running, "version", VERSION, "startedAt", startedAt, "now", running ? now : Map.of(),
                "chain", chain(), "layout", config == null ? Map.of() : config.layout()));
    }

    public static synchronized String select(String group, String proxy) {
        if (!running) return NOT_RUNNING;
        if (!config.groups.containsKey(group)) return "неизвестная группа: " + group;
        if (!config.members(group).contains(proxy)) return "«" + proxy + "» не входит в группу " + group;
        now.put(group, proxy);
        log("select: " + group + " -> " + proxy);
        return null;
    }

    public static synchronized void setDns(String servers) {
        dns = servers == null ? "" : servers;
        log("dns: " + dns);
    }

    public static String testDelays(int timeoutMs) {
        Cfg c;
        synchronized (CoreEngine.class) { c = config; }
        if (c == null) return "{}";
        Map<String, Long> result = measure(c, c.servers(), Math.max(100, Math.min(timeoutMs, 30000)));
        log("delays: " + result.values().stream().filter(v -> v >= 0).count() + " of " + result.size() + " answered");
        return Json.write(result);
    }

    public static synchronized String traffic() {
        String out = Json.write(Json.object("up", upTotal - upReported, "down", downTotal - downReported, "upTotal", upTotal, "downTotal", downTotal));
        upReported = upTotal;
        downReported = downTotal;
        return out;
    }

    public static String exitInfo(int limit) {
        Map<?, ?> p;
        String leaf, country = "";
        synchronized (CoreEngine.class) {
            if (!running) return Json.write(Map.of("error", NOT_RUNNING));
            List<String> chain = chain();
            leaf = chain.isEmpty() ? null : chain.get(chain.size() - 1);
            if (leaf == null || !config.isServer(leaf)) return Json.write(Map.of("error", "нет выбранного узла"));
            p = config.proxies.get(leaf);
            for (int i = chain.size() - 2; i >= 0 && country.isEmpty(); i--)
                if (config.countries.containsKey(chain.get(i))) country = countryName(chain.get(i));
        }
        String server = str(p.get("server"));
        String ip;
        try {
            // The exit address reported is just the proxy server's name resolved locally, and city
            // and org come from the config entry or a made-up AS0 label, not from any lookup made
            // through the tunnel.
            ip = CompletableFuture.supplyAsync(() -> resolve(server)).get(Math.max(100, limit), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log("exit: адрес " + server + " не определён: " + message(e));
            return Json.write(Map.of("error", "не удалось определить адрес " + server));
        }
        log("exit: " + leaf + " -> " + ip);
        return Json.write(Map.of("info", Json.object("ip", ip, "city", str(p.get("city")), "country", country,
                "org", p.containsKey("org") ? str(p.get("org")) : "AS0 " + str(p.get("type")))));
    }

    public static synchronized String logs() { return String.join("\n", logLines); }
    public static synchronized void clearLogs() { logLines.clear(); }

    private static synchronized void log(String line) {
        logLines.add(LocalTime.now().format(TIME) + " " + line);
        if (logLines.size() > MAX_LOG_LINES) logLines.remove(0);
    }

    /** Follows the selections from the main group until a real proxy (or a dead end) is reached. */
    private static List<String> chain() {
        List<String> chain = new ArrayList<>();
        for (String cur = running ? MAIN : null; cur != null && !chain.contains(cur); cur = now.get(cur)) {
            chain.add(cur);
            if (config.isServer(cur)) break;
        }
        return chain;
    }

    /** TCP connect time in ms to each named proxy's server:port, -1 when it fails; run concurrently. */
    private static Map<String, Long> measure(Cfg c, Collection<String> names, int timeoutMs) {
        Map<String, Long> out = new LinkedHashMap<>();
        if (names.isEmpty()) return out;
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(PROBE_THREADS, names.size()), r -> {
            Thread t = new Thread(r, "core-probe"); t.setDaemon(true); return t;
        });
        Map<String, Future<Long>> jobs = new LinkedHashMap<>();
        for (String n : names) jobs.put(n, pool.submit(() -> connectMs(c.proxies.get(n), timeoutMs)));
        int rounds = (names.size() + PROBE_THREADS - 1) / PROBE_THREADS;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos((timeoutMs + 500L) * rounds);
        jobs.forEach((n, job) -> {
            long v;
            try { v = job.get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS); } catch (Exception e) { v = -1; }
            out.put(n, v);
        });
        pool.shutdownNow();
        return out;
    }

    private static long connectMs(Map<?, ?> p, int timeoutMs) {
        int port = port(p);
        if (port <= 0 || port > 65535) return -1;
        try (Socket s = new Socket()) {
            InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(str(p.get("server"))), port);
            long t0 = System.nanoTime();
            // Only the TCP handshake to the server is timed, without the HTTP request through the
            // proxy that mihomo times in its delay test, so values run lower and a server that
            // accepts connections but cannot proxy still counts as alive.
            s.connect(addr, timeoutMs);
            return Math.max(1, (System.nanoTime() - t0 + 999_999) / 1_000_000);
        } catch (Exception e) { return -1; }
    }

    private static String resolve(String host) {
        try { return InetAddress.getByName(host).getHostAddress(); } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }


    static String countryName(String group) { return group.startsWith(PREFIX) ? group.substring(PREFIX.length()) : group; }

    private static List<Map<?, ?>> maps(Object o) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (o instanceof List<?> list) for (Object item : list) if (item instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    private static int port(Map<?, ?> p) {
        Object v = p.get("port");
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(str(v).trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static String lower(Object o) { return str(o).toLowerCase(Locale.ROOT); }

    private static String message(Throwable e) {
        Throwable t = e.getCause() != null && e.getMessage() == null ? e.getCause() : e;
        return t.getMessage() != null ? t.getMessage().trim() : t.getClass().getSimpleName();
    }


}
