package calls;

import account.AccountManager;
import account.CleanupTask;
import app.bridge.AccountPlugin;
import app.bridge.LambdaCallback;
import app.bridge.UpdateTask;
import app.bridge.VpnPlugin;
import app.connection.VpnStateHolder;
import io.flutter.plugin.common.EventChannel;

/**
 * Stream handler of the two event channels: kind 5 forwards account events, 6 VPN status
 * changes. The registration is kept as the plugin's vpnController, which removes it on cancel.
 */
public final class EventsHandler implements EventChannel.StreamHandler {
    public final int kind;
    public final Object plugin;

    public EventsHandler(int kind, Object plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        onCancel(arguments);
        if (kind == 5) {
            LambdaCallback listener = new LambdaCallback(0, sink);
            AccountManager.listeners.add(listener);
            ((AccountPlugin) plugin).vpnController = new CleanupTask(0, listener);
        } else {
            VpnPlugin vpnPlugin = (VpnPlugin) plugin;
            UpdateTask listener = new UpdateTask(4, sink, vpnPlugin);
            // The listener sends the current status each time it runs, so running it once here
            // gives the new listener the state it starts from.
            listener.invoke();
            VpnStateHolder.listeners.add(listener);
            vpnPlugin.vpnController = new CleanupTask(1, listener);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        if (kind == 5) {
            AccountPlugin accountPlugin = (AccountPlugin) plugin;
            if (accountPlugin.vpnController != null) accountPlugin.vpnController.invoke();
            accountPlugin.vpnController = null;
        } else {
            VpnPlugin vpnPlugin = (VpnPlugin) plugin;
            if (vpnPlugin.vpnController != null) vpnPlugin.vpnController.invoke();
            vpnPlugin.vpnController = null;
        }
    }
}
