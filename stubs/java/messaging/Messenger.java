// Stand-in for Flutter's binary messenger: routes the Dart side's calls to the channels'
// handlers and hands their replies, the app's calls, messages and events back to the Dart side,
// and the Dart side's answers to the app's messages back to the app.
package messaging;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.EventChannel;

public final class Messenger {
    public final Map<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final Map<String, EventChannel.StreamHandler> streams = new ConcurrentHashMap<>();
    /** What reached the Dart side, one line each: "channel kind payload". */
    public final List<String> toDart = new CopyOnWriteArrayList<>();
    /** The app's messages that wait for the Dart side's answer, oldest first, per channel. */
    public final Map<String, Queue<BinaryReply>> pending = new ConcurrentHashMap<>();
    /** Where the console prints what reaches the Dart side; null prints nothing. */
    public volatile PrintStream echo;

    public void setHandler(String channel, MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streams.remove(channel);
        else streams.put(channel, handler);
    }

    /** The Dart side calls a method; the reply arrives in the returned Reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(this, channel + " " + method);
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.handleMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** The Dart side listens to an event channel; each event is recorded and echoed. */
    public void listen(String channel) {
        streams.get(channel).onListen(null, event -> toDart(channel, "event", event));
    }

    public void cancel(String channel) {
        streams.get(channel).onCancel(null);
    }

    /** The app sends a message to the Dart side; the answer goes to reply. */
    public void send(String channel, Object message, BinaryReply reply) {
        pending.computeIfAbsent(channel, c -> new ConcurrentLinkedQueue<>()).add(reply);
        toDart(channel, "message", message);
    }

    /** The Dart side answers the channel's oldest waiting message. */
    public void answer(String channel, Object message) {
        pending.get(channel).remove().handleKeyEventReply(message);
    }

    public void toDart(String channel, String kind, Object payload) {
        String line = channel + " " + kind + " " + Json.write(payload);
        toDart.add(line);
        PrintStream out = echo;
        if (out != null) out.println(line);
    }
}
