// Stand-in for androidx.window's empty window-info decorator, which leaves the repository as it is.
package x;

public final class a_2 {
    public static final a_2 a = new a_2();

    private a_2() {
    }
}
