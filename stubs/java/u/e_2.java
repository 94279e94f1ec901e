// Stand-in for androidx.window's extensions utility that reports the vendor API level.
package u;

public final class e_2 {
    private e_2() {
    }

    /**
     * The window extensions API level, 0 when there are no extensions.
     */
    public static int a() {
        try {
            ClassLoader loader = e_2.class.getClassLoader();
            Object extensions = Class.forName("androidx.window.extensions.WindowExtensionsProvider", false, loader).getMethod("getWindowExtensions").invoke(null);
            return (Integer) Class.forName("androidx.window.extensions.WindowExtensions", false, loader).getMethod("getVendorApiLevel").invoke(extensions);
        } catch (Throwable e) {
            return 0;
        }
    }
}
