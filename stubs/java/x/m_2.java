// Stand-in for androidx.window's default verification mode: 2 (quiet).
package x;

public final class m_2 {
    public static int b = 2;

    private m_2() {
    }
}
