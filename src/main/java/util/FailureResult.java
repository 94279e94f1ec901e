/*
 * Wraps a Throwable as a value that marks a failed operation. PingTask tells a failure from a real
 * result with instanceof. Equality and hashing go to the wrapped exception, and Throwable compares
 * by identity, so two wrappers match only around the same exception object.
 */
package util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class FailureResult implements Serializable {
  public final Throwable exception;

  public FailureResult(Throwable exception) {
    Intrinsics.checkNotNullParameter(exception, "exception");
    this.exception = exception;
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof FailureResult) {
      if (Intrinsics.areEqual(this.exception, ((FailureResult) other).exception))
        return true;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    int result = this.exception.hashCode();
    return result;
  }

  @Override
  public final String toString() {
    StringBuilder stringBuilder1 = new StringBuilder();
    stringBuilder1.append("Failure(");
    stringBuilder1.append(this.exception);
    stringBuilder1.append(")");
    return stringBuilder1.toString();
  }
}
