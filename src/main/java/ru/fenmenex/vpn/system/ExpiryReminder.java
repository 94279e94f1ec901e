/*
 * Posts a subscription-expiry reminder when its broadcast arrives, but only while the stored
 * expiry time is still ahead. The intent's days extra sets both the wording and the notification
 * id. Tapping the notification opens MainActivity, and a renew action opens a web page.
 */
package ru.fenmenex.vpn.system;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.Uri;

import ru.fenmenex.vpn.MainActivity;
import ru.fenmenex.vpn.R;

public final class ExpiryReminder {
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("fenmenex_expiry", 0);
            long expire = sharedPreferences.getLong("expire", 0L);
            // The stored expiry is in seconds; only remind while it lies in the future.
            if (expire <= 0 || expire * 1000 < System.currentTimeMillis()) {
                return;
            }
            // Defaults to 3 when the extra is missing. The notification id is days + 200, so 1 gives
            // 201 and 3 gives 203; each day count replaces only its own earlier reminder.
            int intExtra = intent.getIntExtra("days", 3);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel("subscription", "Подписка", 3);
            // The channel is created before posting because a notification on a channel that does not
            // exist is not shown.
            notificationManager.createNotificationChannel(notificationChannel);
            PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 67108864);
            PendingIntent activity2 = PendingIntent.getActivity(context, 1, new Intent("android.intent.action.VIEW", Uri.parse("https://vpn-provider.example/dashboard")), 67108864);
            Notification.Builder builder = new Notification.Builder(context, "subscription");
            // The title ends in "завтра" for 1 day and "через N дня" otherwise; for example, days 3
            // gives "через 3 дня".
            notificationManager.notify(intExtra + 200, builder.setSmallIcon(R.drawable.ic_tile_vpn).setContentTitle("Подписка NIMBUS заканчивается ".concat(intExtra == 1 ? "завтра" : "через " + intExtra + " дня")).setContentText("Продлите, чтобы VPN продолжил работать.").setContentIntent(activity).setAutoCancel(true).addAction(new Notification.Action.Builder((Icon) null, "Продлить", activity2).build()).build());
        }
    }
}
