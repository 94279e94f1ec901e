/*
 * Schedules reminder alarms ahead of a stored expiry time. setExpiry saves the expiry in epoch
 * seconds and then rebuilds the alarms. For each lead time in reminderDays,
 * scheduleExpiryReminders cancels the old alarm and sets a new one at noon that many days before
 * expiry. Each alarm goes to ExpiryReminder.Receiver with the day count as an extra.
 */
package system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import kotlin.jvm.internal.Intrinsics;
import ru.fenmenex.vpn.system.ExpiryReminder.Receiver;

public abstract class ExpiryReminderScheduler {

  /**
   * Lead times in days. The loop reads exactly two entries, so this array must keep at least two.
   */
  public static final int[] reminderDays = {3, 1};

  public static void scheduleExpiryReminders(Context c) {
    Intrinsics.checkNotNullParameter(c, "c");
    long expire =
        c
            .getSharedPreferences("fenmenex_expiry", Context.MODE_PRIVATE)
            .getLong("expire", 0L);
    AlarmManager mgr = c.getSystemService(AlarmManager.class);
    for (int i = 0; i < 2; i++) {
      int days = reminderDays[i];
      Intent intent = new Intent(c, Receiver.class).putExtra("days", days);
      PendingIntent pi =
          PendingIntent.getBroadcast(
              c, days + 100, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      mgr.cancel(pi);
      // An expire of 0, the default, only cancels, which clears both reminders.
      if (expire > 0L) {
        Calendar cal = Calendar.getInstance();
        // Example: expire 1,000,000 s is 1,000,000,000 ms. Minus 3 days (259,200,000 ms) gives
        // 740,800,000 ms, and that day is then moved to 12:00:00 local time.
        cal.setTimeInMillis(expire * 1000L - (long) days * 24 * 3600 * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long triggerAt = cal.getTimeInMillis();
        if (triggerAt > System.currentTimeMillis()) {
          // Times already past are skipped. RTC does not wake the device, and set() is inexact on
          // current Android, so delivery may be late.
          mgr.set(AlarmManager.RTC, triggerAt, pi);
        }
      }
    }
  }

  public static void setExpiry(Context c, long expireEpochSeconds) {
    Intrinsics.checkNotNullParameter(c, "c");
    c.getSharedPreferences("fenmenex_expiry", Context.MODE_PRIVATE)
        .edit()
        .putLong("expire", expireEpochSeconds)
        .apply();
    scheduleExpiryReminders(c);
  }
}
