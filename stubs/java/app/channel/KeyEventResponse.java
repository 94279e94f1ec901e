// Stand-in for Flutter's key-event responder: waits for the Dart side's answer to a key event.
package app.channel;

public interface KeyEventResponse {
    void respond(boolean handled);
}
