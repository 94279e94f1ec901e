// Stand-in for androidx.core's FileProvider path strategy: the authority and its named roots.
package h;

import java.io.File;
import java.util.HashMap;

public final class b_2 {
    public final String a;
    public final HashMap<String, File> b = new HashMap<>();

    public b_2(String authority) {
        this.a = authority;
    }
}
