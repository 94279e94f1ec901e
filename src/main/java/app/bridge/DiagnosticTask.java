/*
 * Runs one of four background jobs for the VPN plugin and returns a plain Java value for its
 * caller: a sorted list of launchable apps, a subscription import result as a map, a map of server
 * pings plus the auto-picked server, or a list of diagnostic rows. The constructor fixes the mode
 * and the owning plugin, and invoke() branches once on that mode. The app context and store are
 * read from the plugin only inside invoke(), so they must already be set when it runs. Pings are
 * shared across instances through the plugin's static cache. Diagnostics probe the network, the
 * subscription server, direct nodes and, when connected, nodes through the tunnel, and collect
 * each outcome as a row through VpnHelper.addDiagnosticRow.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.fenmenex.vpn.core.Core;
import app.subscription.SubscriptionManager;
import app.connection.ConnectionState;
import app.connection.LabelComparator;
import app.connection.SplitTunnelHelper;
import app.connection.ProxyAccount;
import collect.EventPayload;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import support.IoUtils;
import util.FailureResult;
import util.NullableJson;
import util.ObjectPair;
import app.connection.VpnHelper;
import app.connection.VpnStateHolder;

/**
 * Implementing Kotlin's Function0 lets an instance be passed wherever a zero-argument function is
 * expected. The runtime type of invoke()'s result depends on mode, so callers must cast it for the
 * mode they chose.
 */
