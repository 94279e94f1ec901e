package checks;

public final class Verifier {
    private Verifier() {
    }

    /**
     * Accepts the verification modes 0 (strict), 1 (log) and 2 (quiet); anything else is rejected.
     */
    public static void check(String name, int mode) {
        if (mode < 0 || mode > 2) {
            throw new IllegalArgumentException(name + " must be 0 (strict), 1 (log) or 2 (quiet), was " + mode);
        }
    }
}
