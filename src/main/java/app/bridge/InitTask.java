/*
 * Loads server delays and delivers the server list in two steps that use the same class. The
 * constructor that takes the activity first builds the measuring step. That step merges the
 * results into VpnPlugin.cache, which AutoServerPicker also reads. It then posts the second step
 * on the activity's main handler, so the callback and buildServerList run on the main thread.
 */
package app.bridge;

import java.util.concurrent.ConcurrentHashMap;

import app.connection.VpnHelper;
import app.subscription.SubscriptionManager;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import ru.fenmenex.vpn.MainActivity;

/**
 * Mode 0 measures the servers' delays into the cache and then posts mode 1 to the main thread,
 * which hands the activity's server list to the callback.
 */
public final class InitTask implements Runnable {
    public final int mode;
    public final Function1 callback;
    public final MainActivity activity;

    public InitTask(MainActivity activity, Function1 callback) {
        this.mode = 0;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Argument order alone picks the mode; putting the callback first builds the delivery step.
     */
    public InitTask(Function1 callback, MainActivity activity) {
        this.mode = 1;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                Function1 callback = this.callback;
                ConcurrentHashMap cache = VpnPlugin.cache;
                Intrinsics.checkNotNullParameter(activity, "context");
                // putAll merges the new results into the cache, so servers missing from the new
                // measurement keep their old delays.
                VpnPlugin.cache.putAll(VpnHelper.measureFastestPings(new SubscriptionManager(activity).loadEndpoints()));
                activity.mainHandler.post(new InitTask(callback, activity));
                return;
            }
            default: {
                Function1 callback2 = this.callback;
                MainActivity activity2 = this.activity;
                callback2.invoke(activity2.buildServerList());
                break;
            }
        }
    }
}
