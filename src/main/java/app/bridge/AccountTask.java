/*
 * Performs one account operation as a Function0 whose value becomes the answer to a channel call,
 * with the branch chosen by the variant number. Variant 0 fetches the profile, 1 fetches the
 * device list and marks this device, 2 logs out and clears local account state, and any other
 * variant returns the subscription status. Each branch needs the plugin context set by
 * onAttachedToEngine. Server responses are turned into plain maps and lists with toPlainJson, and
 * any throwable, checked ones included, leaves invoke unchanged.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import account.AccountManager;
import app.connection.VpnHelper;
import support.IoUtils;
import system.ExpiryReminderScheduler;

public final class AccountTask implements Function0 {
    public final int variant;
    public final AccountPlugin plugin;

    public AccountTask(AccountPlugin accountPlugin, int i) {
        this.variant = i;
        this.plugin = accountPlugin;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // One try spans the whole switch so that checked exceptions from requests and JSON calls
        // can leave invoke through rethrowUnchecked, since Function0.invoke declares none.
        try {
            switch (this.variant) {
                case 0:
                    ExecutorService executorService = AccountManager.executor;
                    AccountPlugin accountPlugin = this.plugin;
                    Context context = accountPlugin.context;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    // Returns the profile response converted to plain maps and lists.
                    return AccountPlugin.toPlainJson(
                            AccountManager.sendRequest(
                                    context, "GET", "/api/app/me", null, true));
                case 1:
                    ExecutorService executorService2 = AccountManager.executor;
                    AccountPlugin accountPlugin2 = this.plugin;
                    Context context2 = accountPlugin2.context;
                    if (context2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    JSONObject response =
                            AccountManager.sendRequest(
                                    context2, "GET", "/api/app/devices", null, true);
                    // Read once before the loop and compared with each device's hwid field.
                    String currentHwid = IoUtils.hardwareId(context2);
                    // With no devices array the response is returned unchanged; with one, each
                    // entry gains a boolean current field in place before conversion.
                    JSONArray optJSONArray = response.optJSONArray("devices");
                    if (optJSONArray != null) {
                        int length = optJSONArray.length();
                        // Marks the device whose hwid matches this one.
                        for (int i = 0; i < length; i++) {
                            optJSONArray
                                    .getJSONObject(i)
                                    .put(
                                            "current",
                                            Intrinsics.areEqual(
                                                    optJSONArray
                                                            .getJSONObject(i)
                                                            .optString("hwid"),
                                                    currentHwid));
                        }
                    }
                    return AccountPlugin.toPlainJson(response);
                case 2:
                    ExecutorService executorService3 = AccountManager.executor;
                    AccountPlugin accountPlugin3 = this.plugin;
                    Context context3 = accountPlugin3.context;
                    if (context3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    // A failed logout request is only logged, so the local sign-out below always
                    // proceeds.
                    try {
                        AccountManager.sendRequest(
                                context3, "POST", "/api/app/logout", null, true);
                    } catch (Exception e) {
                        Log.w("DemoAccount", "logout: " + e.getMessage());
                    }
                    SharedPreferences sharedPreferences =
                            context3.getSharedPreferences("fenmenex_account", 0);
                    // The token is removed whether or not the server call succeeded; apply writes
                    // asynchronously.
                    sharedPreferences.edit().remove("token").apply();
                    Context applicationContext = context3.getApplicationContext();
                    SharedPreferences sharedPreferences2 =
                            applicationContext.getSharedPreferences(
                                    "fenmenex_subscription", 0);
                    File file =
                            new File(
                                    applicationContext.getFilesDir(),
                                    "subscription.yaml");
                    // A subscription that came from the account is dropped on logout.
                    if (sharedPreferences2.contains("link")) {
                        // A missing source reads as manual, so a link with source manual or no
                        // source is kept, and only source account triggers the cleanup.
                        String string =
                                sharedPreferences2.getString(
                                        "source",
                                        "manual");
                        if ((string != null ? string : "manual")
                                .equals("account")) {
                            // Disconnect is requested before the subscription preferences and the
                            // YAML file are removed, and the expiry scheduler is passed 0.
                            VpnHelper.startVpnService(context3, "ru.fenmenex.vpn.DISCONNECT");
                            sharedPreferences2.edit().clear().apply();
                            ExpiryReminderScheduler.setExpiry(applicationContext, 0L);
                            file.delete();
                        }
                    }
                    // Logout reports true even when the server request failed.
                    return Boolean.TRUE;
                default:
                    ExecutorService executorService4 = AccountManager.executor;
                    AccountPlugin accountPlugin4 = this.plugin;
                    Context context4 = accountPlugin4.context;
                    if (context4 != null) {
                        // Returned as AccountManager gives it, without toPlainJson.
                        return AccountManager.fetchSubscriptionStatus(context4);
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
            throws T {
        // The cast to T is erased, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
