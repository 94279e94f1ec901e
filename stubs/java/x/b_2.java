// Stand-in for androidx.window's window-info repository over one backend.
package x;

import android.app.Activity;

import java.util.concurrent.Executor;

import app.channel.WindowCallback;

public final class b_2 {
    public static final Object d = new Object();
    public final Object c;

    public b_2(y.a_2 backend) {
        this.c = backend;
    }

    // Unregistering goes through the backend directly: ((y.a_2) c).b(callback).
    public void a(Activity activity, Executor executor, WindowCallback callback) {
        ((y.a_2) this.c).a(activity, executor, callback);
    }
}
