/*
 * Lists vendor settings screens for auto-start and battery management, and launches an intent
 * without letting a failure escape. Each pair holds a package name first and an activity class
 * second, ready for an explicit intent. startActivitySafely reports whether the launch worked
 * instead of throwing.
 */
package system;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import kotlin.collections.CollectionsKt;
import util.ObjectPair;

public abstract class AutoStartIntents {

  /**
   * Several entries can share a package, each naming a different activity in it.
   */
  public static final List autoStartActivities =
      CollectionsKt.listOf(
          new ObjectPair[]{
              new ObjectPair("com.miui.securitycenter",
                  "com.miui.permcenter.autostart.AutoStartManagementActivity"),
              new ObjectPair("com.huawei.systemmanager",
                  "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
              new ObjectPair("com.huawei.systemmanager",
                  "com.huawei.systemmanager.optimize.process.ProtectActivity"),
              new ObjectPair("com.coloros.safecenter",
                  "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
              new ObjectPair("com.oplus.safecenter",
                  "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
              new ObjectPair("com.vivo.permissionmanager",
                  "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
              new ObjectPair("com.samsung.android.lool",
                  "com.samsung.android.sm.ui.battery.BatteryActivity"),
              new ObjectPair("com.asus.mobilemanager",
                  "com.asus.mobilemanager.autostart.AutoStartActivity")
          });

  /**
   * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen, and addFlags changes the
   * caller's own intent. Any Exception, such as ActivityNotFoundException on a device without the
   * screen or SecurityException for a non-exported activity, yields false.
   */
  public static boolean startActivitySafely(Context context, Intent intent) {
    try {
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
