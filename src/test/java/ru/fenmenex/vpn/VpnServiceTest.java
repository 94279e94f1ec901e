/*
 * Runs the VPN service end to end through the fenmenex/vpn channel: connect and disconnect, config
 * age refresh, revoke, split tunnelling, status and traffic, events, the quick-settings tile and
 * boot. The channel, the service and the tile all share state through static VpnStateHolder fields
 * (state, error, since, listeners). The tests poll those fields with DeviceHost.await for up to 20
 * seconds, because the work runs off the test thread. Synchronizing on CoreEngine.class lets a
 * test hold the core mid-operation, so transitional states and queued commands can be asserted.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import app.connection.ConnectionState;
import app.connection.VpnStateHolder;
import ru.fenmenex.vpn.core.Core;
import ru.fenmenex.vpn.vpn.BootReceiver;
import ru.fenmenex.vpn.vpn.FenmenexVpnService;
import ru.fenmenex.vpn.vpn.VpnTileService;
import stubs.core.CoreEngine;
import stubs.host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest extends AppTestBase {
    /**
     * These are the subscription preferences. Tests write the link and updatedAt keys directly to
     * stage a stale config or an unreachable link.
     */
    private SharedPreferences subscription() {
        return activity.getSharedPreferences("fenmenex_subscription", 0);
    }

    /**
     * Subscribes with demo5 through the base helper, then makes prepare return null so that
     * connect no longer answers permission_required.
     */
    private void subscribe() {
        subscribe("demo5");
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Reads notification id 1. An empty string when none is shown lets startsWith checks fail
     * instead of throwing.
     */
    private String notificationText() {
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        return shown == null ? "" : shown.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Waits for the state with the service settled (connected: notification updated; else stopped). */
    private void reaches(ConnectionState state) {
        // Reaching CONNECTED also requires the notification to start with the connected text, so
        // later notification asserts see the updated text. Any other state also requires the
        // service to have stopped. The final idle flushes pending main-looper work.
        boolean connected = state == ConnectionState.CONNECTED;
        assertTrue(state.name(), DeviceHost.await(() -> VpnStateHolder.state == state && (connected
                ? notificationText().startsWith("Подключено") : DeviceHost.service(FenmenexVpnService.class) == null), 20000));
        DeviceHost.idle();
    }

    private void connect() {
        assertNull(call("fenmenex/vpn", "connect").errorCode);
        reaches(ConnectionState.CONNECTED);
    }

    /** Holds the core (its calls wait) while the action runs, until the event shows the state. */
    private void heldUntil(String state, Runnable action) {
        // Matches any event line sent to Dart whose JSON carries this state value.
        BooleanSupplier shown = () -> messenger.toDart.stream().anyMatch(l -> l.contains("\"state\":\"" + state + "\""));
        // The action runs while the test holds the lock, so the core stays blocked until the
        // transitional state has been emitted. Releasing the lock lets the operation finish.
        synchronized (CoreEngine.class) {
            action.run();
            assertTrue(state, DeviceHost.await(shown, 20000));
        }
    }

    @Test
    public void connectFailuresAnswerOrEndInError() throws Exception {
        // Permission is checked before the subscription: with neither, the answer is
        // permission_required, and once prepare passes it becomes no_subscription.
        assertEquals("permission_required", call("fenmenex/vpn", "connect").errorCode);
        ShadowVpnService.setPrepareResult(null);
        assertEquals("no_subscription", call("fenmenex/vpn", "connect").errorCode);

        // A panel that gives no servers, with no earlier config to fall back on.
        subscription().edit().putString("link", "https://panel.example/sub/lim0-demo5").commit();
        assertNull(call("fenmenex/vpn", "connect").errorCode);
        reaches(ConnectionState.ERROR);
        assertTrue(VpnStateHolder.error, VpnStateHolder.error.startsWith("Превышен лимит устройств (0 из 0). Отвяжите лишнее устройство"));

        subscribe();
        // A YAML list in place of a map makes the core fail to start. The error text chains the
        // start, parse and not-a-map messages.
        Files.writeString(new File(activity.getFilesDir(), "subscription.yaml").toPath(), "[not a map]");
        assertNull(call("fenmenex/vpn", "connect").errorCode);
        reaches(ConnectionState.ERROR);
        assertEquals("Ядро не запустилось: конфигурация не разобрана: конфигурация не является YAML-словарём", VpnStateHolder.error);
    }

    @Test
    public void configOlderThanSixHoursIsRefreshedAndFailedRefreshStillConnects() {
        subscribe();
        long hour = 3600_000L;
        // The ages straddle the six-hour limit. At 5 hours updatedAt is left unchanged, while at 7
        // hours the refresh rewrites it.
        for (long age : new long[]{5 * hour, 7 * hour}) {
            long updatedAt = System.currentTimeMillis() - age;
            subscription().edit().putLong("updatedAt", updatedAt).commit();
            connect();
            assertEquals(age > 6 * hour, subscription().getLong("updatedAt", 0) != updatedAt);
            assertNull(call("fenmenex/vpn", "disconnect").errorCode);
            reaches(ConnectionState.DISCONNECTED);
        }
        // An updatedAt of 1 is far past the limit, so a refresh is attempted against a link that
        // fails. The connect still reaches CONNECTED on the saved config, and updatedAt stays 1.
        subscription().edit().putLong("updatedAt", 1).putString("link", "https://panel.example/gone").commit();
        connect();
        assertEquals(1, subscription().getLong("updatedAt", 0));
    }

    @Test
    public void connectGoesConnectingThenConnectedAndAppliesSelection() throws Exception {
        messenger.listen("fenmenex/vpn/events");
        subscribe();
        // The selection made before connect shows twice: as the country in the notification, and
        // as the core's FENMENEX group pointing at the FI entry.
        call("fenmenex/vpn", "select", "name", "FI");
        heldUntil("connecting", () -> assertNull(call("fenmenex/vpn", "connect").errorCode));
        reaches(ConnectionState.CONNECTED);
        assertEquals("Подключено · Финляндия", notificationText());
        assertEquals("FENMENEX FI", Core.getState().optJSONObject("now").optString("FENMENEX"));
    }

    @Test
    public void disconnectRevokeAndReconnect() throws Exception {
        messenger.listen("fenmenex/vpn/events");
        subscribe();
        connect();
        heldUntil("disconnecting", () -> assertNull(call("fenmenex/vpn", "disconnect").errorCode));
        reaches(ConnectionState.DISCONNECTED);
        // After the held disconnect is released, the core reports that it is not running.
        assertEquals(false, Core.getState().optBoolean("running"));

        connect();
        // A system revoke ends in DISCONNECTED with the service stopped, and reaches checks both.
        DeviceHost.service(FenmenexVpnService.class).onRevoke();
        reaches(ConnectionState.DISCONNECTED);

        connect();
        long since = VpnStateHolder.since;
        // Changing split tunnelling while connected answers true and reconnects. since changes,
        // and the state comes back to CONNECTED.
        assertEquals(true, call("fenmenex/vpn", "setSplitTunnel", "mode", "bypass", "packages", List.of()).value);
        assertTrue(DeviceHost.await(() -> VpnStateHolder.since != since && VpnStateHolder.state == ConnectionState.CONNECTED, 20000));

        // A connect queued behind a disconnect runs on the service the disconnect leaves running.
        synchronized (CoreEngine.class) {
            call("fenmenex/vpn", "disconnect");
            call("fenmenex/vpn", "connect");
        }
        reaches(ConnectionState.CONNECTED);
        assertNotNull(DeviceHost.service(FenmenexVpnService.class));
    }

    @Test
    public void statusTrafficConnectionInfoAndLogs() {
        subscribe();
        // Before any connection, the status shows the AUTO selection with no auto country, and
        // traffic is null.
        assertEquals("{state=disconnected, error=null, since=0, selection=AUTO, hasSubscription=true, autoCountry=null}",
                call("fenmenex/vpn", "status").value.toString());
        assertNull(call("fenmenex/vpn", "traffic").value);
        connect();
        Map<?, ?> status = (Map<?, ?>) call("fenmenex/vpn", "status").value;
        assertEquals("connected", status.get("state"));
        assertEquals(VpnStateHolder.since, status.get("since"));
        // The demo subscription's countries and nodes bound the auto choice. The transport follows
        // the node: de-1 is vless/ws and every other node is trojan.
        assertTrue(List.of("DE", "FI", "JP").contains(status.get("autoCountry")));
        // The traffic map's key order is asserted too, through List.copyOf of its keySet.
        assertEquals(List.of("up", "down", "upTotal", "downTotal"), List.copyOf(((Map<?, ?>) call("fenmenex/vpn", "traffic").value).keySet()));
        Map<?, ?> info = (Map<?, ?>) call("fenmenex/vpn", "connectionInfo").value;
        assertEquals(status.get("autoCountry"), info.get("country"));
        assertTrue(List.of("de-1", "de-2", "fi-1", "jp-1").contains(info.get("node")));
        assertEquals(info.get("node").equals("de-1") ? "vless/ws" : "trojan", info.get("transport"));
        assertEquals("fenmenex-core-stub 1.0", info.get("coreVersion"));
        assertEquals("manual", info.get("subscriptionSource"));
        assertEquals(subscription().getLong("updatedAt", 0), info.get("subscriptionUpdatedAt"));
        assertEquals("1.0.0", info.get("appVersion"));
        assertTrue(((Map<?, ?>) info.get("traffic")).containsKey("downTotal"));
        // The log holds the core's start line. clearLogs leaves it as an empty string, not null.
        assertTrue(((String) call("fenmenex/vpn", "logs").value).contains("start: 5 proxies, 6 groups, tun fd="));
        call("fenmenex/vpn", "clearLogs");
        assertEquals("", call("fenmenex/vpn", "logs").value);
    }

    @Test
    public void eventsSendStatusOnListenThenEachChangeUntilCancelled() {
        // listen registers exactly one listener and at once sends the current disconnected status.
        // The error change is sent second. The change made after cancel sends nothing, which
        // leaves two messages.
        messenger.listen("fenmenex/vpn/events");
        assertEquals(1, VpnStateHolder.listeners.size());
        VpnStateHolder.setState(ConnectionState.ERROR, "сбой");
        DeviceHost.idle();
        messenger.cancel("fenmenex/vpn/events");
        VpnStateHolder.setState(ConnectionState.DISCONNECTED, null);
        DeviceHost.idle();
        assertEquals(0, VpnStateHolder.listeners.size());
        assertEquals(2, messenger.toDart.size());
        assertTrue(messenger.toDart.get(0).startsWith("fenmenex/vpn/events event {\"state\":\"disconnected\","));
        assertTrue(messenger.toDart.get(1).startsWith("fenmenex/vpn/events event {\"state\":\"error\",\"error\":\"сбой\","));
    }

    @Test
    public void tileTapOpensAppConnectsOrDisconnectsWhileListening() {
        VpnTileService tile = Robolectric.buildService(VpnTileService.class).create().get();
        tile.onStartListening();
        // A second onStartListening does not add a duplicate listener.
        tile.onStartListening();
        assertEquals(1, VpnStateHolder.listeners.size());
        // With no subscription, a tap opens MainActivity from the application context instead of
        // connecting.
        tile.onClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        subscribe();
        call("fenmenex/vpn", "select", "name", "DE");
        // With a subscription, a tap connects, and the subtitle shows the selected country. A
        // second tap disconnects.
        tile.onClick();
        reaches(ConnectionState.CONNECTED);
        assertEquals("Германия", tile.getQsTile().getSubtitle());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        reaches(ConnectionState.DISCONNECTED);
        assertEquals("Выключен", tile.getQsTile().getSubtitle());
        tile.onStopListening();
        assertEquals(0, VpnStateHolder.listeners.size());
    }

    @Test
    public void tileMapsEachStateToSubtitleAndActivity() {
        call("fenmenex/vpn", "select", "name", "JP");
        VpnTileService tile = Robolectric.buildService(VpnTileService.class).create().get();
        // Indexed by ordinal, so the order must follow ConnectionState's declaration. The
        // connected entry is the selected country's name.
        String[] subtitles = {"Выключен", "Подключение…", "Япония", "Отключение…", "Ошибка"};
        for (ConnectionState state : ConnectionState.values()) {
            // Setting the field directly skips setState, so no listener fires. refreshTile reads
            // the value itself.
            VpnStateHolder.state = state;
            tile.refreshTile();
            Tile shown = tile.getQsTile();
            assertEquals("NIMBUS", shown.getLabel());
            assertEquals(subtitles[state.ordinal()], shown.getSubtitle());
            boolean active = state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED;
            assertEquals(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE, shown.getState());
        }
    }

    @Test
    public void bootReschedulesRemindersAndAutoConnects() {
        subscribe();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // getNextScheduledAlarm removes each alarm it returns, so the loop empties the schedule
        // before boot.
        while (shadowOf(alarms).getNextScheduledAlarm() != null) {
        }
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(activity, BootReceiver.class);
        activity.sendBroadcast(boot);
        DeviceHost.idle();
        // With autoConnect off, boot schedules exactly two alarms and starts no service.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertNull(DeviceHost.service(FenmenexVpnService.class));

        // Enabling autoConnect makes the second boot connect.
        call("fenmenex/settings", "write", "theme", "system", "autoConnect", true, "statusNotifications", true, "eventNotifications", true);
        activity.sendBroadcast(boot);
        reaches(ConnectionState.CONNECTED);
    }
}
