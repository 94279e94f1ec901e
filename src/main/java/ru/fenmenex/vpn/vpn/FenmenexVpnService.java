/*
 * Runs the VPN as a foreground service. Start commands are queued onto one worker thread, so
 * connect and disconnect never run at the same time, and each state change is published through
 * VpnStateHolder. connect refreshes a stale subscription, gives the core the network's IPv4 DNS,
 * establishes the tunnel and hands its descriptor to the native core. disconnect and onDestroy
 * undo this, stopping the core only when connected is set. Every failure ends in disconnect with
 * an error message, which stops the service.
 */
package ru.fenmenex.vpn.vpn;

import app.subscription.SubscriptionManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import compat.VpnCompat;

import ru.fenmenex.vpn.MainActivity;
import ru.fenmenex.vpn.R;
import ru.fenmenex.vpn.core.Core;

import app.connection.ConnectionState;
import app.connection.DeviceLimitException;
import app.connection.LinkChangeCallback;
import app.connection.SplitTunnelHelper;
import app.connection.VpnHelper;
import app.connection.VpnServiceTask;
import app.connection.VpnStateHolder;

import kotlin.text.StringsKt;

public final class FenmenexVpnService extends VpnService {
    /**
     * Having exactly one thread keeps the queued VpnServiceTask runs in arrival order, with no
     * overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * True only after Core.startCore succeeded and until the core is stopped. It is read on the
     * main thread, in onDestroy and the notification, and written on the worker, hence volatile.
     */
    public volatile boolean connected;
    /**
     * Set in connect after registration; unregisterCallback clears it, so null means nothing is
     * registered.
     */
    public LinkChangeCallback networkCallback;
    /**
     * The start id of the command the worker is handling, set on the worker in order with the
     * tasks, so disconnect stops the service only when no later start is queued.
     */
    public int startId;

    public static void applyDnsServers(LinkProperties linkProperties) {
        ArrayList arrayList = new ArrayList();
        for (Object obj : linkProperties.getDnsServers()) {
            InetAddress inetAddress = (InetAddress) obj;
            if (inetAddress instanceof Inet4Address) {
                arrayList.add(inetAddress);
            }
        }
        ArrayList arrayList2 = new ArrayList();
        for (Object obj2 : arrayList) {
            String hostAddress = ((Inet4Address) obj2).getHostAddress();
            if (hostAddress != null) {
                arrayList2.add(hostAddress);
            }
        }
        if (!arrayList2.isEmpty()) {
            Core.setDnsServers(arrayList2);
        }
    }

