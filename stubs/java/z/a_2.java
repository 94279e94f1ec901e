// Stand-in for androidx.window's empty extensions backend, which never reports anything.
package z;

import android.content.Context;

import java.util.concurrent.Executor;

import app.channel.WindowCallback;

public final class a_2 implements y.a_2 {
    @Override
    public void a(Context context, Executor executor, WindowCallback callback) {
    }

    @Override
    public void b(WindowCallback callback) {
    }
}
