/*
 * Pairs a shape with the ARGB colour that CountryFlagView paints it in, as an immutable value
 * whose equality, hash and text all come from both fields.
 */
package app.bridge;

import android.graphics.Path;

import kotlin.jvm.internal.Intrinsics;

public final class Facet {
    public final Path path;
    public final int color;

    public Facet(Path path, int i) {
        this.path = path;
        this.color = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Facet)) {
            return false;
        }
        Facet facet = (Facet) obj;
        if (!Intrinsics.areEqual(this.path, facet.path) || this.color != facet.color) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Path hash times 31 plus the colour, so it agrees with equals, which compares the same
        // two fields.
        return Integer.hashCode(this.color) + (this.path.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Facet(path=" + this.path + ", color=" + this.color + ")";
    }
}