    /**
     * The text depends on connected: "Подключение…" before the core runs, then "Подключено · "
     * plus VpnHelper's title. connect reposts with id 1 so the text switches. The action sends
     * DISCONNECT back to this service.
     */
    public final Notification buildNotification() {
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 67108864);
        PendingIntent service = PendingIntent.getService(this, 1, new Intent(this, FenmenexVpnService.class).setAction("ru.fenmenex.vpn.DISCONNECT"), 67108864);
        Notification.Builder builder = new Notification.Builder(this, "vpn");
        Notification notification = builder.setSmallIcon(R.drawable.ic_tile_vpn).setContentTitle("NIMBUS").setContentText(this.connected ? "Подключено · ".concat(VpnHelper.getSelectionLabel(this)) : "Подключение…").setContentIntent(activity).setOngoing(true).addAction(new Notification.Action.Builder((Icon) null, "Отключить", service).build()).build();
        return notification;
    }

    /**
     * Every failure path in connect goes through here, so an error always ends with state ERROR
     * carrying this text and the service stopping.
     */
    public final void fail(String str) {
        Log.w("NimbusVpn", str);
        disconnect(str);
    }

    /**
     * Errors from unregistering are swallowed so teardown continues, and the field is cleared
     * either way.
     */
    public final void unregisterCallback() {
        LinkChangeCallback linkChangeCallback = this.networkCallback;
        if (linkChangeCallback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(linkChangeCallback);
            } catch (Exception unused) {
            }
        }
        this.networkCallback = null;
    }

    public final void connect() {
        ConnectionState state = ConnectionState.CONNECTED;
        // A repeated connect while already connected only re-announces CONNECTED and never
        // restarts the core.
        if (this.connected) {
            VpnStateHolder.setState(state, null);
            return;
        }
        VpnStateHolder.setState(ConnectionState.CONNECTING, null);
        try {
            Core.initCore(this);
            // Consent is checked again on the worker because it may have been withdrawn after the
            // caller's check.
            if (VpnService.prepare(this) != null) {
                fail("Нет разрешения на VPN");
                return;
            }
            SubscriptionManager subscriptionManager = new SubscriptionManager(this);
            if (!subscriptionManager.store.contains("link")) {
                fail("Добавьте ссылку на подписку");
                return;
            }
            // Refresh when no config is stored or the stored one is older than six hours.
            if (!subscriptionManager.hasConfig() || System.currentTimeMillis() - subscriptionManager.loadSubscriptionInfo().updatedAt > 21600000L) {
                // If the refresh fails, an older stored config still lets the connection proceed;
                // only a missing config makes it fail.
                try {
                    subscriptionManager.importFromLink();
                } catch (DeviceLimitException e) {
                    Log.w("NimbusVpn", "panel notice: " + e.detail);
                    if (!subscriptionManager.hasConfig()) {
                        String message = e.getMessage();
                        // The user sees the exception message, or the detail text when the message
                        // is null.
                        fail(message != null ? message : e.detail);
                        return;
                    }
                } catch (Exception e2) {
                    Log.w("NimbusVpn", "subscription refresh failed: " + e2.getMessage());
                    if (!subscriptionManager.hasConfig()) {
                        String message2 = e2.getMessage();
                        if (message2 == null) {
                            message2 = "Не удалось загрузить подписку";
                        }
                        fail(message2);
                        return;
                    }
                }
            }
            byte[] config = subscriptionManager.readConfig();
            // A null config is reported as an empty subscription.
            if (config == null) {
                fail("Подписка пуста");
                return;
            }
            // DNS from the current default network is applied before the tunnel exists, and a
            // default-network callback is registered for later changes; it is unregistered on
            // every disconnect path.
            ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            if (linkProperties != null) {
                applyDnsServers(linkProperties);
            }
            LinkChangeCallback linkChangeCallback = new LinkChangeCallback();
            connectivityManager.registerDefaultNetworkCallback(linkChangeCallback);
            this.networkCallback = linkChangeCallback;
            VpnService.Builder builderAddDnsServer = new VpnService.Builder().setSession("NIMBUS").setMtu(9000).addAddress("198.18.0.1", 30).addRoute("0.0.0.0", 0).addDnsServer("198.18.0.2");
            Set<String> set = SplitTunnelHelper.bypassPackages;
            Objects.requireNonNull(builderAddDnsServer);
            // The package filter and the API 29 settings must be applied to the builder before
            // establish, because the interface is fixed once it is created.
            SplitTunnelHelper.applyPackageFilter(this, builderAddDnsServer);
            VpnService.Builder builderSetConfigureIntent = builderAddDnsServer.setConfigureIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 67108864));
            if (Build.VERSION.SDK_INT >= 29) {
                VpnCompat.configureApi29(builderSetConfigureIntent);
            }
            ParcelFileDescriptor parcelFileDescriptorEstablish = builderSetConfigureIntent.establish();
            // establish gives null when the system does not create the interface, for example when
            // consent is no longer held.
            if (parcelFileDescriptorEstablish == null) {
                fail("Система не создала VPN-интерфейс");
                return;
            }
            // detachFd gives descriptor ownership to the native core, so the Java wrapper will not
            // close it. A non-null result is an error text.
            String strStartCore = Core.startCore(config, parcelFileDescriptorEstablish.detachFd());
            if (strStartCore != null) {
                // An error starting with the no-servers prefix becomes a DeviceLimitException,
                // built from the text without that prefix, and its message is shown. Any
                // other error is shown prefixed with "Ядро не запустилось: ".
                fail(strStartCore.startsWith("панель не выдала серверы: ") ? Objects.requireNonNull(new DeviceLimitException(StringsKt.removePrefix(strStartCore, "панель не выдала серверы: ")).getMessage()) : "Ядро не запустилось: ".concat(strStartCore));
                return;
            }
            // Set only once the core is running, so disconnect and onDestroy know they must stop
            // it.
            this.connected = true;
            VpnHelper.applySelection(this);
            VpnStateHolder.setState(state, null);
            getSystemService(NotificationManager.class).notify(1, buildNotification());
        } catch (Throwable th) {
            Log.e("NimbusVpn", "connect failed", th);
            String message3 = th.getMessage();
            fail(message3 != null ? message3 : th.getClass().getSimpleName());
        }
    }

    public final void disconnect(String str) {
        // DISCONNECTING is shown only when leaving CONNECTED; from other states the final state is
        // set directly.
        if (VpnStateHolder.state == ConnectionState.CONNECTED) {
            VpnStateHolder.setState(ConnectionState.DISCONNECTING, null);
        }
        unregisterCallback();
        if (this.connected) {
            try {
                Core.stopCore();
            } catch (Throwable th) {
                Log.e("NimbusVpn", "core stop failed", th);
            }
            this.connected = false;
        }
        // A non-null reason ends in ERROR with that text; null ends normally in DISCONNECTED.
        if (str != null) {
            VpnStateHolder.setState(ConnectionState.ERROR, str);
        } else {
            VpnStateHolder.setState(ConnectionState.DISCONNECTED, null);
        }
        // Foreground status is dropped and the service is stopped only after the final state is
        // published; a start queued after this task's keeps the service.
        stopForeground(1);
        stopSelf(this.startId);
    }

    public final void startForegroundNotification() {
        // The channel is created before the first post. API 34+ starts foreground through
        // VpnCompat, and older versions use id 1, the same id connect later reuses to update the
        // text.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn", "VPN", 2));
        Notification notificationBuildNotification = buildNotification();
        if (Build.VERSION.SDK_INT >= 34) {
            VpnCompat.startForegroundApi34(this, notificationBuildNotification);
        } else {
            startForeground(1, notificationBuildNotification);
        }
    }

    @Override
    public final void onDestroy() {
        // Covers destruction without a prior disconnect. Stop errors are ignored because the
        // service is going away either way.
        if (this.connected) {
            try {
                Core.stopCore();
            } catch (Throwable unused) {
            }
            this.connected = false;
            VpnStateHolder.setState(ConnectionState.DISCONNECTED, null);
        }
        unregisterCallback();
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // Revocation is not handled inline but queued as task 0 on the worker, after any running
        // connect.
        this.executor.execute(new VpnServiceTask(this, 0));
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        this.executor.execute(() -> this.startId = startId);
        // A null intent or an unrecognised action falls through to the default path, which queues
        // task 3.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            int iHashCode = action.hashCode();
            // The hash is compared first and equals then confirms the action. DISCONNECT queues
            // task 1 without going foreground. RECONNECT and the default path first post the
            // foreground notification, which a started foreground service must do promptly.
            if (iHashCode != 39216820) {
                if (iHashCode == 1116010687 && action.equals("ru.fenmenex.vpn.DISCONNECT")) {
                    this.executor.execute(new VpnServiceTask(this, 1));
                    return 2;
                }
            } else if (action.equals("ru.fenmenex.vpn.RECONNECT")) {
                startForegroundNotification();
                this.executor.execute(new VpnServiceTask(this, 2));
                return 2;
            }
        }
        startForegroundNotification();
        this.executor.execute(new VpnServiceTask(this, 3));
        return 2;
    }
}
