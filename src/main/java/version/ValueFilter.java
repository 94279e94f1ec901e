/*
 * A Filter that holds a non-null value and narrows itself by a predicate. refine returns this same
 * filter when the condition accepts the value. Otherwise it returns a ValueMismatch that carries
 * the value, the tag, next and mode.
 */
package version;

import checks.Verifier;

import kotlin.jvm.functions.Function1;

import filter.Filter;

import kotlin.jvm.internal.Intrinsics;

public final class ValueFilter extends Filter {
   public final int mode;
   public final Chain next;
   public final Object value;

    public ValueFilter(Object value, int mode, Chain next) {
        Intrinsics.checkNotNullParameter(value, "value");
        Verifier.check("verificationMode", mode);
        this.value = value;
        this.mode = mode;
        this.next = next;
    }

    @Override
    public final Filter refine(String tag, Function1 condition) {
        Object current = this.value;
        // The condition's result is cast to Boolean and unboxed, so a null result throws
        // NullPointerException and a non-Boolean one throws ClassCastException.
        return (Boolean)condition.invoke(current) ? this : (Filter)(new ValueMismatch(current, tag, this.next, this.mode));
    }

    @Override
    public final Object getValue() {
        return this.value;
    }
}
