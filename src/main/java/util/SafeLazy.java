/*
 * Computes a value once, on first request, by double-checked locking. The volatile value starts as
 * the UNINITIALIZED marker. getValue returns it without a lock unless it is still the marker; only
 * then it locks, checks again, runs the initializer and stores the result.
 */
package util;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SafeLazy implements Serializable {
  public volatile Object value;
  public Lambda initializer;
  public final Object lock;

  public SafeLazy(Function0 initializer) {
    // The cast means a Function0 that is not a kotlin Lambda fails here with ClassCastException.
    this.initializer = (Lambda) initializer;
    this.value = UninitializedValue.UNINITIALIZED;
    // The lock is the instance itself, so outside code synchronizing on it competes with
    // initialization.
    this.lock = this;
  }

  public final Object getValue() {
    Object result = this.value;
    if (result != UninitializedValue.UNINITIALIZED) {
      return result;
    } else {
      synchronized (this.lock) {
        Object result1 = this.value;
        if (result1 == UninitializedValue.UNINITIALIZED) {
          Lambda initializer = this.initializer;
          Intrinsics.checkNotNull(initializer);
          // If invoke throws, value and initializer stay as they were, so the next call tries
          // again.
          Object result2 = ((Function0) initializer).invoke();
          this.value = result2;
          // Cleared after success so the initializer and what it captures can be collected. It is
          // never needed again, since value is no longer the marker.
          this.initializer = null;
          result1 = result2;
        }
        return result1;
      }
    }
  }

  @Override
  public final String toString() {
    // Reports the uninitialized state without forcing initialization.
    if (this.value == UninitializedValue.UNINITIALIZED) {
      return "Lazy value not initialized yet.";
    } else {
      Object _v = getValue();

      return String.valueOf(_v);
    }
  }
}
