/*
 * Checks the fenmenex/system channel under Robolectric, where each call is asserted both for a
 * null error code and for the screen it started. The first test sees the preferred screens. It
 * then enables activity checking and registers only three general settings screens, so each call
 * must fall back to one of them. The second test sets battery exemption and the manufacturer, then
 * reads the background report and flips the prompted flag. The opened helper consumes one start
 * per use, so the asserts must stay in call order.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SystemChannelTest extends AppTestBase {
    /**
     * Pops the next start from the application's queue and renders it with toUri(0), which is the
     * form the asserts compare. Returns null when the queue is empty, and the final assert depends
     * on that.
     */
    private String opened() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.toUri(0);
    }

    @Test
    public void screensOpenOrFallBackAndAnswerNull() {
        assertNull(call("fenmenex/system", "requestIgnoreBattery").errorCode);
        // launchFlags=0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK, and every screen the channel
        // opens carries it.
        assertEquals("package:ru.fenmenex.vpn#Intent;action=android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;launchFlags=0x10000000;end", opened());
        assertNull(call("fenmenex/system", "openVpnSettings").errorCode);
        assertEquals("#Intent;action=android.settings.VPN_SETTINGS;launchFlags=0x10000000;end", opened());
        assertNull(call("fenmenex/system", "openAutostart").errorCode);
        // On this manufacturer path, autostart opens an explicit component in the vendor's
        // security app rather than an action.
        assertEquals("#Intent;launchFlags=0x10000000;component=com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity;end", opened());

        // A device where only the general settings screens exist.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws for intents that resolve to no activity.
        // The three preferred intents above now fail, and only these three intents resolve, to the
        // stock Settings activity.
        for (Intent screen : new Intent[] {new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), new Intent("android.settings.WIRELESS_SETTINGS"),
                new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:ru.fenmenex.vpn"))}) {
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = "com.android.settings.Settings";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(screen, settings);
        }
        // The fallbacks pair as follows: battery goes to the general optimization list without
        // package data, VPN settings go to wireless settings, and autostart goes to the app
        // details page for this package.
        assertNull(call("fenmenex/system", "requestIgnoreBattery").errorCode);
        assertEquals("#Intent;action=android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS;launchFlags=0x10000000;end", opened());
        assertNull(call("fenmenex/system", "openVpnSettings").errorCode);
        assertEquals("#Intent;action=android.settings.WIRELESS_SETTINGS;launchFlags=0x10000000;end", opened());
        assertNull(call("fenmenex/system", "openAutostart").errorCode);
        assertEquals("package:ru.fenmenex.vpn#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;launchFlags=0x10000000;end", opened());
        // The queue is empty after the three fallbacks, so each call produced exactly one recorded
        // start.
        assertNull(opened());
    }

    @Test
    public void backgroundReportsBatteryAutostartVendorAndPrompt() {
        // The exemption is set for the app's own package, which is what makes ignoringBattery
        // report true.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("ru.fenmenex.vpn", true);
        ShadowBuild.setManufacturer("Xiaomi");
        // The manufacturer is given in mixed case but reported lowercased as vendor, and that
        // vendor yields hasAutostart=true.
        assertEquals("{ignoringBattery=true, hasAutostart=true, vendor=xiaomi}", call("fenmenex/system", "background").value.toString());
        assertEquals(false, call("fenmenex/system", "backgroundPrompted").value);
        // The prompted flag starts false and reads true on the next call after
        // setBackgroundPrompted, so it persists between calls.
        assertNull(call("fenmenex/system", "setBackgroundPrompted").errorCode);
        assertEquals(true, call("fenmenex/system", "backgroundPrompted").value);
    }
}