public final class DiagnosticTask
        implements Function0 {
    /**
     * Fixed at construction; any value other than 0, 1 or 2 falls through to the app-list branch.
     */
    public final int mode;
    /**
     * Supplies the lateinit context and store, which are read when invoke() runs, not when the
     * task is built.
     */
    public final VpnPlugin owner;

    public DiagnosticTask(VpnPlugin vpnPlugin, int mode) {
        this.mode = mode;
        this.owner = vpnPlugin;
    }

    /*
     * mode 0: import from the stored subscription link
     * mode 1: cached pings plus the auto-selected server
     * mode 2: connection diagnostics
     * other:  launchable apps for split tunnelling
     */
    @Override
    public final Object invoke() {
        // Every branch runs inside this try so that checked exceptions such as JSONException can
        // leave invoke(), which declares none, by being rethrown unchanged.
        try {
            switch (this.mode) {
                default: {
                    Context context = this.owner.context;
                    if (context == null) {
                        // Kotlin's lateinit check always throws here, so the following throw null
                        // is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    PackageManager packageManager = context.getPackageManager();
                    // MAIN plus LAUNCHER matches only activities shown in the launcher, so
                    // packages without a launcher icon never appear in the list.
                    Intent launcherIntent = new Intent("android.intent.action.MAIN");
                    launcherIntent.addCategory("android.intent.category.LAUNCHER");
                    HashSet<String> seenPackages = new HashSet<String>();
                    ArrayList<Object> apps = new ArrayList<>();
                    for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launcherIntent, 0)) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        // Leaves this app out of its own split-tunnel list.
                        if (Intrinsics.areEqual(packageName, context.getPackageName())) continue;
                        // One package can expose several launcher activities; add() returns false
                        // on a repeat, so each package gives exactly one entry.
                        if (!seenPackages.add(packageName)) continue;
                        // The per-package try means a package that vanished after the query, or
                        // whose label or icon fails to load, drops only that entry.
                        try {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                            // Example for the system flag below: flags 0x81 has bit 1 and bit 128
                            // set, so system is false; flags 0x1 gives true. The russian key is
                            // true when the package is in SplitTunnelHelper.bypassPackages.
                            String label = applicationInfo.loadLabel(packageManager).toString();
                            // system app = FLAG_SYSTEM without FLAG_UPDATED_SYSTEM_APP
                            apps.add(EventPayload.mapOf(new ObjectPair[]{new ObjectPair("package", packageName), new ObjectPair("label", label), new ObjectPair("system", (applicationInfo.flags & 1) != 0 && (applicationInfo.flags & 128) == 0), new ObjectPair("russian", SplitTunnelHelper.bypassPackages.contains(packageName)), new ObjectPair("icon", SplitTunnelHelper.drawableToPng(applicationInfo.loadIcon(packageManager)))}));
                        }
                        catch (Exception exception) {
                            Log.w("TunnelClient", "app list: " + packageName + ": " + exception.getMessage());
                        }
                    }
                    Comparator labelComparator = new LabelComparator();
                    List sorted;
                    // With zero or one entry no ordering is needed, and toList just copies.
                    if (apps.size() <= 1) {
                        sorted = CollectionsKt.toList(apps);
                    } else {
                        // The array copy is sorted in place, and Arrays.asList wraps it as a
                        // fixed-size list, so callers cannot add or remove entries.
                        Object[] mutable = apps.toArray(new Object[0]);
                        if ((mutable.length) > 1) Arrays.sort(mutable, labelComparator);
                        sorted = Arrays.asList(mutable);
                    }
                    return sorted;
                }
                case 0: {
                    SubscriptionManager store = this.owner.store;
                    // Same lateinit guard as above, this time for the plugin's subscription store.
                    if (store == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    // The import itself reads the stored link; only its map form is handed back.
                    return store.importFromLink().toMap();
                }
                case 1: {
                    VpnPlugin vpnPlugin = this.owner;
                    Context context = vpnPlugin.context;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }

                    // The cache is static, so every task shares it. putAll overwrites matching
                    // endpoints with fresh pings, but keys missing from this measurement keep
                    // their earlier values.
                    ConcurrentHashMap cache = VpnPlugin.cache;
                    cache.putAll(VpnHelper.measureFastestPings(new SubscriptionManager(context).loadEndpoints()));
                    int size = cache.size();
                    Map pings;
                    // Copies the cache into a snapshot so later writes to the concurrent map do
                    // not change what the caller received. The sizes 0 and 1 get an empty or
                    // singleton map instead of a full copy.
                    if (size != 0) {
                        if (size != 1) {
                            pings = new LinkedHashMap(cache);
                        } else {
                            Map.Entry entry = (Map.Entry) cache.entrySet().iterator().next();
                            pings = Collections.singletonMap(entry.getKey(), entry.getValue());
                        }
                    } else {
                        pings = MapsKt.emptyMap();
                    }
                    String autoServer;
                    // The core is only asked which server was auto-selected while connected;
                    // otherwise the auto entry is null.
                    if (VpnStateHolder.state == ConnectionState.CONNECTED) {
                        try {
                            JSONObject now = Core.getState().optJSONObject("now");
                            String selected;
                            // optString returns an empty string for a missing key, so a missing
                            // selection, or one equal to the bare prefix, ends up empty and
                            // becomes null.
                            if (now == null || (selected = now.optString("FENMENEX Auto")) == null
                                    || (autoServer = StringsKt.removePrefix(selected, "FENMENEX ")).length() == 0) {
                                autoServer = null;
                            }
                        }
                        catch (Exception exception) {
                            // Any failure reading core state is treated as "no auto server" rather
                            // than failing the ping result.
                            autoServer = null;
                        }
                    } else {
                        autoServer = null;
                    }
                    // The auto entry is added last, so it overwrites a ping keyed "@auto". Its
                    // value may be null, which LinkedHashMap accepts.
                    Map autoEntry = EventPayload.singletonMapOf(new ObjectPair("@auto", autoServer));
                    LinkedHashMap linkedHashMap = new LinkedHashMap(pings);
                    linkedHashMap.putAll(autoEntry);
                    return linkedHashMap;
                }
                case 2: {
                    Context context = this.owner.context;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    // Rows are appended in a fixed order: network checks, subscription, direct
                    // nodes, then checks through the VPN.
                    ArrayList entries = new ArrayList();
                    Object internet;
                    try {
                        long start = System.nanoTime();
                        Integer code = VpnHelper.fetchStatusCode("https://www.gstatic.com/generate_204");
                        // Nanoseconds divided by 1,000,000 give whole milliseconds; for example,
                        // 153,400,000 ns becomes 153 ms.
                        Long elapsed = (System.nanoTime() - start) / 1000000L;
                        internet = new ObjectPair(code, elapsed);
                    }
                    catch (Throwable throwable) {
                        // A thrown probe is kept as a failure value rather than propagated, so one
                        // failing check does not stop the rest.
                        internet = IoUtils.createFailure(throwable);
                    }
                    if (!(internet instanceof FailureResult)) {
                        ObjectPair pair = (ObjectPair) internet;
                        int status = ((Number) pair.first).intValue();
                        long elapsed = ((Number) pair.second).longValue();
                        // Status 200 to 399 counts as working; 204 passes, while 404 fails but
                        // still shows the elapsed time.
                        VpnHelper.addDiagnosticRow(entries, "Сеть", "Интернет", status >= 200 && status < 400, elapsed + " ms", null);
                    }
                    Throwable internetError = NullableJson.exceptionOrNull(internet);
                    if (internetError != null) {
                        // A probe that threw is reported as failed, with the exception message as
                        // extra detail.
                        VpnHelper.addDiagnosticRow(entries, "Сеть", "Интернет", Boolean.FALSE, "нет связи", internetError.getMessage());
                    }
                    Object dns;
                    try {
                        long start = System.nanoTime();
                        // Only resolution time is reported; the resolved address is kept in the
                        // pair but never shown.
                        String hostAddress = InetAddress.getByName("vpn-service.example").getHostAddress();
                        Long elapsed = (System.nanoTime() - start) / 1000000L;
                        dns = new ObjectPair(hostAddress, elapsed);
                    }
                    catch (Throwable throwable) {
                        dns = IoUtils.createFailure(throwable);
                    }
                    if (!(dns instanceof FailureResult)) {
                        long elapsed = ((Number) ((ObjectPair) dns).second).longValue();
                        // Any successful lookup counts as working, whatever address came back.
                        VpnHelper.addDiagnosticRow(entries, "Сеть", "DNS", Boolean.TRUE, elapsed + " ms", null);
                    }
                    Throwable dnsError = NullableJson.exceptionOrNull(dns);
                    if (dnsError != null) {
                        VpnHelper.addDiagnosticRow(entries, "Сеть", "DNS", Boolean.FALSE, "не отвечает", dnsError.getMessage());
                    }
                    Object site;
                    try {
                        long start = System.nanoTime();
                        Integer code = VpnHelper.fetchStatusCode("https://vpn-service.example/");
                        Long elapsed = (System.nanoTime() - start) / 1000000L;
                        site = new ObjectPair(code, elapsed);
                    }
                    catch (Throwable throwable) {
                        site = IoUtils.createFailure(throwable);
                    }
                    if (!(site instanceof FailureResult)) {
                        ObjectPair pair = (ObjectPair) site;
                        int status = ((Number) pair.first).intValue();
                        long elapsed = ((Number) pair.second).longValue();
                        boolean reachable = status >= 200 && status < 400;
                        // A failing status replaces the time with its code; for example, 503 gives
                        // "HTTP 503".
                        String detail = status >= 200 && status < 400 ? elapsed + " ms" : "HTTP " + status;
                        VpnHelper.addDiagnosticRow(entries, "Сеть", "Сайт vpn-service.example", reachable, detail, null);
                    }
                    Throwable siteError = NullableJson.exceptionOrNull(site);
                    if (siteError != null) {
                        VpnHelper.addDiagnosticRow(entries, "Сеть", "Сайт vpn-service.example", Boolean.FALSE, "недоступен", siteError.getMessage());
                    }
                    SubscriptionManager subscriptionManager = new SubscriptionManager(context);
                    String string = subscriptionManager.getLink();
                    // Without a stored link, one failing row is added and the server and
                    // server-count checks are skipped.
                    if (string == null) {
                        VpnHelper.addDiagnosticRow(entries, "Подписка", "Ссылка", Boolean.FALSE, "не добавлена", null);
                    } else {
                        String link = StringsKt.removePrefix(string, "https://");
                        String host = StringsKt.substringBefore(link, '/', link);
                        Object subscriptionServer;
                        try {
                            long start = System.nanoTime();
                            Integer code = VpnHelper.fetchStatusCode("https://" + host + "/");
                            Long elapsed = (System.nanoTime() - start) / 1000000L;
                            subscriptionServer = new ObjectPair(code, elapsed);
                        }
                        catch (Throwable throwable) {
                            subscriptionServer = IoUtils.createFailure(throwable);
                        }
                        if (!(subscriptionServer instanceof FailureResult)) {
                            long elapsed = ((Number) ((ObjectPair) subscriptionServer).second).longValue();
                            // Any HTTP answer, whatever its status, counts as the subscription
                            // server being reachable.
                            VpnHelper.addDiagnosticRow(entries, "Подписка", "Сервер подписки", Boolean.TRUE, elapsed + " ms", null);
                        }
                        Throwable serverError = NullableJson.exceptionOrNull(subscriptionServer);
                        if (serverError != null) {
                            VpnHelper.addDiagnosticRow(entries, "Подписка", "Сервер подписки", Boolean.FALSE, "недоступен", serverError.getMessage());
                        }
                        ProxyAccount info = subscriptionManager.loadSubscriptionInfo();
                        boolean hasServers = !((List) info.countries).isEmpty();
                        String serverList = String.join(", ", (List) info.countries);
                        // An empty country list fails the row, and the joined string is empty, so
                        // the detail falls back to a fixed "none" word.
                        VpnHelper.addDiagnosticRow(entries, "Подписка", "Серверов в подписке", hasServers, serverList.length() == 0 ? "нет" : serverList, null);
                    }
                    // These pings are measured afresh and are not written into the shared cache,
                    // unlike mode 1.
                    Map<?, ?> directPings = VpnHelper.measureFastestPings(subscriptionManager.loadEndpoints());
                    for (Map.Entry<?, ?> entry : directPings.entrySet()) {
                        String key = (String) entry.getKey();
                        int delay = ((Number) entry.getValue()).intValue();
                        // A negative delay means no reply; for example, -1 gives a failing row
                        // with an explanatory note.
                        VpnHelper.addDiagnosticRow(entries, "Узлы напрямую", key, delay >= 0, delay >= 0 ? delay + " ms" : "нет ответа", delay < 0 ? "Узел недоступен из вашей сети" : null);
                    }
                    if (VpnStateHolder.state == ConnectionState.CONNECTED) {
                        // Delays are fetched once and then looked up per member, rather than
                        // tested one member at a time.
                        JSONObject delays = Core.testDelays();
                        JSONObject layout = Core.getState().optJSONObject("layout");
                        JSONArray countries = layout != null ? layout.optJSONArray("countries") : null;
                        // A missing layout or country array gives zero iterations rather than an
                        // error.
                        int countryCount = countries != null ? countries.length() : 0;
                        for (int i = 0; i < countryCount; ++i) {
                            JSONObject country = countries.getJSONObject(i);
                            // getJSONArray throws when members is missing; that JSONException
                            // leaves through the outer catch and aborts the whole diagnostic run.
                            JSONArray members = country.getJSONArray("members");
                            JSONObject transports = country.optJSONObject("transports");
                            // An empty object makes optString fall back to "?" for every member's
                            // transport.
                            if (transports == null) {
                                transports = new JSONObject();
                            }
                            int memberCount = members.length();
                            for (int j = 0; j < memberCount; ++j) {
                                String member = members.getString(j);
                                // A missing member defaults to -1; only a delay above zero passes,
                                // so 0 also fails.
                                int delay = delays.optInt(member, -1);
                                VpnHelper.addDiagnosticRow(entries, "Через VPN", member + " \u00b7 " + transports.optString(member, "?"), delay > 0, delay > 0 ? delay + " ms" : "не работает", delay <= 0 ? "Протокол не проходит или узел перегружен" : null);
                            }
                        }
                        JSONObject ipResult = Core.getExitInfo();
                        JSONObject childObject = ipResult.optJSONObject("info");
                        if (childObject != null) {
                            String country = childObject.optString("country");
                            String org = childObject.optString("org");
                            // Drops the first word of org; for example, "AS64500 Some Net" becomes
                            // "Some Net", and an org with no space stays whole.
                            VpnHelper.addDiagnosticRow(entries, "Через VPN", "Внешний IP", Boolean.TRUE, country + " \u00b7 " + StringsKt.substringAfter(org, ' ', org), null);
                        } else {
                            // Without an info object, the core's error text, or an empty string,
                            // becomes the detail.
                            VpnHelper.addDiagnosticRow(entries, "Через VPN", "Внешний IP", Boolean.FALSE, "не определён", ipResult.optString("error"));
                        }
                    } else {
                        // A null status marks the check as skipped rather than passed or failed.
                        VpnHelper.addDiagnosticRow(entries, "Через VPN", "Проверка узлов через VPN", null, "включите VPN", null);
                    }
                    return entries;
                }
            }
        }
        catch (Throwable thrown) {
            // The generic call lets the original throwable through unchanged. Writing it as throw
            // satisfies the compiler that this branch never completes normally.
            throw DiagnosticTask.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is never checked at run time, so any throwable, checked
        // or not, is thrown as-is.
        throw (T) thrown;
    }
}
