// Stand-in for the Flutter embedding: a plugin the engine attaches and detaches.
package engine;


public interface EnginePlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
