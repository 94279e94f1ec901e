/*
 * Hosts the app's main screen. It routes both the launching intent and later intents to
 * AccountManager.handleAuthRedirect, asks for notification permission where needed, and builds the
 * server list for the UI from stored subscription data. The single-thread executor is shut down in
 * onDestroy.
 */
package ru.fenmenex.vpn;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.channel.ChannelActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import account.AccountManager;

import app.bridge.AccountPlugin;
import app.bridge.SystemPlugin;
import app.channel.ChannelHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import engine.FlutterEngine;

import app.bridge.ServerInfo;
import app.bridge.ServerPickerDialog;
import app.bridge.VpnPlugin;

import app.connection.ProxyAccount;

import app.subscription.SubscriptionManager;

import kotlin.collections.CollectionsKt;

public final class MainActivity extends ChannelActivity {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ServerPickerDialog picker;

    /**
     * Makes one ServerInfo per server name, in stored order. Each entry pairs the name with its
     * VpnPlugin.cache value (null when absent) and with whether the name also appears in the
     * manual list.
     */
    public final ArrayList buildServerList() {
        SubscriptionManager subscriptionManager = new SubscriptionManager(this);
        ProxyAccount info = subscriptionManager.loadSubscriptionInfo();

        Iterable iterable = (Iterable) info.countries;
        List manual = (List) info.manual;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (Object item : iterable) {
            String str = (String) item;
            arrayList.add(new ServerInfo(str, (Integer) VpnPlugin.cache.get(str), manual.contains(str)));
        }
        return arrayList;
    }

    /**
     * Adds the three plugins to the engine and puts the server picker and the UI settings on
     * their channels; the settings handler reads the same preferences BootReceiver reads.
     */
    @Override
    public final void configureEngine(FlutterEngine engine) {
        engine.add(new VpnPlugin());
        engine.add(new AccountPlugin());
        engine.add(new SystemPlugin());
        new MethodChannel(engine.messenger, "fenmenex/picker").setHandler(new ChannelHandler(3, this));
        new MethodChannel(engine.messenger, "fenmenex/settings").setHandler(
                new ChannelHandler(4, new MethodCall(this, getSharedPreferences("fenmenex_ui_settings", MODE_PRIVATE))));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A null bundle means a fresh launch, not a recreation, so the redirect is handled once
        // here; later intents come through onNewIntent.
        if (bundle == null) {
            AccountManager.handleAuthRedirect(this, getIntent());
        }
        // Only API 33 and above need a runtime grant to post notifications; checkSelfPermission
        // returns 0 when the permission is granted.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    @Override
    public final void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AccountManager.handleAuthRedirect(this, intent);
    }
}
