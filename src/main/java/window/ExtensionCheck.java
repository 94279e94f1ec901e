/*
 * A no-argument lambda whose kind picks one of two jobs. Kind 0 reflects through a
 * ClassLoaderWrapper's loader and yields a Boolean. It is true when WindowExtensionsProvider
 * declares a public getWindowExtensions whose return type is exactly WindowExtensions. Any other
 * kind packs a Version's major, minor and patch into one BigInteger used for ordering. Any
 * Throwable, such as a missing class or method, is rethrown unchanged.
 */
package window;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

import version.Version;

public final class ExtensionCheck extends Lambda implements Function0 {
    public final int kind;
    public final Object payload;

   public ExtensionCheck(int kind, Object payload) {
      super(0);
      this.kind = kind;
      this.payload = payload;
   }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    ClassLoaderWrapper wrapper = (ClassLoaderWrapper)this.payload;
                    Class providerClass = wrapper.loader.loadClass("androidx.window.extensions.WindowExtensionsProvider");
                    Intrinsics.checkNotNullExpressionValue(providerClass, "loader.loadClass(WindowE…XTENSIONS_PROVIDER_CLASS)");
                    // getDeclaredMethod only sees methods declared on the provider class itself,
                    // so an inherited one causes NoSuchMethodException.
                    Method getWindowExtensionsMethod = providerClass.getDeclaredMethod("getWindowExtensions");
                    Class extensionsClass = wrapper.loader.loadClass("androidx.window.extensions.WindowExtensions");
                    Intrinsics.checkNotNullExpressionValue(extensionsClass, "loader.loadClass(WindowE….WINDOW_EXTENSIONS_CLASS)");
                    Intrinsics.checkNotNullExpressionValue(getWindowExtensionsMethod, "getWindowExtensionsMethod");
                    // Return-type equality demands the exact class, not a subtype, and the method
                    // must also be public.
                    return getWindowExtensionsMethod.getReturnType().equals(extensionsClass) && Modifier.isPublic(getWindowExtensionsMethod.getModifiers());
                default:
                    Version target = (Version)this.payload;
                    // For example, 1.2.3 becomes (1<<64)|(2<<32)|3 = 18446744082299486211.
                    return BigInteger.valueOf(target.major).shiftLeft(32).or(BigInteger.valueOf(target.minor)).shiftLeft(32).or(BigInteger.valueOf(target.patch));
            }
        } catch (Throwable thrown) {
            // A missing class or method reaches the caller as its original exception type, not
            // wrapped in a RuntimeException.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown. The RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
