// Stand-in for androidx.window's extensions backend at API level 2 and up (extensions' own Consumer listeners).
package z;

import androidx.window.extensions.layout.WindowLayoutComponent;

import window.ClassLoaderWrapper;

public final class d_2 extends c_2 {
    public d_2(WindowLayoutComponent component) {
        super(component, new ClassLoaderWrapper(component.getClass().getClassLoader()), "androidx.window.extensions.core.util.function.Consumer");
    }
}
