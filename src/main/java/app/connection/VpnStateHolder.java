/*
 * Process-wide connection status kept in static volatile fields: setState changes them and posts a
 * StateNotifier to the main looper, so every listener runs on the main thread, while toMap reads
 * them back.
 */
package app.connection;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import collect.EventPayload;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import util.ObjectPair;

public abstract class VpnStateHolder {
    public static volatile String error = null;
    public static volatile ConnectionState state = ConnectionState.DISCONNECTED;
    public static volatile long since = 0;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArraySet<Function0> listeners = new CopyOnWriteArraySet<>();

    public static Map<String, Object> toMap() {
        // State names are lowercased with Locale.ROOT, e.g. CONNECTED becomes "connected" on any
        // device locale.
        return EventPayload.mapOf(new ObjectPair("state", state.name().toLowerCase(Locale.ROOT)), new ObjectPair("error", error), new ObjectPair("since", Long.valueOf(since)));
    }

    public static void setState(ConnectionState newState, String message) {
        // Same state and same message returns early, so listeners hear nothing.
        if (newState == state && Intrinsics.areEqual(message, error)) {
            return;
        }
        // Remember when the connection was first established
        if (newState == ConnectionState.CONNECTED && state != ConnectionState.CONNECTED) {
            since = System.currentTimeMillis();
        }
        state = newState;
        // Only ERROR keeps a message; setState(CONNECTED, "x") stores null.
        error = newState != ConnectionState.ERROR ? null : message;
        mainHandler.post(new StateNotifier());
    }
}
