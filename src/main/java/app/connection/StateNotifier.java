/*
 * Runs every registered VpnStateHolder listener in turn; iterating the copy-on-write set tolerates
 * listeners added or removed mid-loop.
 */
package app.connection;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;

public final class StateNotifier implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        Iterator it = VpnStateHolder.listeners.iterator();
        while (it.hasNext()) {
            ((Function0) it.next()).invoke();
        }
    }
}
