package util;

/**
 * Reads the outcome of a task that returns either its value or a FailureResult.
 */
public final class NullableJson {
    private NullableJson() {
    }

    /** The wrapped exception for a FailureResult, null for any other value. */
    public static Throwable exceptionOrNull(Object value) {
        return value instanceof FailureResult ? ((FailureResult) value).exception : null;
    }
}
