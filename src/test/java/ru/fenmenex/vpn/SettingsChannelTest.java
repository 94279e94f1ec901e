/*
 * Tests the settings channel: read answers the four UI settings with their defaults, write
 * replaces all four together or refuses, and version reports the manifest's name and code.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messaging.Reply;

@RunWith(RobolectricTestRunner.class)
public class SettingsChannelTest extends AppTestBase {
    @Test
    public void readGivesDefaultsAndWriteStoresAllFour() {
        // Defaults before any write: system theme, no auto-connect, both kinds of notification on.
        assertEquals("{theme=system, autoConnect=false, statusNotifications=true, eventNotifications=true}",
                call("fenmenex/settings", "read").value.toString());
        Reply write = call("fenmenex/settings", "write", "theme", "dark", "autoConnect", true,
                "statusNotifications", false, "eventNotifications", false);
        assertNull(write.errorCode);
        assertEquals("{theme=dark, autoConnect=true, statusNotifications=false, eventNotifications=false}",
                call("fenmenex/settings", "read").value.toString());
        // BootReceiver reads autoConnect from the same preferences.
        assertEquals(true, activity.getSharedPreferences("fenmenex_ui_settings", 0).getBoolean("autoConnect", false));
    }

    @Test
    public void writeRefusesBadValuesAndWritesNothing() {
        // A theme outside the accepted set, a non-boolean flag, or a missing key each give the
        // same error code.
        assertEquals("PREFERENCES_WRITE_FAILED", call("fenmenex/settings", "write", "theme", "blue", "autoConnect", true,
                "statusNotifications", true, "eventNotifications", true).errorCode);
        assertEquals("PREFERENCES_WRITE_FAILED", call("fenmenex/settings", "write", "theme", "dark", "autoConnect", "yes",
                "statusNotifications", true, "eventNotifications", true).errorCode);
        assertEquals("PREFERENCES_WRITE_FAILED", call("fenmenex/settings", "write", "theme", "dark", "autoConnect", true,
                "statusNotifications", true).errorCode);
        // Theme is still the default, so none of the refused writes stored part of their values.
        assertEquals("system", ((Map<?, ?>) call("fenmenex/settings", "read").value).get("theme"));
    }

    @Test
    public void versionComesFromTheManifest() {
        // The app is version code 1, the baseline the update tests compare the stub's version code
        // against.
        assertEquals("{versionName=1.0.0, versionCode=1}", call("fenmenex/settings", "version").value.toString());
    }
}
