/*
 * Flutter engine plugin that owns the state SystemCallHandler uses: the application context, the
 * channel, update metadata, the downloaded update file and one worker thread. onAttachedToEngine
 * must run before any call needs the context. onDetachedFromEngine unhooks the handler and shuts
 * the worker down.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.update.UpdateInfo;
import engine.EnginePlugin;
import engine.FlutterPluginBinding;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

public final class SystemPlugin implements EnginePlugin {
    public Context context;
    public MethodChannel channel;
    /**
     * Both fields are volatile, so a write from the executor thread is visible to the handler's
     * thread and the reverse.
     */
    public volatile UpdateInfo bridge;
    public volatile File updateFile;
    /**
     * A single thread runs queued update tasks one after another, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        MethodChannel channel = this.channel;
        if (channel != null) {
            channel.setHandler(null);
        }
        // shutdown lets tasks already queued finish, but any execute call after this is rejected.
        this.executor.shutdown();
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // The application context is stored rather than an activity, so it is not tied to the
        // lifetime of any one screen.
        Context context = binding.applicationContext;
        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
        this.context = context;
        MethodChannel channel = new MethodChannel(binding.messenger, "fenmenex/system");
        channel.setHandler(new SystemCallHandler(this, channel));
        this.channel = channel;
    }
}
