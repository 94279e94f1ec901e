// Stand-in for androidx.window's safe provider of the extensions' layout component.
package x;

import androidx.window.extensions.layout.WindowLayoutComponent;

import window.ClassLoaderWrapper;
import window.ExtensionCheck;

public final class e_2 {
    private final ClassLoader loader;
    private final ClassLoaderWrapper wrapper;

    public e_2(ClassLoader loader, ClassLoaderWrapper wrapper) {
        this.loader = loader;
        this.wrapper = wrapper;
    }

    /**
     * The layout component, or null when the extensions are missing, malformed or offer none.
     */
    public WindowLayoutComponent a() {
        try {
            if (!(Boolean) new ExtensionCheck(0, this.wrapper).invoke()) {
                return null;
            }
            Object extensions = this.loader.loadClass("androidx.window.extensions.WindowExtensionsProvider").getMethod("getWindowExtensions").invoke(null);
            Object component = this.loader.loadClass("androidx.window.extensions.WindowExtensions").getMethod("getWindowLayoutComponent").invoke(extensions);
            return component instanceof WindowLayoutComponent ? (WindowLayoutComponent) component : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
