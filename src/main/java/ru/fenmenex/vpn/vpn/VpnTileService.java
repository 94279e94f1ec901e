/*
 * A quick-settings tile that shows the connection state and toggles the VPN. While listening it
 * keeps one registration in VpnStateHolder.listeners and refreshes the tile on changes. A tap
 * disconnects, connects directly, or opens MainActivity when consent or a subscription link is
 * missing.
 */
package ru.fenmenex.vpn.vpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import kotlin.NoWhenBranchMatchedException;

import java.io.File;

import ru.fenmenex.vpn.MainActivity;

import account.CleanupTask;

import app.connection.ConnectionState;
import app.connection.VpnHelper;
import app.connection.VpnStateHolder;

public final class VpnTileService extends TileService {
    /**
     * Holds the cleanup for the current registration. It runs before re-registering and when
     * listening stops; null when not listening.
     */
    public CleanupTask listener;

    public final void refreshTile() {
        Tile qsTile = getQsTile();
        if (qsTile == null) {
            return;
        }
        ConnectionState state = VpnStateHolder.state;
        int ordinal = state.ordinal();
        // Ordinals 1 and 2 (the connecting and connected labels below) show the tile as active;
        // every other ordinal shows it inactive.
        qsTile.setState(ordinal != 1 && ordinal != 2 ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        qsTile.setLabel("NIMBUS");
        // Subtitles need API 29. Ordinal 0 shows "Выключен", 1 "Подключение…", 2 VpnHelper's
        // title, 3 "Отключение…" and 4 "Ошибка"; any other ordinal throws NoWhenBranchMatchedException.
        if (Build.VERSION.SDK_INT >= 29) {
            int i = state.ordinal();
            String string_view;
            if (i != 0) {
                if (i != 1) {
                    if (i != 2) {
                        if (i != 3) {
                            if (i != 4) {
                                throw new NoWhenBranchMatchedException();
                            }
                            string_view = "Ошибка";
                        } else {
                            string_view = "Отключение…";
                        }
                    } else {
                        string_view = VpnHelper.getSelectionLabel(this);
                    }
                } else {
                    string_view = "Подключение…";
                }
            } else {
                string_view = "Выключен";
            }
            qsTile.setSubtitle(string_view);
        }
        qsTile.updateTile();
    }

    @Override
    public final void onClick() {
        super.onClick();
        int ordinal = VpnStateHolder.state.ordinal();
        // Tapping while at ordinal 1 or 2 sends DISCONNECT. At ordinal 3 a tap only refreshes the
        // tile.
        if (ordinal != 1 && ordinal != 2) {
            if (ordinal != 3) {
                // Connect straight away when permission is granted and a subscription link is stored.
                if (VpnService.prepare(this) == null) {
                    Context applicationContext = getApplicationContext();
                    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("fenmenex_subscription", 0);
                    new File(applicationContext.getFilesDir(), "subscription.yaml");
                    if (sharedPreferences.contains("link")) {
                        VpnHelper.startVpnService(this, "ru.fenmenex.vpn.CONNECT");
                        refreshTile();
                        return;
                    }
                }
                Intent intentAddFlags = new Intent(this, MainActivity.class).addFlags(268435456);
                // This fallback opens the app so consent can be granted or a link added; on API
                // 34+ the PendingIntent form of startActivityAndCollapse is used.
                if (Build.VERSION.SDK_INT < 34) {
                    startActivityAndCollapse(intentAddFlags);
                } else {
                    PendingIntent activity = PendingIntent.getActivity(this, 2, intentAddFlags, 67108864);
                    startActivityAndCollapse(activity);
                }
            }
        } else {
            VpnHelper.startVpnService(this, "ru.fenmenex.vpn.DISCONNECT");
        }
        refreshTile();
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        // The earlier registration is cleaned up first, so repeated starts never leave two
        // listeners registered.
        CleanupTask previous = this.listener;
        if (previous != null) {
            previous.invoke();
        }
        CleanupTask stateListener = new CleanupTask(2, this);
        VpnStateHolder.listeners.add(stateListener);
        // The stored cleanup wraps the listener that was just added, so the next run handles
        // exactly this registration.
        this.listener = new CleanupTask(1, stateListener);
        refreshTile();
    }

    @Override
    public final void onStopListening() {
        CleanupTask previous = this.listener;
        if (previous != null) {
            previous.invoke();
        }
        this.listener = null;
        super.onStopListening();
    }
}
