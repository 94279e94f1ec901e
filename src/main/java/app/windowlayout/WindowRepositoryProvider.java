/*
 * Builds an x.b_2 around a window backend on each call: the lazily made extensions backend when
 * the factory produced one, otherwise a single a0.n_2 created under a lock and stored in a0.n_2.c
 * for every later call.
 */
package app.windowlayout;

import android.content.Context;

import java.math.BigInteger;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.internal.Reflection;
import util.SafeLazy;
import version.Version;

public final class WindowRepositoryProvider {
    public static final x.a_2 fallback;
    public static final WindowRepositoryProvider instance = new WindowRepositoryProvider();
    public static final SafeLazy lazyExtensions;

    static {
        Reflection.getOrCreateKotlinClass(x.h_2.class).getSimpleName();
        // SafeLazy defers the factory's class-loader probing until the first getValue.
        lazyExtensions = new SafeLazy(WindowExtensionsFactory.instance);
        fallback = x.a_2.a;
    }

    public static x.b_2 getWindowInfoRepository(Context context) {
        y.a_2 windowBackend = (y.a_2) lazyExtensions.getValue();
        if (windowBackend == null) {
            a0.n_2 current = a0.n_2.c;
            // Checked without the lock and again inside it, so concurrent first callers create
            // only one a0.n_2 and later callers skip locking.
            if (current == null) {
                ReentrantLock lock = a0.n_2.d;
                lock.lock();
                try {
                    // Create the shared backend once, only when the reported version is at least the required one
                    if (a0.n_2.c == null) {
                        a0.k_2 extension = null;
                        try {
                            Version version = a0.h_2.b();
                            if (version != null) {
                                Version minimumVersion = Version.DEFAULT;
                                BigInteger current2 = (BigInteger) version.bigInteger.getValue();
                                // BigInteger comparison: a version equal to Version.DEFAULT
                                // passes, a lower one leaves extension null.
                                if (current2.compareTo((BigInteger) minimumVersion.bigInteger.getValue()) >= 0) {
                                    a0.k_2 candidate = new a0.k_2(context);
                                    if (candidate.e()) {
                                        extension = candidate;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }
                        // Reached even after a failed check or a thrown error, so the backend then
                        // holds a null extension and is never rebuilt.
                        a0.n_2.c = new a0.n_2(extension);
                    }
                } finally {
                    lock.unlock();
                }
            }
            windowBackend = a0.n_2.c;
        }
        Object obj = x.b_2.d;
        int value = x.m_2.b;
        return new x.b_2(windowBackend);
    }
}
