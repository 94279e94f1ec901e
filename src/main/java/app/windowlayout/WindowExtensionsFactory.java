/*
 * Produces the backend for WindowRepositoryProvider's lazy value: it wraps x.h_2's class loader,
 * asks the bridge for a WindowLayoutComponent and picks an implementation by extensions API level;
 * a null loader, bridge or component, or any thrown error, yields null.
 */
package app.windowlayout;

import androidx.window.extensions.layout.WindowLayoutComponent;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import window.ClassLoaderWrapper;

public final class WindowExtensionsFactory extends Lambda implements Function0 {
    public static final WindowExtensionsFactory instance = new WindowExtensionsFactory(0);

    public WindowExtensionsFactory(int i) {
        super(i);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            ClassLoader classLoader = x.h_2.class.getClassLoader();
            x.e_2 bridge = classLoader != null ? new x.e_2(classLoader, new ClassLoaderWrapper(classLoader)) : null;
            if (bridge == null) {
                return null;
            }
            WindowLayoutComponent component = bridge.a();
            if (component == null) {
                return null;
            }
            ClassLoaderWrapper classLoaderWrapper = new ClassLoaderWrapper(classLoader);
            // Pick the backend implementation that matches the reported extensions level
            int apiLevel = u.e_2.a();
            // Level 2 or above gets z.d_2, level 1 gets z.c_2 with the loader wrapper, and
            // anything else, e.g. 0, gets z.a_2.
            if (apiLevel >= 2) {
                return new z.d_2(component);
            }
            return apiLevel == 1 ? new z.c_2(component, classLoaderWrapper) : new z.a_2();
        } catch (Throwable e) {
            // Null here sends the provider to its shared fallback backend.
            WindowRepositoryProvider windowRepositoryProvider = WindowRepositoryProvider.instance;
            return null;
        }
    }
}
