// Stand-in for Flutter's reply callback of a message sent to the Dart side.
package messaging;

public interface BinaryReply {
    void handleKeyEventReply(Object message);
}
