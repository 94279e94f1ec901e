/*
 * Value wrapper around a list of display features; equality, hash and text all come from that list
 * alone.
 */
package app.windowlayout;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class WindowLayoutInfo {
    public final Object displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Requires the exact same class, then compares the lists element by element through
        // List.equals.
        return this == obj || (obj != null && WindowLayoutInfo.class.equals(obj.getClass()) && this.displayFeatures.equals(((WindowLayoutInfo) obj).displayFeatures));
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.displayFeatures.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        // Prints e.g. WindowLayoutInfo{ DisplayFeatures[a, b] }; limit -1 means no truncation, so
        // "..." never appears.
        return CollectionsKt.joinToString((Collection) this.displayFeatures, ", ", "WindowLayoutInfo{ DisplayFeatures[", "] }", -1, "...", null);
    }
}
