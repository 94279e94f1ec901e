// Stand-in for androidx.window's sidecar window backend.
package a0;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import app.channel.WindowCallback;
import app.windowlayout.WindowLayoutInfo;
import filter.Filter;
import kotlin.jvm.functions.Function1;
import version.ValueFilter;

/**
 * Keeps layout callbacks under a shared lock and answers each registration once, at once, with the
 * sidecar's fold and hinge features; unlike androidx.window's sidecar backend, it sends no later
 * layout changes and passes on the raw sidecar objects instead of translated folding features.
 */
public final class n_2 implements y.a_2 {
    public static volatile n_2 c;
    public static final ReentrantLock d = new ReentrantLock();
    private final k_2 extension;
    public final Map<WindowCallback, Executor> callbacks = new LinkedHashMap<>();

    public n_2(k_2 extension) {
        this.extension = extension;
    }

    /**
     * Keeps the callback and delivers the current layout at once on the executor; with no sidecar
     * the layout has no display features.
     */
    @Override
    public void a(Context context, Executor executor, WindowCallback callback) {
        d.lock();
        try {
            callbacks.put(callback, executor);
        } finally {
            d.unlock();
        }
        List features = extension == null ? Collections.emptyList() : features(context);
        executor.execute(() -> callback.accept(new WindowLayoutInfo(features)));
    }

    @Override
    public void b(WindowCallback callback) {
        d.lock();
        try {
            callbacks.remove(callback);
        } finally {
            d.unlock();
        }
    }

    // Only folds (1) and hinges (2) with non-empty bounds are reported.
    private List features(Context context) {
        if (!(context instanceof Activity)) {
            return Collections.emptyList();
        }
        List result = new ArrayList();
        for (Object raw : extension.a((Activity) context)) {
            if (raw == null) {
                continue;
            }
            Filter filter = new ValueFilter(raw, x.m_2.b, new Filter.Chain())
                    .refine("Type must be fold or hinge", (Function1) f -> {
                        Object type = call(f, "getType");
                        return Integer.valueOf(1).equals(type) || Integer.valueOf(2).equals(type);
                    })
                    .refine("Feature bounds must not be empty", (Function1) f -> {
                        Object rect = call(f, "getRect");
                        return rect instanceof Rect && !((Rect) rect).isEmpty();
                    });
            Object kept = filter.getValue();
            if (kept != null) {
                result.add(kept);
            }
        }
        return result;
    }

    private static Object call(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable e) {
            return null;
        }
    }
}
