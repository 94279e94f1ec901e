/*
 * Orders maps by their "label" string, ignoring case by lowercasing with the root locale.
 */
package app.connection

import java.util.Comparator
import java.util.Locale

class LabelComparator : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
    // A missing or non-String "label" makes this cast throw.
    val x = (a["label"] as String).lowercase(Locale.ROOT)
    val y = (b["label"] as String).lowercase(Locale.ROOT)
    return compareValues(x, y)
}

}
