/*
 * Runs one of five bridge actions picked by kind, casting owner and argument to the types that
 * action needs: deleting a device through the account API, checking for an app update, downloading
 * it, saving a VPN link, or pushing the current VPN status. Updating takes two calls in order.
 * Kind 1 fetches and validates the version file and stores a newer UpdateInfo in the plugin's
 * bridge field. Kind 2 reads that field, downloads the APK, checks its SHA-256 and records the
 * file in updateFile. Kind 1 also saves its last check time in shared preferences to limit how
 * often it fetches.
 */
package app.bridge

import account.AccountManager
import app.subscription.SubscriptionManager
import app.update.UpdateInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import io.flutter.plugin.common.EventChannel.EventSink
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONObject
import util.appVersionCode

/**
 * The constructor values are not checked; an owner or argument of the wrong type for the chosen
 * kind fails with ClassCastException inside invoke.
 */
class UpdateTask(val kind: Int, val owner: Any, val argument: Any) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val plugin = owner as AccountPlugin
                val call: MethodCall = argument as MethodCall
                val context: Context = plugin.context
                // A missing hwid is sent as an empty string rather than being omitted from the
                // body.
                val hwidStr: String = call.argument<String>("hwid") ?: ""
                val body = JSONObject().put("hwid", hwidStr)
                AccountManager.sendRequest(context, "POST", "/api/app/devices/delete", body)
                return true
            }
            1 -> {
                val plugin = owner as SystemPlugin
                val call: MethodCall = argument as MethodCall
                val context: Context = plugin.context
                // When the "force" argument is exactly true, the fetch runs even inside the
                // 12-hour window.
                val returnNull: Boolean = call.argument<Boolean>("force") == true
                val prefs: SharedPreferences = context.getSharedPreferences("fenmenex_updates", 0)
                // Unless forced, the version file is fetched at most once every 12 hours
                val recentlyChecked =
                    System.currentTimeMillis() - prefs.getLong("checkedAt", 0L) < 43200000L
                // A skipped check yields null even if an earlier check found an update, and it
                // leaves plugin.bridge as it was.
                val updateInfo: UpdateInfo? = if (returnNull || !recentlyChecked) {
                    val url = URL("https://vendor.example/download/android/version.json")
                    val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.setRequestProperty("Accept", "application/json")
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    conn.setRequestProperty("User-Agent", "Vendor-Android")
                    val responseString: String
                    try {
                        // Any status other than 200 throws, and the finally block still
                        // disconnects.
                        if (conn.responseCode != 200) {
                            throw IllegalStateException("Сайт обновлений ответил ${conn.responseCode}")
                        }
                        responseString = conn.inputStream.use { stream ->
                            String(stream.readBytes(), Charsets.UTF_8)
                        }
                    } finally {
                        conn.disconnect()
                    }
                    val json = JSONObject(responseString)
                    // The time is saved once the body parses as JSON, before the fields are
                    // validated, so a rejected checksum or URL still counts as a check.
                    prefs.edit().putLong("checkedAt", System.currentTimeMillis()).apply()
                    val versionCode = json.getLong("versionCode")
                    val versionName = json.getString("versionName")
                    val downloadUrl = json.getString("url")
                    val sha256 = json.getString("sha256").lowercase(Locale.ROOT)
                    val size = json.optLong("size")
                    val notes = json.optString("notes")
                    // For example, installed code 40 with minVersionCode 42 gives mandatory true;
                    // a missing minVersionCode defaults to 0, so the update is never mandatory.
                    val mandatory = appVersionCode(context) < json.optLong("minVersionCode", 0L)
                    val info = UpdateInfo(versionCode, versionName, downloadUrl, sha256, size, notes, mandatory)
                    // The checksum must be exactly 64 hex digits; it was lowercased above, so
                    // uppercase digits in the file still pass.
                    val pattern = Pattern.compile("[0-9a-f]{64}")
                    if (!pattern.matcher(sha256).matches()) {
                        throw IllegalArgumentException("Некорректная контрольная сумма в описании обновления")
                    }
                    // Only https URLs on the expected host or one of its subdomains are accepted.
                    val parsed = Uri.parse(downloadUrl)
                    if (parsed.scheme != "https" || (parsed.host != "vendor.example" &&
                        parsed.host?.endsWith(".vendor.example") != true)
                    ) {
                        throw IllegalArgumentException("Обновление не с vendor.example — отклонено")
                    }
                    // Only a strictly higher versionCode than the installed one yields an update;
                    // an equal or lower one gives null.
                    if (info.versionCode > appVersionCode(context)) info else null
                } else {
                    null
                }
                return if (updateInfo != null) {
                    // The stored info keeps url and sha256, which are not in the returned map;
                    // kind 2 depends on this field.
                    plugin.bridge = updateInfo
                    mapOf(
                        "versionCode" to updateInfo.versionCode,
                        "versionName" to updateInfo.versionName,
                        "size" to updateInfo.size,
                        "notes" to updateInfo.notes,
                        "mandatory" to updateInfo.mandatory
                    )
                } else {
                    null
                }
            }
            2 -> {
                val plugin = owner as SystemPlugin
                val reporter: MethodChannel = argument as MethodChannel
                // Kind 2 fails unless an earlier kind 1 call stored an update.
                val info: UpdateInfo = plugin.bridge ?: throw IllegalStateException("Нет доступного обновления")
                val context: Context = plugin.context
                // Applies the same scheme and host rule as kind 1 before any network access.
                val parsed = Uri.parse(info.url)
                if (parsed.scheme != "https" || (parsed.host != "vendor.example" &&
                    parsed.host?.endsWith(".vendor.example") != true)
                ) {
                    throw IllegalArgumentException("Обновление не с vendor.example — отклонено")
                }
                val updatesDir = File(context.cacheDir, "updates")
                updatesDir.mkdirs()
                // Deleting all earlier files leaves at most one APK in the directory; listFiles
                // returning null skips the cleanup.
                updatesDir.listFiles()?.forEach { it.delete() }
                val destination = File(updatesDir, "vendor-${info.versionName}.apk")
                val conn: HttpURLConnection = URL(info.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                // Redirects are not followed, so a 3xx reply fails the 200 check and the download
                // never leaves the validated host.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", "Vendor-Android")
                try {
                    if (conn.responseCode != 200) {
                        throw IllegalStateException("Сервер обновлений ответил ${conn.responseCode}")
                    }
                    val serverSize = conn.contentLengthLong
                    // The server's Content-Length is used when positive, otherwise the size from
                    // the version file; if both are 0, progress is reported as -1.
                    val total = if (serverSize > 0) serverSize else info.size
                    // The cap is 200 MiB, which is 209,715,200 bytes.
                    if (total > 200L * 1024 * 1024) {
                        throw IllegalStateException("Файл обновления слишком большой")
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var downloaded = 0L
                    var lastProgress = -1
                    conn.inputStream.use { input ->
                        destination.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val readCount = input.read(buffer)
                                if (readCount < 0) break
                                output.write(buffer, 0, readCount)
                                digest.update(buffer, 0, readCount)
                                downloaded += readCount
                                // The cap is checked again as bytes arrive, because the header can
                                // be missing or smaller than the real body.
                                if (downloaded > 200L * 1024 * 1024) {
                                    throw IllegalStateException("Файл обновления слишком большой")
                                }
                                // Integer percentage, for example 2,550,000 of 10,000,000 bytes
                                // gives 25.
                                val progress = if (total > 0) ((downloaded * 100) / total).toInt() else -1
                                // A post is made only when the percentage changes, not for every
                                // 64 KiB buffer.
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    plugin.mainHandler.post { reporter.invokeMethod("downloadProgress", progress) }
                                }
                            }
                        }
                    }
                    // Each byte becomes two lowercase hex digits, which matches the lowercased
                    // expected checksum.
                    val hash = digest.digest().joinToString("") { "%02x".format(it) }
                    if (hash != info.sha256) {
                        // A file whose hash does not match is removed, so updateFile never points
                        // at it.
                        destination.delete()
                        throw IllegalStateException("Файл обновления повреждён (не совпала контрольная сумма)")
                    }
                    plugin.updateFile = destination
                    return true
                } finally {
                    // Disconnects on success and on every exception thrown above.
                    conn.disconnect()
                }
            }
            3 -> {
                val plugin = owner as VpnPlugin
                val call: MethodCall = argument as MethodCall
                val store: SubscriptionManager = plugin.store
                val urlStr: String = call.argument<String>("url") ?: ""
                // A missing url is passed to saveLink as an empty string, tagged with "manual".
                val saveResult = store.saveLink(urlStr, "manual")
                return saveResult.toMap()
            }
            else -> {
                // Any kind other than 0 to 3 takes this branch.
                val sink = owner as EventSink
                val plugin: VpnPlugin = argument as VpnPlugin
                val event = plugin.buildStatusMap()
                sink.success(event)
                return Unit
            }
        }
    }
}
