// Stand-in for the Flutter engine: holds the messenger and the plugins the app adds to it.
package engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import activity.ActivityPlugin;
import host.ActivityBinding;
import messaging.Messenger;

/**
 * Holds plugins in add order; unlike Flutter, add keeps a repeated plugin class and skips an
 * activity attached earlier.
 */
public final class FlutterEngine {
    public final Messenger messenger = new Messenger();
    public final List<EnginePlugin> plugins = new ArrayList<>();
    private final FlutterPluginBinding binding;

    public FlutterEngine(Context context) {
        binding = new FlutterPluginBinding(context.getApplicationContext(), messenger);
    }

    public void add(EnginePlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void attachToActivity(ActivityBinding activityBinding) {
        for (EnginePlugin plugin : plugins) {
            if (plugin instanceof ActivityPlugin) ((ActivityPlugin) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void destroy() {
        for (EnginePlugin plugin : plugins) {
            if (plugin instanceof ActivityPlugin) ((ActivityPlugin) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
