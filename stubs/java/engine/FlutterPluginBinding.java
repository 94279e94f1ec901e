// Stand-in for the Flutter embedding: the binding a plugin gets when attached to the engine.
package engine;

import android.content.Context;

import messaging.Messenger;

public final class FlutterPluginBinding {
    public final Context applicationContext;
    public final Messenger messenger;

    public FlutterPluginBinding(Context applicationContext, Messenger messenger) {
        this.applicationContext = applicationContext;
        this.messenger = messenger;
    }
}
