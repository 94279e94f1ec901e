// Stand-in for androidx.window's extensions backend at API level 1 (java.util.function.Consumer listeners).
package z;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import app.channel.WindowCallback;
import app.windowlayout.WindowLayoutInfo;
import window.ClassLoaderWrapper;

public class c_2 implements y.a_2 {
    private final WindowLayoutComponent component;
    private final ClassLoaderWrapper wrapper;
    private final String consumerName;
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<WindowCallback, Object> consumers = new HashMap<>();

    public c_2(WindowLayoutComponent component, ClassLoaderWrapper wrapper) {
        this(component, wrapper, "java.util.function.Consumer");
    }

    c_2(WindowLayoutComponent component, ClassLoaderWrapper wrapper, String consumerName) {
        this.component = component;
        this.wrapper = wrapper;
        this.consumerName = consumerName;
    }

    /**
     * Registers a listener on the component for this context; a context the component cannot
     * listen to gets one empty layout instead.
     */
    @Override
    public void a(Context context, Executor executor, WindowCallback callback) {
        lock.lock();
        try {
            if (consumers.containsKey(callback)) {
                return;
            }
            Class<?> consumerClass = wrapper.loader.loadClass(consumerName);
            Method add = null;
            for (Method m : componentClass().getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (m.getName().equals("addWindowLayoutInfoListener") && types.length == 2 && types[1] == consumerClass && types[0].isInstance(context)) {
                    add = m;
                }
            }
            if (add == null) {
                executor.execute(() -> callback.accept(new WindowLayoutInfo(Collections.emptyList())));
                return;
            }
            Object consumer = Proxy.newProxyInstance(wrapper.loader, new Class<?>[]{consumerClass}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "accept":
                        List features = features(args[0]);
                        executor.execute(() -> callback.accept(new WindowLayoutInfo(features)));
                        return null;
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "WindowLayoutConsumer@" + Integer.toHexString(System.identityHashCode(proxy));
                    default:
                        return null;
                }
            });
            add.invoke(component, context, consumer);
            consumers.put(callback, consumer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot listen to window layout", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void b(WindowCallback callback) {
        lock.lock();
        try {
            Object consumer = consumers.remove(callback);
            if (consumer != null) {
                componentClass().getMethod("removeWindowLayoutInfoListener", wrapper.loader.loadClass(consumerName)).invoke(component, consumer);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot stop listening to window layout", e);
        } finally {
            lock.unlock();
        }
    }

    // Looked up through the public interface, since the implementing class need not be public.
    private Class<?> componentClass() throws ClassNotFoundException {
        return wrapper.loader.loadClass("androidx.window.extensions.layout.WindowLayoutComponent");
    }

    private static List features(Object info) throws ReflectiveOperationException {
        Object list = info == null ? null : info.getClass().getMethod("getDisplayFeatures").invoke(info);
        // Display features are passed on as the extension objects themselves, whereas
        // androidx.window converts them into its own FoldingFeature values and drops those it
        // cannot map.
        return list instanceof List ? new ArrayList((List) list) : Collections.emptyList();
    }
}
