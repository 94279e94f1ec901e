package app.compat;

import android.view.Window;

/** API 30: the sheet's window lays out edge to edge and pads itself from the insets it gets. */
public final class WindowApi30 {
    private WindowApi30() {
    }

    public static void setup(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
