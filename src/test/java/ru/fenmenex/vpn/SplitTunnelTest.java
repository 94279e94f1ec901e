/*
 * Tests split tunnelling: the VPN channel stores a mode and package list, SplitTunnelHelper
 * applies them to a VpnService.Builder, and installedApps lists launchable apps. The filter helper
 * builds a fresh Builder, runs the helper on it, and reads the platform's hidden config lists by
 * reflection. Setting a mode while connected answers true and asks the service to reconnect; while
 * disconnected it answers false and starts nothing.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.VpnService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.connection.ConnectionState;
import app.connection.SplitTunnelHelper;
import app.connection.VpnStateHolder;
import messaging.Reply;
import ru.fenmenex.vpn.vpn.FenmenexVpnService;
import stubs.host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class SplitTunnelTest extends AppTestBase {
    @Test
    public void setSplitTunnelStoresModeWithOwnPackageAndRestartsVpnWhenConnected() {
        // The default is mode all with an empty package list.
        assertEquals(Map.of("mode", "all", "packages", List.of()), call("fenmenex/vpn", "splitTunnel").value);
        assertEquals(false, call("fenmenex/vpn", "setSplitTunnel", "mode", "only", "packages", List.of("com.example.maps")).value);
        assertNull(DeviceHost.service(FenmenexVpnService.class));
        // An unknown mode is refused as invalid, and the earlier stored value stays.
        assertEquals("invalid", call("fenmenex/vpn", "setSplitTunnel", "mode", "most", "packages", List.of()).errorCode);
        Map<?, ?> stored = (Map<?, ?>) call("fenmenex/vpn", "splitTunnel").value;
        assertEquals("only", stored.get("mode"));
        // The app's own package is added to the stored list.
        assertEquals(Set.of("com.example.maps", "ru.fenmenex.vpn"), new HashSet<>((List<?>) stored.get("packages")));

        // Forcing the shared state to CONNECTED makes the write answer true and send a RECONNECT
        // action to a service.
        VpnStateHolder.state = ConnectionState.CONNECTED;
        Reply reply = messenger.call("fenmenex/vpn", "setSplitTunnel", Map.of("mode", "bypass", "packages", List.of()));
        assertEquals(true, reply.value);
        assertEquals("ru.fenmenex.vpn.RECONNECT", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void packageFilterAppliesEachModeToTheBuilder() throws Exception {
        DeviceHost.installApp("com.example.maps", "Maps", false);
        // The service is only created, not connected; it is needed as the context and as the
        // Builder's outer instance.
        FenmenexVpnService service = Robolectric.buildService(FenmenexVpnService.class).create().get();
        // The removed package is not installed, so it never reaches the builder lists.
        List<String> stored = List.of("com.example.maps", "com.example.removed");
        call("fenmenex/vpn", "setSplitTunnel", "mode", "only", "packages", stored);
        // In the only and bypass modes, the installed stored package and the app's own package
        // both go to the mode's list. In mode all, only the app's own package is disallowed, and
        // the stored list is ignored.
        assertEquals(Set.of("com.example.maps", "ru.fenmenex.vpn"), filter(service, "allowedApplications"));
        call("fenmenex/vpn", "setSplitTunnel", "mode", "bypass", "packages", stored);
        assertEquals(Set.of("com.example.maps", "ru.fenmenex.vpn"), filter(service, "disallowedApplications"));
        call("fenmenex/vpn", "setSplitTunnel", "mode", "all", "packages", stored);
        assertEquals(Set.of("ru.fenmenex.vpn"), filter(service, "disallowedApplications"));
    }

    @Test
    public void installedAppsListsEachLaunchableAppOnceSortedByLabel() {
        // Installing the clock app twice must still list it once. The resolve entry without a real
        // app is skipped and logged under TunnelClient.
        DeviceHost.installApp("ru.ozon.app.android", "Ozon", false);
        DeviceHost.installApp("com.example.clock", "clock", true);
        DeviceHost.installApp("com.example.clock", "clock", true);
        ResolveInfo removed = new ResolveInfo();
        removed.activityInfo = new ActivityInfo();
        removed.activityInfo.packageName = "com.example.broken";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntentNoDefaults(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), removed);

        List<?> apps = (List<?>) call("fenmenex/vpn", "installedApps").value;
        // Sorting ignores case: plain ordering would put "Ozon" ('O' is 79) before "clock" ('c' is
        // 99), but clock comes first.
        assertEquals(2, apps.size());
        Map<?, ?> clock = (Map<?, ?>) apps.get(0), ozon = (Map<?, ?>) apps.get(1);
        // system follows installApp's third argument; russian is true only for the ru. package
        // here.
        assertEquals(Arrays.asList("com.example.clock", "clock", true, false), Arrays.asList(clock.get("package"), clock.get("label"), clock.get("system"), clock.get("russian")));
        assertEquals(Arrays.asList("ru.ozon.app.android", "Ozon", false, true), Arrays.asList(ozon.get("package"), ozon.get("label"), ozon.get("system"), ozon.get("russian")));
        // Icons are sent as PNG bytes, which start with the standard PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf((byte[]) ozon.get("icon"), 4));
        assertTrue(ShadowLog.getLogsForTag("TunnelClient").stream().anyMatch(log -> log.msg.contains("com.example.broken")));
    }

    /** The packages one mode leaves to the builder on the next connect, in the given list. */
    private static Set<Object> filter(FenmenexVpnService service, String list) throws Exception {
        VpnService.Builder builder = service.new Builder();
        SplitTunnelHelper.applyPackageFilter(service, builder);
        // mConfig is the Builder's hidden platform config; allowedApplications and
        // disallowedApplications hold the package names set so far.
        return new HashSet<>(ReflectionHelpers.<List<?>>getField(ReflectionHelpers.getField(builder, "mConfig"), list));
    }
}
