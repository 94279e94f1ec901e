/*
 * Exposes account calls to the Flutter side over a method channel and an event stream. runAsync
 * sends blocking work to a cached thread pool and returns answers on the main looper.
 * onAttachedToEngine must run first: it stores the application context that the account tasks read
 * and installs both handlers. onDetachedFromEngine runs and drops the stored cleanup task, removes
 * both handlers and shuts the pool down, so runAsync calls made after that are rejected by the
 * executor.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.CleanupTask;
import app.channel.ChannelHandler;
import calls.EventsHandler;
import calls.PendingResult;
import engine.EnginePlugin;
import engine.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import messaging.Messenger;

/**
 * Bridge for the "fenmenex/account" channel and its events stream, with the same worker-pool and
 * main-handler threading as VpnPlugin.
 */
public final class AccountPlugin implements EnginePlugin {
    /**
     * Set in onAttachedToEngine; AccountTask reads it and throws an uninitialized-property error
     * while it is still null.
     */
    public Context context;
    public MethodChannel api;
    public EventChannel channel;
    /**
     * Cleanup action that is run once on engine detach and then cleared; nothing in this class
     * assigns it.
     */
    public CleanupTask vpnController;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Delivery runnables are posted here so the channel result is answered on the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final void runAsync(
            AccountPlugin accountPlugin,
            PendingResult result,
            Function0 stateListener) {
        // TaskRunnable variant 0 runs the task on a pool thread and posts its value or failure as
        // a ResultDelivery of variant 0, so the caller gets success, or an error coded
        // unauthorized for a 401 and failed otherwise.
        accountPlugin.executor.execute(
                new TaskRunnable(
                        stateListener,
                        accountPlugin,
                        result,
                        0));
    }

    // Converts JSON objects and arrays into plain maps and lists, JSON null into null.
    public static Object toPlainJson(Object obj) throws JSONException {
        // Checked first because JSONObject.NULL is a real object and would otherwise fall through
        // and be returned as is.
        if (Intrinsics.areEqual(obj, JSONObject.NULL)) {
            return null;
        }
        if (obj instanceof JSONObject) {
            JSONObject jSONObject = (JSONObject) obj;
            Iterator<String> keys = jSONObject.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            Sequence keySequence = SequencesKt.asSequence(keys);
            // LinkedHashMap keeps keys in the order the JSON iterator yields them, and each value
            // is converted recursively, e.g. {"a":[1,null]} becomes a map a -> [1, null].
            Map linkedHashMap = new LinkedHashMap();
            for (Iterator iterator = keySequence.iterator(); iterator.hasNext(); ) {
                Object obj2 = iterator.next();
                linkedHashMap.put(obj2, toPlainJson(jSONObject.get((String) obj2)));
            }
            return linkedHashMap;
        }
        // Strings, numbers and booleans pass through unchanged.
        if (!(obj instanceof JSONArray)) {
            return obj;
        }
        JSONArray jSONArray = (JSONArray) obj;
        IntRange range = RangesKt.until(0, jSONArray.length());
        // Presized to the array length, since the range runs from 0 until length.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator it = range.iterator();
        while (it.hasNext()) {
            arrayList.add(toPlainJson(jSONArray.get(((IntIterator) it).nextInt())));
        }
        return arrayList;
    }

    @Override // engine.EnginePlugin
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // Cleanup runs before the handlers are removed; tasks already queued still finish after
        // shutdown and post their results.
        CleanupTask cleanupTask = this.vpnController;
        if (cleanupTask != null) {
            cleanupTask.invoke();
        }
        this.vpnController = null;
        MethodChannel methodChannel = this.api;
        if (methodChannel != null) {
            methodChannel.setHandler(null);
        }
        EventChannel eventChannel = this.channel;
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        this.executor.shutdown();
    }

    @Override // engine.EnginePlugin
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Context context = binding.applicationContext;
        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
        this.context = context;
        Messenger messenger = binding.messenger;
        // Both handlers are given this plugin, so they see the context stored just above.
        MethodChannel methodChannel = new MethodChannel(messenger, "fenmenex/account");
        methodChannel.setHandler(new ChannelHandler(2, this));
        this.api = methodChannel;
        EventChannel eventChannel =
                new EventChannel(messenger, "fenmenex/account/events");
        eventChannel.setStreamHandler(new EventsHandler(5, this));
        this.channel = eventChannel;
    }
}
