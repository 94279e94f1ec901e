/*
 * Answers a pending channel call on the main thread with a value produced on a worker thread; the
 * value is either a result or a FailureResult wrapper. The variant picks how failures are
 * reported: TaskRunnable uses 0 for account calls, 1 for system calls and any other value for VPN
 * calls. A value that is not a failure goes to success, and a failure becomes a single error call
 * with a code, a message and details.
 */
package app.bridge;

import java.util.concurrent.ConcurrentHashMap;

import account.AuthException;
import calls.PendingResult;
import util.FailureResult;
import util.NullableJson;

public final class ResultDelivery implements Runnable {
    public final int variant;
    public final Object value;
    public final PendingResult result;

    public ResultDelivery(Object obj, PendingResult result, int i) {
        this.variant = i;
        this.value = obj;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AuthException authException = null;
        String code;
        switch (this.variant) {
            case 0:
                Object obj = this.value;
                if (!(obj instanceof FailureResult)) {
                    this.result.success(obj);
                }
                Throwable a2 = NullableJson.exceptionOrNull(obj);
                if (a2 != null) {
                    if (a2 instanceof AuthException) {
                        authException = (AuthException) a2;
                    }
                    // Details carry the AuthException code, or 0 for any other error; e.g. code
                    // 401 gives error unauthorized with details 401, and code 500 gives failed
                    // with 500.
                    int i = authException != null ? authException.code : 0;
                    if (i == 401) {
                        code = "unauthorized";
                    } else {
                        code = "failed";
                    }
                    String message = a2.getMessage();
                    // A null message falls back to a fixed default text.
                    if (message == null) {
                        message = "Ошибка сети";
                    }
                    this.result.error(code, message, Integer.valueOf(i));
                    return;
                }
                return;

            case 1:
                Object obj2 = this.value;
                if (!(obj2 instanceof FailureResult)) {
                    this.result.success(obj2);
                }
                Throwable a3 = NullableJson.exceptionOrNull(obj2);
                if (a3 == null) {
                    return;
                }
                String message2 = a3.getMessage();
                if (message2 == null) {
                    message2 = "Ошибка";
                }
                // System failures send no details.
                this.result.error("failed", message2, null);
                return;

            default:
                ConcurrentHashMap concurrentHashMap = VpnPlugin.cache;
                Object obj3 = this.value;
                if (!(obj3 instanceof FailureResult)) {
                    this.result.success(obj3);
                }
                Throwable a4 = NullableJson.exceptionOrNull(obj3);
                if (a4 == null) {
                    return;
                }
                String message3 = a4.getMessage();
                if (message3 != null) {
                    code = message3;
                } else {
                    // Without a message the exception's simple class name is sent, e.g.
                    // NullPointerException.
                    code = a4.getClass().getSimpleName();
                }
                this.result.error("failed", code, null);
                return;
        }
    }
}
