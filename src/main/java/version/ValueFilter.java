package version;

import checks.Verifier;

import f1.l_2;

import filter.Filter;

import g1.h_2;

public final class ValueFilter extends Filter {
   public final int mode;
   public final Chain next;
   public final Object value;

    public ValueFilter(Object value, int mode, Chain next) {
        h_2.e(value, "value");
        // Mode is checked before any field is set.
        Verifier.check("verificationMode", mode);
        this.value = value;
        this.mode = mode;
        this.next = next;
    }

    @Override
    public final Filter refine(String tag, l_2 condition) {
        Object current = this.value;
        // Returns this filter when the condition accepts the value, otherwise a ValueMismatch
        // keeping the value, tag, chain and mode.
        return (Boolean)condition.e(current) ? this : (Filter)(new ValueMismatch(current, tag, this.next, this.mode));
    }

    @Override
    public final Object getValue() {
        return this.value;
    }
}
