/*
 * Checks that starting the activity builds the engine with its three plugins in a fixed order and
 * registers the method and event channels.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge.AccountPlugin;
import app.bridge.SystemPlugin;
import app.bridge.VpnPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    @Test
    public void startSetsUpEngineWithPluginsAndChannels() {
        // Order matters: other tests fetch plugins by index, such as the SystemPlugin at index 2.
        assertEquals(3, activity.engine.plugins.size());
        assertTrue(activity.engine.plugins.get(0) instanceof VpnPlugin);
        assertTrue(activity.engine.plugins.get(1) instanceof AccountPlugin);
        assertTrue(activity.engine.plugins.get(2) instanceof SystemPlugin);
        // containsAll lets the engine register extra channels without failing the test.
        assertTrue(activity.engine.messenger.handlers.keySet().containsAll(java.util.Arrays.asList(
                "fenmenex/vpn", "fenmenex/account", "fenmenex/system", "fenmenex/picker", "fenmenex/settings")));
        assertTrue(activity.engine.messenger.streams.keySet().containsAll(java.util.Arrays.asList(
                "fenmenex/vpn/events", "fenmenex/account/events")));
    }
}
