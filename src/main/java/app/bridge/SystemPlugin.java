package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.update.UpdateInfo;

public final class SystemPlugin implements m0.a_2 {
    public Context context;
    public d0.e_2 channel;
    /**
     * Both fields are volatile, so values a task writes on the executor thread are visible to
     * calls handled on another thread.
     */
    public volatile UpdateInfo bridge;
    public volatile File updateFile;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void b(d0.a_2 binding) {
        g1.h_2.e(binding, "binding");
        d0.e_2 channel = this.channel;
        if (channel != null) {
            channel.e(null);
        }
        // Already queued tasks still run, but later submissions are rejected. Because executor is
        // final, an attach after this cannot run update tasks.
        this.executor.shutdown();
    }

    @Override
    public final void f(d0.a_2 binding) {
        g1.h_2.e(binding, "binding");
        // The binding's application context is kept for as long as the plugin lives.
        Context context = (Context) binding.c;
        g1.h_2.d(context, "getApplicationContext(...)");
        this.context = context;
        d0.e_2 channel = new d0.e_2((q0.e_2) binding.d, "fenmenex/system");
        channel.e(new SystemCallHandler(this, channel));
        this.channel = channel;
    }
}
