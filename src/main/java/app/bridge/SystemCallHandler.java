/*
 * Dispatches Flutter method calls arriving on the system channel by method name. Settings calls
 * read the plugin's context and try an intent, falling back to a broader one when the first does
 * not start, then answer null. Two calls write or read a flag in the "fenmenex_system"
 * preferences. Update checks and downloads are queued on the plugin's single-thread executor.
 * installUpdate turns the downloaded file into a content URI and starts a view intent with the APK
 * MIME type, or opens the unknown-sources permission screen.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import collect.EventPayload;
import calls.PendingResult;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import messaging.MethodCallHandler;
import system.AutoStartIntents;
import util.ObjectPair;

/**
 * Serves calls on the "fenmenex/system" channel. Every shown branch answers result, hands it to a
 * task, or throws.
 */
public final class SystemCallHandler implements MethodCallHandler {
    public final SystemPlugin owner;
    public final MethodChannel channel;

    public SystemCallHandler(SystemPlugin systemPlugin, MethodChannel channel) {
        this.owner = systemPlugin;
        this.channel = channel;
    }

    @Override
    public final void handleMethodCall(MethodCall call, PendingResult result) {
        SystemPlugin systemPlugin = this.owner;
        MethodChannel channel = this.channel;
        Intrinsics.checkNotNullParameter(call, "call");
        switch ((String) call.method) {
            case "requestIgnoreBattery":
                Context context = systemPlugin.context;
                // context exists only after the plugin attaches. When it is null, throw null
                // raises a NullPointerException if Intrinsics.throwUninitializedPropertyAccessException returns.
                if (context != null) {
                    // When the per-app request does not start (the call returns false), the
                    // general battery optimisation list is opened. The result is null either way,
                    // so the caller cannot tell which screen appeared.
                    if (!AutoStartIntents.startActivitySafely(context, new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + context.getPackageName())))) {
                        AutoStartIntents.startActivitySafely(context, new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    }
                    result.success(null);
                    break;
                }
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            case "setBackgroundPrompted":
                Context context2 = systemPlugin.context;
                if (context2 != null) {
                    // apply() writes to disk asynchronously but updates the in-memory value at
                    // once, so a following backgroundPrompted call already reads true.
                    context2.getSharedPreferences("fenmenex_system", 0).edit().putBoolean("backgroundPrompted", true).apply();
                    result.success(null);
                    break;
                }
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            case "backgroundPrompted":
                Context context3 = systemPlugin.context;
                if (context3 != null) {
                    // Reads false until setBackgroundPrompted has run.
                    result.success(context3.getSharedPreferences("fenmenex_system", 0).getBoolean("backgroundPrompted", false));
                    break;
                }
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            case "openVpnSettings":
                Context context4 = systemPlugin.context;
                if (context4 != null) {
                    // Same fallback pattern: VPN settings first, then the wireless settings
                    // screen.
                    if (!AutoStartIntents.startActivitySafely(context4, new Intent("android.settings.VPN_SETTINGS"))) {
                        AutoStartIntents.startActivitySafely(context4, new Intent("android.settings.WIRELESS_SETTINGS"));
                    }
                    result.success(null);
                    break;
                }
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            case "openAutostart":
                Context context5 = systemPlugin.context;
                if (context5 != null) {
                    // Tries each known vendor autostart screen, then falls back to the app details page.
                    Iterator iterator = AutoStartIntents.autoStartActivities.iterator();
                    while (iterator.hasNext()) {
                        ObjectPair component = (ObjectPair) iterator.next();
                        String packageName = (String) component.first;
                        String className = (String) component.second;
                        Intent intent = new Intent().setComponent(new ComponentName(packageName, className));
                        Intrinsics.checkNotNullExpressionValue(intent, "setComponent(...)");
                        // The first vendor component that starts ends the call, and the remaining
                        // pairs are not tried.
                        if (AutoStartIntents.startActivitySafely(context5, intent)) {
                            result.success(null);
                            return;
                        }
                    }
                    // Reached only when no listed component started; the app details page is
                    // opened and success is sent even if that also fails to start.
                    AutoStartIntents.startActivitySafely(context5, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context5.getPackageName())));
                    result.success(null);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
            case "background":
                Context context6 = systemPlugin.context;
                if (context6 != null) {
                    // The result of isIgnoringBatteryOptimizations is boxed into the reply as a
                    // Boolean.
                    Boolean ignoring = context6.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context6.getPackageName());
                    ObjectPair[] pairs = new ObjectPair[3];
                    pairs[0] = new ObjectPair("ignoringBattery", ignoring);
                    String[] strArr = {"xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "realme", "oneplus", "vivo", "asus"};
                    String manufacturer = Build.MANUFACTURER;
                    Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
                    String lowerCase = manufacturer.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    List vendors = CollectionsKt.listOf(strArr);
                    boolean hasAutostart = false;
                    Iterator it = vendors.iterator();
                    while (it.hasNext()) {
                        // This is a substring test on the lowercased MANUFACTURER, so a value that
                        // contains any listed word in any letter case matches. A value of "Acme"
                        // gives false.
                        if (StringsKt.contains(lowerCase, (String) it.next(), false)) {
                            hasAutostart = true;
                            break;
                        }
                    }
                    pairs[1] = new ObjectPair("hasAutostart", Boolean.valueOf(hasAutostart));
                    String manufacturer2 = Build.MANUFACTURER;
                    Intrinsics.checkNotNullExpressionValue(manufacturer2, "MANUFACTURER");
                    String lowerCase2 = manufacturer2.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                    // vendor carries the same lowercased string, for example "acme".
                    pairs[2] = new ObjectPair("vendor", lowerCase2);
                    // The reply is a map with the three keys ignoringBattery, hasAutostart and
                    // vendor.
                    result.success(EventPayload.mapOf(pairs));
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
            case "checkUpdate":
                // The handler returns without answering and hands result to the TaskRunnable.
                // checkUpdate's task gets the call, while downloadUpdate's task gets the channel
                // instead. Both wait behind any earlier task on the single executor thread.
                UpdateTask checkTask = new UpdateTask(1, systemPlugin, call);
                systemPlugin.executor.execute(new TaskRunnable(checkTask, systemPlugin, result, 1));
                return;
            case "downloadUpdate":
                UpdateTask downloadTask = new UpdateTask(2, systemPlugin, channel);
                systemPlugin.executor.execute(new TaskRunnable(downloadTask, systemPlugin, result, 1));
                return;
            case "installUpdate":
                File file = systemPlugin.updateFile;
                // installUpdate needs a file left in updateFile by an earlier download; if the
                // file is missing or is a directory, the call answers with the error code
                // "missing".
                if (file == null || !file.isFile()) {
                    result.error("missing", "Сначала скачайте обновление", null);
                    return;
                }
                Context context7 = systemPlugin.context;
                if (context7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
                // When this app may not request installs, the unknown-sources settings screen for
                // this package opens and the answer is "permission". Installing then needs another
                // installUpdate call.
                if (context7.getPackageManager().canRequestPackageInstalls()) {
                    Context installContext = systemPlugin.context;
                    if (installContext != null) {
                        h.b_2 contentUri = FileProvider.c(installContext, installContext.getPackageName() + ".updates");
                        String canonicalPath;
                        try {
                            // The canonical path resolves symlinks and ".." segments before the
                            // prefix match; if that fails, the call ends with an
                            // IllegalArgumentException.
                            canonicalPath = file.getCanonicalPath();
                        } catch (IOException e) {
                            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
                        }
                        // Builds the content URI from the most specific configured root that contains the file.
                        Map.Entry entry = null;
                        // Each entry's File value is a candidate root. A root counts only if the
                        // file path starts with the root path plus "/", after both pass through
                        // FileProvider.a. A longer matching root replaces a shorter one, so nested
                        // roots resolve to the innermost.
                        for (Object item : contentUri.b.entrySet()) {
                            Map.Entry entry2 = (Map.Entry) item;
                            String entryPath = ((File) entry2.getValue()).getPath();
                            if (FileProvider.a(canonicalPath).startsWith(FileProvider.a(entryPath) + "/")
                                    && (entry == null || entryPath.length() > ((File) entry.getValue()).getPath().length())) {
                                entry = entry2;
                            }
                        }
                        // If no root contains the file, the call ends with an exception instead of
                        // an answer.
                        if (entry == null) {
                            throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
                        }
                        String rootPath = ((File) entry.getValue()).getPath();
                        // The relative part drops the root and one separator, unless the root
                        // already ends in "/". Root "/d/updates" and file "/d/updates/app.apk"
                        // give "app.apk".
                        String path = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
                                : canonicalPath.substring(rootPath.length() + 1);
                        // The path is the encoded entry key, a slash, then the relative path with
                        // its slashes kept; key "updates" gives "updates/app.apk".
                        String encoded = Uri.encode((String) entry.getKey()) + "/" + Uri.encode(path, "/");
                        // encodedPath takes the string as already encoded, so nothing is encoded
                        // twice.
                        Uri uri = new Uri.Builder().scheme("content").authority(contentUri.a).encodedPath(encoded).build();
                        installContext.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(268435457));
                        // "installing" only means the view intent was started; the install outcome
                        // is not reported here.
                        result.success("installing");
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                } else {
                    Context context8 = systemPlugin.context;
                    if (context8 != null) {
                        context8.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context8.getPackageName())).addFlags(268435456));
                        result.success("permission");
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
            default:
                result.notImplemented();
                return;
        }
    }
}
