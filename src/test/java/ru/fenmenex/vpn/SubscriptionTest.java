/*
 * Tests the subscription lifecycle on the VPN channel: import from the stub panel, refresh, clear,
 * device-limit refusal, server listing and selection, expiry reminders, and link masking. State
 * spreads over subscription.yaml in the files dir, the fenmenex_vpn and fenmenex_expiry
 * preferences, and AlarmManager alarms, and the tests check each place. The map helper wraps call
 * for methods that answer a map and yields null when the call fails.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

import app.subscription.SubscriptionManager;
import messaging.Reply;
import ru.fenmenex.vpn.system.ExpiryReminder;
import stubs.host.DeviceHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTestBase {
    private static final String VPN = "fenmenex/vpn", LINK = "https://panel.example/sub/demo1abcdef";

    private Map<?, ?> map(String method, Object... keysAndValues) {
        return (Map<?, ?>) call(VPN, method, keysAndValues).value;
    }

    @Test
    public void setSubscriptionImportsAndABadLinkKeepsWhatWasStored() {
        // Surrounding spaces are trimmed, since revealSubscription later returns the bare link.
        // total is 100 GiB, which is 100 << 30 = 107,374,182,400 bytes.
        Map<?, ?> sub = map("setSubscription", "url", " " + LINK + " ");
        assertEquals(true, sub.get("hasLink"));
        assertEquals("NIMBUS · demo1abcdef", sub.get("title"));
        assertEquals("https://panel.example/account/demo1abcdef", sub.get("webPage"));
        assertEquals(List.of("DE", "FI", "JP", "Mobile"), sub.get("countries"));
        assertEquals(List.of("Mobile"), sub.get("manual"));
        assertEquals("manual", sub.get("source"));
        // The last path segment, demo1abcdef (11 characters), keeps "dem" followed by four
        // bullets.
        assertEquals("https://panel.example/sub/dem••••", sub.get("maskedLink"));
        assertEquals(100L << 30, sub.get("total"));
        assertTrue((Long) sub.get("used") > 0 && (Long) sub.get("expire") > System.currentTimeMillis() / 1000);
        assertTrue(System.currentTimeMillis() - (Long) sub.get("updatedAt") < 60000);
        // An unknown path, an unresolvable host and a non-URL each fail, and what was stored
        // before stays, as the next assertion shows.
        for (String bad : new String[] {"https://panel.example/nope", "https://nowhere.invalid/sub/x", "not a link"}) {
            assertEquals("failed", call(VPN, "setSubscription", "url", bad).errorCode);
        }
        assertEquals(sub, map("subscription"));
        assertEquals(LINK, call(VPN, "revealSubscription").value);
    }

    @Test
    public void refreshImportsAgainAndClearLeavesNoSubscription() {
        Map<?, ?> first = map("setSubscription", "url", LINK);
        Map<?, ?> again = map("refreshSubscription");
        // The stub reports more usage on each fetch, which proves the refresh really fetched
        // again.
        assertTrue((Long) again.get("used") > (Long) first.get("used"));
        assertEquals(again, map("subscription"));
        // Clearing removes the link, the YAML config, the stored expiry (now 0) and every reminder
        // alarm, after which connect refuses with no_subscription.
        assertNull(call(VPN, "clearSubscription").errorCode);
        assertEquals(false, map("subscription").get("hasLink"));
        assertNull(call(VPN, "revealSubscription").value);
        assertFalse(new File(activity.getFilesDir(), "subscription.yaml").exists());
        assertEquals(0L, activity.getSharedPreferences("fenmenex_expiry", 0).getLong("expire", -1));
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        ShadowVpnService.setPrepareResult(null);
        assertEquals("no_subscription", call(VPN, "connect").errorCode);
    }

    @Test
    public void deviceLimitRefusalKeepsTheStoredConfigAndItsAge() throws Exception {
        Map<?, ?> first = map("setSubscription", "url", "https://panel.example/sub/lim1-abcdef");
        File yaml = new File(activity.getFilesDir(), "subscription.yaml");
        byte[] config = Files.readAllBytes(yaml.toPath());
        // Another device now asks for the same link: the panel's one place is taken.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "second-device");
        Reply refused = call(VPN, "refreshSubscription");
        assertEquals("failed", refused.errorCode);
        assertTrue(refused.errorMessage, refused.errorMessage.startsWith("Превышен лимит устройств (1 из 1). Отвяжите"));
        // The stub recorded only one hardware id for this link.
        assertEquals(1, StubServer.seenHwids("lim1-abcdef").size());
        // The last good config stays, and so does its updatedAt, which the six-hour check reads.
        assertArrayEquals(config, Files.readAllBytes(yaml.toPath()));
        assertEquals(first, map("subscription"));
    }

    @Test
    public void serversGiveDelayAndManualFlagAndSelectSavesTheChoice() {
        map("setSubscription", "url", LINK);
        // Delays stay null until testDelays runs; Mobile is the only manual server.
        assertEquals("[{name=DE, delay=null, manual=false}, {name=FI, delay=null, manual=false}, "
                + "{name=JP, delay=null, manual=false}, {name=Mobile, delay=null, manual=true}]", call(VPN, "servers").value.toString());
        call(VPN, "testDelays");
        for (Object server : (List<?>) call(VPN, "servers").value) {
            assertTrue(server.toString(), ((Map<?, ?>) server).get("delay") instanceof Integer);
        }
        assertEquals("FI", map("select", "name", "FI").get("selection"));
        assertEquals("FI", activity.getSharedPreferences("fenmenex_vpn", 0).getString("selection", null));
        // A null name resets the selection to AUTO.
        assertEquals("AUTO", map("select", "name", null).get("selection"));
    }

    @Test
    public void aSelectionNoLongerInTheSubscriptionFallsBackToAuto() {
        SharedPreferences vpn = activity.getSharedPreferences("fenmenex_vpn", 0);
        vpn.edit().putString("selection", "SE").commit();
        // With no subscription no country is known, so the selection is kept.
        assertEquals("SE", map("status").get("selection"));
        map("setSubscription", "url", LINK);
        assertEquals("AUTO", map("status").get("selection"));
        assertEquals("AUTO", vpn.getString("selection", null));
    }

    @Test
    public void remindersAtNoonThreeAndOneDayBeforeExpiryAndNoneAfter() {
        long expire = (Long) map("setSubscription", "url", LINK).get("expire");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Two alarms, 3 days and 1 day before expiry. Each fires at local noon on the day expire -
        // days × 86400 falls on.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (int days : new int[] {3, 1}) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(Instant.ofEpochSecond(expire - days * 86400L).atZone(ZoneId.systemDefault()).with(LocalTime.NOON)
                    .toInstant().toEpochMilli(), alarm.getTriggerAtMs());
            alarms.fireAlarm(alarm);
            DeviceHost.idle();
            // Notification ids are 200 plus the day count, giving 203 and 201.
            Notification shown = notifications.getNotification(200 + days);
            assertEquals("Подписка NIMBUS заканчивается " + (days == 1 ? "завтра" : "через 3 дня"),
                    shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Продлить", shown.actions[0].title.toString());
        }
        manager.cancelAll();
        // With expiry a minute in the past, even a direct receiver broadcast with days=1 posts
        // nothing.
        activity.getSharedPreferences("fenmenex_expiry", 0).edit().putLong("expire", System.currentTimeMillis() / 1000 - 60).commit();
        activity.sendBroadcast(new Intent(activity, ExpiryReminder.Receiver.class).putExtra("days", 1));
        DeviceHost.idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void maskedLinkHidesTheSecretPart() {
        // Query and fragment are dropped. The tests pin these cases: the 12-character abcdef123456
        // keeps 4 characters, the 11-character demo1abcdef keeps 3, and abc keeps 1, each followed
        // by four bullets.
        assertEquals("https://panel.example/sub/abcd••••", SubscriptionManager.maskLink("https://panel.example/sub/abcdef123456?name=x#top"));
        assertEquals("https://panel.example/sub/a••••", SubscriptionManager.maskLink("https://panel.example/sub/abc"));
    }
}
