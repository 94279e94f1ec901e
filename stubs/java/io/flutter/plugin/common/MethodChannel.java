// Stand-in for Flutter's method channel: routes the Dart side's calls to a handler, and the
// app's calls to the Dart side.
package io.flutter.plugin.common;

import messaging.Messenger;
import messaging.MethodCallHandler;

public final class MethodChannel {
    public final Messenger messenger;
    public final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.toDart(name, method, arguments);
    }
}
