package app.bridge;

import java.util.concurrent.ConcurrentHashMap;

import app.connection.DelayCodec;
import app.subscription.SubscriptionManager;
import f1.l_2;
import ru.fenmenex.vpn.MainActivity;

/**
 * Mode 0 loads the saved delays into the cache and then posts mode 1 to the main thread,
 * which hands the activity's server list to the callback.
 */
public final class InitTask implements Runnable {
    public final int mode;
    public final l_2 callback;
    public final MainActivity activity;

    public InitTask(MainActivity activity, l_2 callback) {
        this.mode = 0;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Mode 1 instance. Only the parameter order tells the two constructors apart, so both
     * signatures must stay distinct.
     */
    public InitTask(l_2 callback, MainActivity activity) {
        this.mode = 1;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                l_2 callback = this.callback;
                int n = MainActivity.flags;
                ConcurrentHashMap cache = VpnStatusHolder.cache;
                g1.h_2.e(activity, "context");
                // putAll merges, so cached keys missing from the saved delays keep their current
                // values.
                VpnStatusHolder.cache.putAll(DelayCodec.decode(new SubscriptionManager(activity).loadDelays()));
                // The mode 1 task is posted only after the cache is filled, so the server list
                // goes to the callback on the handler's thread.
                activity.handler.post(new InitTask(callback, activity));
                return;
            }
            default: {
                l_2 callback2 = this.callback;
                MainActivity activity2 = this.activity;
                int n2 = MainActivity.flags;
                callback2.e(activity2.loadServers());
                break;
            }
        }
    }
}
