/*
 * After device boot, reschedules expiry reminders and, if auto-connect is enabled, starts the VPN
 * service with the CONNECT action. Auto-connect is skipped when VPN consent is missing or no
 * subscription link is stored. Start failures are logged rather than thrown from the receiver.
 */
package ru.fenmenex.vpn.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import java.io.File;

import system.ExpiryReminderScheduler;

import app.connection.VpnHelper;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            return;
        }
        // Rescheduling comes before the auto-connect check, so reminders return even when
        // auto-connect is off.
        ExpiryReminderScheduler.scheduleExpiryReminders(context);
        if (!context.getSharedPreferences("fenmenex_ui_settings", 0).getBoolean("autoConnect", false)) {
            return;
        }
        // prepare returns a consent intent when the user has not yet approved; a receiver cannot
        // show it, so the start is skipped with a log line.
        if (VpnService.prepare(context) != null) {
            Log.w("NimbusVpn", "auto-connect skipped: VPN permission missing");
            return;
        }
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("fenmenex_subscription", 0);
        new File(applicationContext.getFilesDir(), "subscription.yaml");
        if (sharedPreferences.contains("link")) {
            try {
                VpnHelper.startVpnService(context, "ru.fenmenex.vpn.CONNECT");
            } catch (Exception e) {
                Log.w("NimbusVpn", "auto-connect failed", e);
            }
        }
    }
}
