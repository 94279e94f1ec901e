/*
 * Connects the VPN method channel and event stream to native code, and listens for activity
 * results while attached to an activity. Engine attach initialises Core, creates the subscription
 * store and installs handlers that hold this plugin. Engine detach runs the cleanup task, removes
 * both handlers and shuts the pool down. Activity attach and reattach register the plugin as a
 * result listener, and either form of activity detach unregisters it and answers any pending call
 * with false. buildStatusMap merges the live connection state with the saved selection, whether a
 * subscription link exists, and the auto group.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import account.CleanupTask;
import activity.ActivityPlugin;
import app.channel.ChannelHandler;
import app.connection.VpnHelper;
import app.connection.VpnStateHolder;
import app.subscription.SubscriptionManager;
import calls.EventsHandler;
import calls.PendingResult;
import collect.EventPayload;
import engine.EnginePlugin;
import engine.FlutterPluginBinding;
import host.ActivityBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import messaging.Messenger;
import messaging.ResultListener;
import ru.fenmenex.vpn.core.Core;
import util.ObjectPair;

/**
 * Bridge for the "fenmenex/vpn" channel and the "fenmenex/vpn/events" stream. Blocking work runs on
 * a cached pool, and results are posted back through mainHandler.
 */
public final class VpnPlugin
        implements EnginePlugin,
                ActivityPlugin,
                ResultListener {
    /**
     * Static, so one map is shared by every instance and outlives engine detach.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public Context context;
    /**
     * Created on engine attach; buildStatusMap reads its preferences to report whether a link is
     * saved.
     */
    public SubscriptionManager store;
    public MethodChannel channel;
    public EventChannel events;
    public ActivityBinding activityBinding;
    /**
     * Answered at most once, by onActivityResult or by activity detach, and cleared afterwards.
     */
    public PendingResult pendingResult;
    /**
     * Run and cleared on engine detach; nothing in this class assigns it.
     */
    public CleanupTask vpnController;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override // messaging.ResultListener
    public final boolean onActivityResult(int i, int i2, Intent intent) {
        // Only the plugin's own request code is handled; -1 means the user accepted.
        if (i != 26480) {
            return false;
        }
        // A matching result with no pending call still returns true, so the event counts as
        // handled.
        PendingResult result = this.pendingResult;
        if (result != null) {
            result.success(Boolean.valueOf(i2 == -1));
        }
        // Cleared so that a later result cannot answer the same call twice.
        this.pendingResult = null;
        return true;
    }

    @Override // engine.EnginePlugin
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        CleanupTask cleanupTask = this.vpnController;
        if (cleanupTask != null) {
            cleanupTask.invoke();
        }
        this.vpnController = null;
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setHandler(null);
        }
        EventChannel eventChannel = this.events;
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        // Shutdown rejects new runAsync submissions but lets queued tasks finish and post their
        // results.
        this.executor.shutdown();
    }

    @Override // activity.ActivityPlugin
    public final void onAttachedToActivity(ActivityBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.activityBinding = binding;
        // The new binding gets this listener too, so results keep arriving after a reattach.
        binding.resultListeners.add(this);
    }

    @Override // activity.ActivityPlugin
    public final void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.activityBinding = binding;
        binding.resultListeners.add(this);
    }

    @Override // activity.ActivityPlugin
    public final void onDetachedFromActivity() {
        ActivityBinding binding = this.activityBinding;
        if (binding != null) {
            // Unregistering stops further onActivityResult calls from this binding.
            binding.resultListeners.remove(this);
        }
        this.activityBinding = null;
        PendingResult result = this.pendingResult;
        if (result != null) {
            // Answering false keeps the channel call from staying open once the activity is gone.
            result.success(Boolean.FALSE);
        }
        this.pendingResult = null;
    }

    @Override // engine.EnginePlugin
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Messenger messenger = binding.messenger;
        Context context = binding.applicationContext;
        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
        this.context = context;
        // Core is initialised before the store and the handlers exist, so the first channel call
        // finds it ready.
        Core.initCore(context);
        Context context3 = this.context;
        if (context3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        this.store = new SubscriptionManager(context3);
        MethodChannel methodChannel = new MethodChannel(messenger, "fenmenex/vpn");
        // Both handlers receive this plugin and are created only after context and store are set.
        methodChannel.setHandler(new ChannelHandler(5, this));
        this.channel = methodChannel;
        EventChannel eventChannel =
                new EventChannel(messenger, "fenmenex/vpn/events");
        eventChannel.setStreamHandler(new EventsHandler(6, this));
        this.events = eventChannel;
    }

    @Override // activity.ActivityPlugin
    public final void onDetachedFromActivityForConfigChanges() {
        ActivityBinding binding = this.activityBinding;
        if (binding != null) {
            binding.resultListeners.remove(this);
        }
        this.activityBinding = null;
        PendingResult result = this.pendingResult;
        if (result != null) {
            // A configuration change also ends the pending call with false, as a full detach does.
            result.success(Boolean.FALSE);
        }
        this.pendingResult = null;
    }

    public final void runAsync(
            PendingResult result,
            Function0 stateListener) {
        // TaskRunnable variant 2 posts the outcome as ResultDelivery variant 2, so a failure is
        // reported as failed with its message or class name.
        this.executor.execute(
                new TaskRunnable(
                        stateListener,
                        this,
                        result,
                        2));
    }

    /**
     * Context and store must both have been set by onAttachedToEngine, or this throws.
     */
    public final LinkedHashMap buildStatusMap() {
        Map map = VpnStateHolder.toMap();
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        String selection = VpnHelper.getSelection(context);
        SubscriptionManager subscriptionStore = this.store;
        if (subscriptionStore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("store");
            throw null;
        }
        ObjectPair[] pairArr = new ObjectPair[3];
        pairArr[0] = new ObjectPair("selection", selection);
        pairArr[1] =
                new ObjectPair(
                        "hasSubscription",
                        Boolean.valueOf(
                                ((SharedPreferences) subscriptionStore.store)
                                        .contains("link")));
        pairArr[2] = new ObjectPair("autoCountry", VpnHelper.getAutoGroup());
        Map map2 = EventPayload.mapOf(pairArr);
        // Starts from a copy of the state map and overlays the three fields, so a state key with
        // the same name, e.g. selection, would be replaced by the saved value.
        LinkedHashMap linkedHashMap = new LinkedHashMap(map);
        linkedHashMap.putAll(map2);
        return linkedHashMap;
    }
}
