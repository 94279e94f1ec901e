// Stand-in for the Flutter embedding: a plugin the engine attaches and detaches.
package engine;

import channels.ParamReader;

public interface EnginePlugin {
    void onAttachedToEngine(ParamReader binding);

    void onDetachedFromEngine(ParamReader binding);
}
