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
import app.subscription.SubscriptionManager;
import callbacks.StateListener;
import calls.EventsHandler;
import calls.PendingResult;
import channels.ParamReader;
import channels.ProgressReporter;
import checks.NullChecks;
import collect.SizeHints;
import engine.EnginePlugin;
import messaging.Messenger;
import ranges.IndexIterator;
import ranges.IndexRange;
import sequences.ElementSequence;
import sequences.SequenceBuilders;
import support.IoUtils;

/**
 * Bridge for the "fenmenex/account" channel and its events stream, with the same worker-pool and
 * main-handler threading as VpnPlugin.
 */
public final class AccountPlugin implements EnginePlugin {
    public Context context;
    public ProgressReporter api;
    public SubscriptionManager channel;
    public CleanupTask vpnController;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final void runAsync(
            AccountPlugin accountPlugin,
            PendingResult result,
            StateListener stateListener) {
        // Variant 0 routes the answer through the account error format, where 401 maps to
        // "unauthorized".
        accountPlugin.executor.execute(
                new TaskRunnable(
                        stateListener,
                        accountPlugin,
                        result,
                        0));
    }

    // Converts JSON objects and arrays into plain maps and lists, JSON null into null.
    public static Object toPlainJson(Object obj) throws JSONException {
        // JSONObject.NULL is not a JSONObject, so without this check it would pass through as an
        // object instead of null.
        if (NullChecks.areEqual(obj, JSONObject.NULL)) {
            return null;
        }
        if (obj instanceof JSONObject) {
            JSONObject jSONObject = (JSONObject) obj;
            Iterator<String> keys = jSONObject.keys();
            NullChecks.checkNotNullValue(keys, "keys(...)");
            ElementSequence keySequence = SequenceBuilders.fromIterator(keys);
            Map linkedHashMap = new LinkedHashMap();
            for (Iterator iterator = keySequence.iterator(); iterator.hasNext(); ) {
                Object obj2 = iterator.next();
                linkedHashMap.put(obj2, toPlainJson(jSONObject.get((String) obj2)));
            }
            return linkedHashMap;
        }
        if (!(obj instanceof JSONArray)) {
            // Strings, numbers and booleans are returned as they are.
            return obj;
        }
        JSONArray jSONArray = (JSONArray) obj;
        IndexRange range = IoUtils.range(0, jSONArray.length());
        ArrayList arrayList = new ArrayList(SizeHints.expectedSize(range));
        Iterator it = range.iterator();
        while (((IndexIterator) it).hasMore) {
            arrayList.add(toPlainJson(jSONArray.get(((IndexIterator) it).nextInt())));
        }
        return arrayList;
    }

    @Override // engine.EnginePlugin
    public final void onDetachedFromEngine(ParamReader paramReader) {
        NullChecks.checkNotNullParameter(paramReader, "binding");
        CleanupTask cleanupTask = this.vpnController;
        if (cleanupTask != null) {
            cleanupTask.compute();
        }
        this.vpnController = null;
        ProgressReporter progressReporter = this.api;
        if (progressReporter != null) {
            progressReporter.setHandler(null);
        }
        SubscriptionManager subscriptionManager = this.channel;
        if (subscriptionManager != null) {
            subscriptionManager.setStreamHandler(null);
        }
        // Work queued before detach still finishes; later submissions are rejected.
        this.executor.shutdown();
    }

    @Override // engine.EnginePlugin
    public final void onAttachedToEngine(ParamReader paramReader) {
        NullChecks.checkNotNullParameter(paramReader, "binding");
        Context context = (Context) paramReader.applicationContext;
        NullChecks.checkNotNullValue(context, "getApplicationContext(...)");
        this.context = context;
        Messenger messenger = (Messenger) paramReader.messenger;
        ProgressReporter progressReporter = new ProgressReporter(messenger, "fenmenex/account");
        progressReporter.setHandler(new ChannelHandler(2, this));
        this.api = progressReporter;
        SubscriptionManager subscriptionManager =
                new SubscriptionManager(messenger, "fenmenex/account/events");
        subscriptionManager.setStreamHandler(new EventsHandler(5, this));
        this.channel = subscriptionManager;
    }
}
