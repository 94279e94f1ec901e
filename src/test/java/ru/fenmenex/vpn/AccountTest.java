/*
 * Robolectric tests of the account channel, run against the stub server through AppTestBase.
 * Sign-in is driven the way a browser would: openLogin calls login and reads the page the app
 * opened, StubServer.authorize turns that page into a redirect URL, and redirect delivers it to
 * the activity as a new VIEW intent. Event names are taken from the messages sent to Dart on the
 * events channel, so any test that checks events must listen before acting. Tests needing an
 * account call signIn first, which also leaves the account's subscription imported.
 */
package ru.fenmenex.vpn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import messaging.Reply;
import stubs.host.DeviceHost;
import stubs.server.StubServer;
import support.IoUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
    private static final String EVENTS = "fenmenex/account/events";

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, 0);
    }

    private List<String> events() {
        // Keeps only event messages of the account stream and reduces each to the value of its
        // event field. A message carrying "event":"signedIn" gives signedIn.
        return messenger.toDart.stream().filter(line -> line.startsWith(EVENTS + " event "))
                .map(line -> line.replaceAll(".*\"event\":\"(\\w+)\".*", "$1")).toList();
    }

    private void awaitEvents(String... names) {
        // Waits up to 30 s for at least as many events, then requires the exact sequence, so an
        // extra or reordered event fails the test.
        DeviceHost.await(() -> events().size() >= names.length, 30000);
        assertEquals(List.of(names), events());
    }

    private void redirect(String url) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Starts sign-in; answers the page it opened. */
    private Uri openLogin() {
        assertNull(call("fenmenex/account", "login").errorCode);
        // The sign-in page is started as an activity, so its URI is the data of the next started
        // activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    /** Starts sign-in and answers its page as the browser would. */
    private void login(String answer) {
        // answer is appended to the page's query; the refusal test passes &deny=1 this way to get
        // cancelled.
        redirect(StubServer.authorize(openLogin() + answer));
    }

    private void signIn() {
        messenger.listen(EVENTS);
        login("");
        awaitEvents("signingIn", "signedIn");
    }

    /** Answers the call running only the main looper, so the services it started stay queued. */
    private Reply callLeavingServices(String method) throws InterruptedException {
        Reply reply = messenger.call("fenmenex/account", method, null);
        // Idles the main looper every 20 ms until the reply is done or 30 s have passed. A reply
        // still pending after that is returned undone, and the caller's value assertion then
        // fails.
        for (long end = System.currentTimeMillis() + 30000; !reply.done && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void loginOpensPkcePageAndItsRedirectSignsIn() throws Exception {
        messenger.listen(EVENTS);
        // Checked before login, so the later true comes from this sign-in alone.
        assertEquals(false, call("fenmenex/account", "signedIn").value);
        SharedPreferences account = prefs("fenmenex_account");
        Uri page = openLogin();
        assertEquals("https://examplevpn.example/app/authorize", page.buildUpon().clearQuery().toString());
        assertEquals("fenmenex://auth", page.getQueryParameter("redirect_uri"));
        // The state on the page must equal the stored one; the wrong-state test shows that a
        // redirect with any other state is refused.
        assertEquals(account.getString("pkce_state", null), page.getQueryParameter("state"));
        assertEquals("S256", page.getQueryParameter("code_challenge_method"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(account.getString("pkce_verifier", "").getBytes(UTF_8));
        // The S256 challenge is the unpadded base64url SHA-256 digest of the stored verifier's
        // UTF-8 bytes.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), page.getQueryParameter("code_challenge"));
        redirect(StubServer.authorize(page.toString()));
        awaitEvents("signingIn", "signedIn");
        // Stored encrypted as base64(iv):base64(ciphertext).
        String token = account.getString("token", null);
        // The token is asserted to have two base64 parts joined by a colon, which proves it is not
        // stored as the raw server token.
        assertTrue(token, token.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertEquals(true, call("fenmenex/account", "signedIn").value);
        // Signing in also imports the account's subscription link, marked with source account.
        assertEquals("https://panel.example/sub/acct-1", prefs("fenmenex_subscription").getString("link", null));
        assertEquals("account", prefs("fenmenex_subscription").getString("source", null));
    }

    @Test
    public void redirectWithWrongOrRepeatedStateSendsErrorAndRefusalSendsCancelled() {
        messenger.listen(EVENTS);
        Uri page = openLogin();
        // A redirect whose state does not match produces the first error.
        redirect("fenmenex://auth?code=x&state=wrong");
        // The genuine page's redirect now gives an error too, so the failed attempt leaves that
        // login's state unusable.
        redirect(StubServer.authorize(page.toString()));
        login("&deny=1");
        // No signingIn appears in the list, so none of the three redirects started a sign-in.
        awaitEvents("error", "error", "cancelled");
        assertNull(prefs("fenmenex_account").getString("token", null));
    }

    @Test
    public void profileAndDevicesComeAsPlainMapsAndADeviceCanBeDeleted() {
        signIn();
        Map<?, ?> me = (Map<?, ?>) call("fenmenex/account", "me").value;
        assertEquals("user1@example.com", me.get("email"));
        assertEquals("https://panel.example/sub/acct-1", ((Map<?, ?>) me.get("subscription")).get("connection_url"));
        List<?> devices = (List<?>) ((Map<?, ?>) call("fenmenex/account", "devices").value).get("devices");
        Map<?, ?> device = (Map<?, ?>) devices.get(0);
        // The current device is listed under the same hwid that IoUtils sends to the panel.
        assertEquals(IoUtils.hardwareId(activity), device.get("hwid"));
        assertEquals(true, device.get("current"));
        assertEquals(true, call("fenmenex/account", "deleteDevice", "hwid", device.get("hwid")).value);
        assertEquals(List.of(), ((Map<?, ?>) call("fenmenex/account", "devices").value).get("devices"));
    }

    @Test
    public void syncSubscriptionSavesTheAccountLink() {
        signIn();
        // A manual import replaces the account link first, so the sync below must restore it.
        subscribe("manual-1");
        assertEquals("manual", prefs("fenmenex_subscription").getString("source", null));
        assertEquals("active", call("fenmenex/account", "syncSubscription").value);
        assertEquals("https://panel.example/sub/acct-1", prefs("fenmenex_subscription").getString("link", null));
        assertEquals("account", prefs("fenmenex_subscription").getString("source", null));
    }

    @Test
    public void logoutDropsTokenAndAccountSubscriptionAndDisconnects() throws Exception {
        signIn();
        File config = new File(activity.getFilesDir(), "subscription.yaml");
        assertTrue(config.exists());
        assertEquals(true, callLeavingServices("logout").value);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Dropping an account-sourced subscription also disconnects the tunnel through this
        // service action.
        assertEquals("ru.fenmenex.vpn.DISCONNECT", started.getAction());
        assertEquals(false, call("fenmenex/account", "signedIn").value);
        assertFalse(prefs("fenmenex_subscription").contains("link"));
        assertFalse(config.exists());
    }

    @Test
    public void logoutKeepsManualSubscription() throws Exception {
        signIn();
        subscribe("manual-1");
        assertEquals(true, callLeavingServices("logout").value);
        // With a manual subscription, logout starts no service and leaves the link and the config
        // file in place.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("https://panel.example/sub/manual-1", prefs("fenmenex_subscription").getString("link", null));
        assertTrue(new File(activity.getFilesDir(), "subscription.yaml").exists());
    }

    @Test
    public void unauthorizedDropsTokenAndSignsOutWhileOtherFailuresAnswerFailed() {
        signIn();
        Reply missing = call("fenmenex/account", "deleteDevice", "hwid", "unknown");
        // A non-auth HTTP failure answers failed, with the status code as details.
        assertEquals("failed", missing.errorCode);
        assertEquals(404, missing.errorDetails);
        StubServer.reset(); // the server forgets the session
        Reply me = call("fenmenex/account", "me");
        // The stored token is no longer known to the server, so the call gets a 401. That answer
        // clears the token and emits signedOut.
        assertEquals("unauthorized", me.errorCode);
        assertEquals(401, me.errorDetails);
        assertFalse(prefs("fenmenex_account").contains("token"));
        awaitEvents("signingIn", "signedIn", "signedOut");
    }
}
