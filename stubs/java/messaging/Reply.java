// Stand-in for the Dart side's end of a method call: keeps the one answer the call gets.
package messaging;

import java.util.Arrays;

import calls.PendingResult;

public final class Reply implements PendingResult {
    private final Messenger messenger;
    private final String call;
    /**
     * Unlike Flutter's reply, the answer is also kept in these public fields so it can be read
     * back after the call.
     */
    public volatile boolean done;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile Object errorDetails;

    Reply(Messenger messenger, String call) {
        this.messenger = messenger;
        this.call = call;
    }

    private void answer(String kind, Object payload) {
        if (done) throw new IllegalStateException("Reply already submitted: " + call);
        done = true;
        messenger.toDart(call, kind, payload);
    }

    @Override
    public void success(Object result) {
        value = result;
        answer("->", result);
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        errorDetails = details;
        answer("error", Arrays.asList(code, message, details));
    }

    @Override
    public void notImplemented() {
        errorCode = "notImplemented";
        answer("notImplemented", null);
    }
}
