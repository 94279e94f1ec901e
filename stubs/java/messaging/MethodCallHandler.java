// Stand-in for Flutter's method-call handler.
package messaging;

import io.flutter.plugin.common.MethodCall;
import calls.PendingResult;

public interface MethodCallHandler {
    void handleMethodCall(MethodCall call, PendingResult result);
}
