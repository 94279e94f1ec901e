// Stand-in for androidx.window's window-info tracker type, used for its class loader and name.
package x;

public final class h_2 {
    private h_2() {
    }
}
