// Stand-in for the window extensions' layout component; the app only passes it around.
package androidx.window.extensions.layout;

public interface WindowLayoutComponent {
}
