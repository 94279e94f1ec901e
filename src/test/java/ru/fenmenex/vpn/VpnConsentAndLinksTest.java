/*
 * Covers the fenmenex/vpn methods that open screens. prepare starts the system VPN consent for a
 * result and answers only when that result returns, and a second prepare meanwhile answers busy. A
 * declined consent answers false, and once the plugin detaches from the activity, prepare answers
 * no_activity. share wraps the text in a chooser, and openUrl refuses non-https links before
 * starting anything.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import messaging.Reply;
import stubs.host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class VpnConsentAndLinksTest extends AppTestBase {
    @Test
    public void prepareOpensConsentAndAnswersFromItsResult() {
        Reply first = messenger.call("fenmenex/vpn", "prepare", null);
        // The reply stays pending while the consent screen is open.
        assertFalse(first.done);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The consent is started for a result under this request code, and receiveResult below
        // matches it.
        assertEquals(26480, consent.requestCode);
        assertEquals("busy", call("fenmenex/vpn", "prepare").errorCode);
        // Making VpnService.prepare return null stands for permission already held. The later
        // prepare therefore answers true at once, without a screen.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(true, DeviceHost.await(first).value);
        assertEquals(true, call("fenmenex/vpn", "prepare").value);
    }

    @Test
    public void declinedConsentAnswersFalseAndNoActivityAnswersNoActivity() {
        Reply first = messenger.call("fenmenex/vpn", "prepare", null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, DeviceHost.await(first).value);
        ((app.bridge.VpnPlugin) activity.engine.plugins.get(0)).onDetachedFromActivity();
        assertEquals("no_activity", call("fenmenex/vpn", "prepare").errorCode);
    }

    @Test
    public void shareOpensChooserWithText() {
        assertNull(call("fenmenex/vpn", "share", "text", "https://panel.example/sub/x").errorCode);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual share intent sits inside the chooser as its EXTRA_INTENT, and carries the
        // text as EXTRA_TEXT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://panel.example/sub/x", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openUrlOpensHttpsOnly() {
        // A plain http link answers invalid and starts no activity, as the next assert checks.
        assertEquals("invalid", call("fenmenex/vpn", "openUrl", "url", "http://vpn-service.example/").errorCode);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(call("fenmenex/vpn", "openUrl", "url", "https://vpn-service.example/help").errorCode);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertNotNull(open);
        assertEquals("https://vpn-service.example/help", open.getDataString());
    }
}
