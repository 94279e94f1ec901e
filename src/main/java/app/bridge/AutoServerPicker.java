/*
 * Picks a server name for the automatic mode, as a no-argument function bound to a MainActivity
 * receiver. While the VPN state is CONNECTED it reads the core's state JSON, takes the "FENMENEX
 * Auto" entry of its "now" object and strips the "FENMENEX " prefix. If that yields nothing, or
 * the state is not connected, it filters the shared delay cache against the subscription's
 * countries and manual lists. From what is left it returns the server with the smallest delay.
 */
package app.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

import app.connection.ConnectionState;
import app.connection.ProxyAccount;
import app.connection.VpnStateHolder;
import app.subscription.SubscriptionManager;
import ru.fenmenex.vpn.MainActivity;
import ru.fenmenex.vpn.core.Core;

/**
 * Returns the server Auto is on while connected; otherwise the allowed, non-manual
 * server with the lowest positive delay, or null.
 */
public final class AutoServerPicker extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        MainActivity mainActivity = (MainActivity) this.receiver;
        mainActivity.getClass();
        String currentServer;
        if (VpnStateHolder.state == ConnectionState.CONNECTED) {
            try {
                JSONObject now = Core.getState().optJSONObject("now");
                String autoServer;
                // optString gives an empty string for a missing key, so a missing entry is empty
                // after removePrefix and falls through to the cache path; "FENMENEX X" becomes
                // "X".
                if (now == null || (autoServer = now.optString("FENMENEX Auto")) == null
                        || (currentServer = StringsKt.removePrefix(autoServer, "FENMENEX ")).length() == 0) {
                    currentServer = null;
                }
            } catch (Exception e) {
                // Any failure reading the core state counts as having no current server, so the
                // cache lookup still runs.
                currentServer = null;
            }
        } else {
            currentServer = null;
        }
        if (currentServer == null) {
            SubscriptionManager subscriptionManager = new SubscriptionManager(mainActivity);
            ProxyAccount account = subscriptionManager.loadSubscriptionInfo();
            Map<String, Integer> delays = VpnPlugin.cache;
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            // A cache entry is kept only if its delay is above zero, its key is in countries and
            // it is not in manual; entries with delay zero or below are skipped.
            for (Map.Entry<String, Integer> entry : delays.entrySet()) {
                Object key = entry.getKey();
                int intValue = ((Number) entry.getValue()).intValue();
                if (intValue > 0) {
                    if (((List) account.countries).contains(key)) {
                        if (((List) account.manual).contains(key)) {
                            continue;
                        }
                        linkedHashMap.put(key, intValue);
                    }
                }
            }
            // Linear minimum scan over the filtered map. The strict comparison keeps the earlier
            // entry on ties, so with A=120, B=80 and C=80 in that iteration order, B wins. An
            // empty filtered map leaves best null, and the method returns null.
            Map.Entry best = null;
            Iterator iterator = linkedHashMap.entrySet().iterator();
            if (iterator.hasNext()) {
                Object next = iterator.next();
                if (iterator.hasNext()) {
                    int lowest = ((Number) ((Map.Entry) next).getValue()).intValue();
                    do {
                        Object candidate = iterator.next();
                        int delay = ((Number) ((Map.Entry) candidate).getValue()).intValue();
                        if (lowest <= delay) {
                            continue;
                        }
                        lowest = delay;
                        next = candidate;
                    } while (iterator.hasNext());
                }
                best = (Map.Entry) next;
            }
            String bestServer = (best != null) ? (String) best.getKey() : null;
            return bestServer;
        }
        return currentServer;
    }

    public AutoServerPicker(int arity, Object receiver, Class ownerClass, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, ownerClass, name, signature, flags);
    }
}
