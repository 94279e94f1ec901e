// Stand-in for Flutter's event channel: a stream of events to the Dart side.
package io.flutter.plugin.common;

import messaging.Messenger;

public final class EventChannel {
    public final Messenger messenger;
    public final String name;

    public EventChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
