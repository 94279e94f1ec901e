// Stand-in for Flutter's method-call result.
package calls;

public interface PendingResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
