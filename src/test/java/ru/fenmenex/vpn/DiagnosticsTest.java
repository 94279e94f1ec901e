/*
 * Tests the VPN channel's measurement calls (testDelays, exitInfo, diagnostics) and the PingTask
 * and VpnHelper helpers used directly. Most tests first import a stub subscription through
 * subscribe from AppTestBase, and some then connect through connectCore. Answers change once the
 * connection state becomes CONNECTED: the auto pick appears, exitInfo works, and per-node rows
 * replace the single via-VPN row. VpnPlugin.cache is a static map that testDelays merges into and
 * that the tests seed directly.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import app.bridge.VpnPlugin;
import app.connection.ConnectionState;
import app.connection.PingTask;
import app.connection.VpnHelper;
import app.connection.VpnStateHolder;
import app.subscription.SubscriptionManager;
import messaging.Reply;
import stubs.host.DeviceHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends AppTestBase {
    @Test
    public void testDelaysMergesFastestPingsIntoCacheWithAutoWhileConnected() throws Exception {
        subscribe("diag");
        // A stale entry that is not in the subscription; it survives the merge with its 40
        // untouched, so merging keeps old keys.
        VpnPlugin.cache.put("Old", 40);
        Map<?, ?> delays = (Map<?, ?>) call("fenmenex/vpn", "testDelays").value;
        // "@auto" is always present but null while disconnected; once connected, it names one of
        // the country servers.
        assertEquals(Set.of("Old", "DE", "FI", "JP", "Mobile", "@auto"), delays.keySet());
        assertEquals(40, delays.get("Old"));
        // Reachable stub endpoints give non-negative delays, and the shared cache gets the fresh
        // values too.
        assertTrue((Integer) delays.get("DE") >= 0 && (Integer) VpnPlugin.cache.get("Mobile") >= 0);
        assertNull(delays.get("@auto"));
        connectCore();
        assertTrue(Set.of("DE", "FI", "JP").contains(((Map<?, ?>) call("fenmenex/vpn", "testDelays").value).get("@auto")));
    }

    @Test
    public void exitInfoDescribesTheCoresExitOrAnswersItsError() throws Exception {
        subscribe("diag");
        Reply stopped = call("fenmenex/vpn", "exitInfo");
        // While disconnected, exitInfo answers the failed code with a message instead of a value.
        assertEquals(Arrays.asList("failed", "ядро не запущено"), Arrays.asList(stopped.errorCode, stopped.errorMessage));
        connectCore();
        // Selecting FI routes the exit through that node, so the stub's lookup reports Helsinki.
        call("fenmenex/vpn", "select", "name", "FI");
        assertEquals(Map.of("ip", StubServer.host(), "city", "Helsinki", "country", "FI", "org", "AS24940 Hetzner"),
                call("fenmenex/vpn", "exitInfo").value);
    }

    @Test
    public void diagnosticsListsRowsInOrderAndChecksThroughVpnWhileConnected() throws Exception {
        subscribe("diag");
        // The nine rows that do not go through the VPN; they must be identical whether
        // disconnected or connected.
        List<String> network = List.of("Сеть Интернет true", "Сеть DNS true", "Сеть Сайт vpn-service.example true",
                "Подписка Сервер подписки true", "Подписка Серверов в подписке true",
                "Узлы напрямую DE true", "Узлы напрямую FI true", "Узлы напрямую JP true", "Узлы напрямую Mobile true");
        List<String> rows = rows(call("fenmenex/vpn", "diagnostics"));
        assertEquals(network, rows.subList(0, 9));
        // While disconnected, the via-VPN group shrinks to one row whose ok is null, meaning not
        // checked.
        assertEquals(List.of("Через VPN Проверка узлов через VPN null"), rows.subList(9, rows.size()));

        connectCore();
        call("fenmenex/vpn", "select", "name", "FI");
        rows = rows(call("fenmenex/vpn", "diagnostics"));
        assertEquals(network, rows.subList(0, 9));
        // Connected: one row per proxy with its transport, then an external-IP row. In the stub,
        // de-2 fails.
        assertEquals(List.of("Через VPN de-1 · vless/ws true", "Через VPN de-2 · trojan false", "Через VPN fi-1 · trojan true",
                "Через VPN jp-1 · trojan true", "Через VPN mob-1 · trojan true", "Через VPN Внешний IP true"), rows.subList(9, rows.size()));
    }

    @Test
    public void diagnosticsOkRulesForSiteAndSubscriptionServer() {
        // Writes a link straight into preferences without importing it, so diagnostics only probes
        // the link's server and no node rows exist.
        SubscriptionManager store = new SubscriptionManager(activity);
        store.store.edit().putString("link", "https://vendor.example/sub/x").commit();
        // A 302 answer from the site still counts as ok.
        StubServer.siteStatus(302);
        List<?> rows = (List<?>) call("fenmenex/vpn", "diagnostics").value;
        assertEquals(Arrays.asList(true, true), Arrays.asList(row(rows, 2).get("ok"), row(rows, 3).get("ok")));

        store.store.edit().putString("link", "https://gone.example/sub/x").commit();
        // A 503 fails the site row, whose value shows the status. The unresolvable subscription
        // host fails row 3 as unavailable. Row 5 is already the single via-VPN row, because no
        // nodes were imported.
        StubServer.siteStatus(503);
        rows = (List<?>) call("fenmenex/vpn", "diagnostics").value;
        assertEquals(Arrays.asList(false, "HTTP 503"), Arrays.asList(row(rows, 2).get("ok"), row(rows, 2).get("value")));
        assertEquals(Arrays.asList("Сервер подписки", false, "недоступен"), Arrays.asList(row(rows, 3).get("name"), row(rows, 3).get("ok"), row(rows, 3).get("value")));
        assertEquals(Arrays.asList("Серверов в подписке", "Проверка узлов через VPN"), Arrays.asList(row(rows, 4).get("name"), row(rows, 5).get("name")));
    }

    @Test
    public void pingParsesHostPortAndAnswersMinusOneWhenNothingAnswers() {
        String ip = StubServer.host();
        // Both host:port and bracketed [host]:port forms parse and reach the stub.
        assertTrue(new PingTask(ip + ":443").call() >= 0);
        assertTrue(new PingTask("[" + ip + "]:443").call() >= 0);
        // Each endpoint must give -1: a missing port, a non-numeric port, a port above 65535, an
        // unknown host, and a port nothing answers on.
        for (String endpoint : List.of(ip, ip + ":https", ip + ":70000", "gone.example:443", ip + ":9")) {
            assertEquals(endpoint, -1, (int) new PingTask(endpoint).call());
        }
        // Within each country the fastest answering endpoint counts. DE has one live endpoint, so
        // it is at least 0; FI has only the dead one, so it is -1.
        Map<String, Integer> fastest = VpnHelper.measureFastestPings(Map.of("DE", List.of(ip + ":9", ip + ":443"), "FI", List.of(ip + ":9")));
        assertTrue(fastest.get("DE") >= 0);
        assertEquals(-1, (int) fastest.get("FI"));
    }

    /** Connects as the app does once consent is held. */
    private void connectCore() {
        // A null prepare result means VPN consent is already held, so connect goes ahead without
        // asking.
        ShadowVpnService.setPrepareResult(null);
        assertNull(call("fenmenex/vpn", "connect").errorCode);
        // Waits up to 20 s for the shared state holder to report CONNECTED.
        assertTrue(DeviceHost.await(() -> VpnStateHolder.state == ConnectionState.CONNECTED, 20000));
    }

    private static Map<?, ?> row(List<?> rows, int index) {
        return (Map<?, ?>) rows.get(index);
    }

    private static List<String> rows(Reply reply) {
        List<String> out = new ArrayList<>();
        // Flattens each row to "group name ok" so whole lists can be compared at once.
        for (Object row : (List<?>) reply.value) out.add(((Map<?, ?>) row).get("group") + " " + ((Map<?, ?>) row).get("name") + " " + ((Map<?, ?>) row).get("ok"));
        return out;
    }
}
