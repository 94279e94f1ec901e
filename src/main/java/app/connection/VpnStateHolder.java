package app.connection;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import util.b_2;
import x0.o_2;

public abstract class VpnStateHolder {
    public static volatile String error = null;
    public static volatile ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Set only on entering CONNECTED; it keeps the last connect time after leaving, and is 0
     * before any connect.
     */
    public static volatile long since = 0;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArraySet<f1.a_2> listeners = new CopyOnWriteArraySet<>();

    public static Map<String, Object> toMap() {
        return o_2.s(new b_2("state", state.name().toLowerCase(Locale.ROOT)), new b_2("error", error), new b_2("since", Long.valueOf(since)));
    }

    public static void setState(ConnectionState newState, String message) {
        // An unchanged state that passes the check on message posts no notification.
        if (newState == state && g1.h_2.a(message, error)) {
            return;
        }
        // Remember when the connection was first established
        if (newState == ConnectionState.CONNECTED && state != ConnectionState.CONNECTED) {
            since = System.currentTimeMillis();
        }
        state = newState;
        // message is kept only for ERROR; every other state clears error even when a message is
        // given.
        error = newState != ConnectionState.ERROR ? null : message;
        // Listeners run later on the main thread, possibly after a newer setState.
        mainHandler.post(new StateNotifier());
    }
}
