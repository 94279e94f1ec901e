package filter;

import kotlin.jvm.functions.Function1;

/**
 * A value under check: each refine either keeps the filter or turns it into a ValueMismatch.
 */
public abstract class Filter {
    public abstract Filter refine(String tag, Function1 condition);

    public abstract Object getValue();

    /**
     * What follows a filter; passed along unchanged to a mismatch.
     */
    public static class Chain {
    }

    public static final class ValueMismatch extends Filter {
        public final Object value;
        public final String tag;
        public final Chain chain;
        public final int mode;

        public ValueMismatch(Object value, String tag, Chain chain, int mode) {
            this.value = value;
            this.tag = tag;
            this.chain = chain;
            this.mode = mode;
        }

        // Once rejected, later conditions are not checked, so the first failing tag is kept.
        @Override
        public final Filter refine(String tag, Function1 condition) {
            return this;
        }

        // The rejected value stays in the value field for inspection, but is never handed out.
        @Override
        public final Object getValue() {
            return null;
        }
    }
}
