// Stand-in for Flutter's method-call handler.
package messaging;

import call.ParamReader;
import calls.PendingResult;

public interface MethodCallHandler {
    void handleMethodCall(ParamReader call, PendingResult result);
}
