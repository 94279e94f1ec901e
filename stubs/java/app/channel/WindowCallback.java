// Stand-in for the Flutter view's window-layout listener.
package app.channel;

import app.windowlayout.WindowLayoutInfo;

public interface WindowCallback {
    void accept(WindowLayoutInfo info);
}
