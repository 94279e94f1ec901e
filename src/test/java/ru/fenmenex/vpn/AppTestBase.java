/*
 * Base for Robolectric tests that start MainActivity through its real setup and reach it through
 * the engine's messenger, the way the Dart side calls channels. Each test gets fresh static state,
 * a reset stub server and a newly created activity, which is torn down after the test.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import account.AccountManager;
import app.bridge.VpnPlugin;
import app.connection.ConnectionState;
import app.connection.VpnStateHolder;
import messaging.Messenger;
import messaging.Reply;
import ru.fenmenex.vpn.core.Core;
import stubs.host.DeviceHost;
import stubs.server.StubServer;

/** Launches MainActivity through its real start and talks to it as the Dart side does. */
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Messenger messenger;

    @Before
    public void launch() {
        // Static holders outlive a test within the same JVM, so the state, listeners and caches
        // are reset before the activity registers new ones.
        VpnStateHolder.state = ConnectionState.DISCONNECTED;
        VpnStateHolder.error = null;
        VpnStateHolder.since = 0;
        VpnStateHolder.listeners.clear();
        VpnPlugin.cache.clear();
        AccountManager.listeners.clear();
        DeviceHost.reset();
        StubServer.start();
        StubServer.reset();
        Core.stopCore();
        // Permission is granted before setup, so the activity already has notification permission
        // when it starts.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.POST_NOTIFICATIONS");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.engine.messenger;
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    /** Imports the panel's subscription https://panel.example/sub/<token> as the user's link. */
    protected void subscribe(String token) {
        assertNull(call("fenmenex/vpn", "setSubscription", "url", "https://panel.example/sub/" + token).errorCode);
    }

    protected Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // Arguments come as key and value pairs, and a trailing key without a value is dropped.
        // When no pairs are given, the call sends null rather than an empty map.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return DeviceHost.await(messenger.call(channel, method, keysAndValues.length == 0 ? null : arguments));
    }
}
