/*
 * Holds one ClassLoader in a public final field set at construction.
 */
package window;

public final class ClassLoaderWrapper {
    public final ClassLoader loader;

    public ClassLoaderWrapper(ClassLoader loader) {
        this.loader = loader;
    }
}
