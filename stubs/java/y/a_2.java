// Stand-in for androidx.window's window backend, the source of window-layout changes.
package y;

import android.content.Context;

import java.util.concurrent.Executor;

import app.channel.WindowCallback;

public interface a_2 {
    void a(Context context, Executor executor, WindowCallback callback);

    void b(WindowCallback callback);
}
