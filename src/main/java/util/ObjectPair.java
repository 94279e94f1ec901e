/*
 * Two-value pair with value equality, used as the entries of the tables in CountryNames and
 * AutoStartIntents.
 */
package util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class ObjectPair implements Serializable {
  public final Object first;
  public final Object second;

  public ObjectPair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ObjectPair)) return false;
    ObjectPair pair = (ObjectPair) o;
    // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so either part may
    // be null.
    if (!Intrinsics.areEqual(this.first, pair.first)) return false;
    if (!Intrinsics.areEqual(this.second, pair.second)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // Example: first null and second "x" gives 0 * 31 + 120 = 120.
    int result = this.first == null ? 0 : this.first.hashCode();
    int result1 = ((result * 31) + (this.second == null ? 0 : this.second.hashCode()));
    return result1;
  }

  @Override
  public final String toString() {
    Object obj1 = this.first;
    Object obj2 = this.second;
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("(");
    stringBuilder.append(obj1);
    stringBuilder.append(", ");
    stringBuilder.append(obj2);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
}
