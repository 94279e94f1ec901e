/*
 * Signs the user in through a browser redirect, makes JSON calls to the account service and copies
 * the account's subscription link into local storage. handleAuthRedirect checks the redirect
 * against the PKCE state and verifier saved in the "fenmenex_account" preferences, then queues a
 * TokenExchangeTask on the single-thread executor. sendRequest reads and decrypts the token from
 * those same preferences, and it forgets the token when an authenticated call gets a 401. Outcomes
 * reach the UI as event maps that dispatchEvent delivers on the main looper to every listener.
 */
package account

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.connection.VpnHelper
import app.subscription.SubscriptionManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import ru.fenmenex.vpn.MainActivity

object AccountManager {
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val listeners = CopyOnWriteArraySet<(Map<String, Any?>) -> Any?>()

    @JvmStatic
    fun dispatchEvent(event: Map<String, Any?>) {
        // Listener calls are posted to the main looper because this can run on the executor
        // thread.
        mainHandler.post { listeners.forEach { it(event) } }
    }

    @JvmStatic
    fun syncSubscription(context: Context) {
        // Catches every exception, including AuthException. It uses a fixed text when the message
        // is null. The network call blocks the calling thread.
        try {
            fetchSubscriptionStatus(context)
        } catch (e: Exception) {
            Log.w("ExampleVpnAccount", "subscription from account failed: ${e.message}")
            val message = e.message ?: "Не удалось получить подписку из аккаунта"
            dispatchEvent(mapOf("event" to "notice", "message" to message))
        }
    }

    @JvmStatic
    fun handleAuthRedirect(activity: MainActivity, intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "fenmenex" || data.host != "auth") return
        val prefs = activity.applicationContext.getSharedPreferences("fenmenex_account", 0)
        val state = prefs.getString("pkce_state", null)
        val verifier = prefs.getString("pkce_verifier", null)
        // The pair is removed before it is checked, so it serves at most one redirect. A second
        // redirect finds null and gets the error event.
        prefs.edit().remove("pkce_state").remove("pkce_verifier").apply()
        if (state == null || verifier == null || data.getQueryParameter("state") != state) {
            dispatchEvent(
                mapOf(
                    "event" to "error",
                    "message" to "Вход не завершён: откройте его заново из приложения",
                ),
            )
            return
        }
        // This check comes after the state check, so a cancel with a wrong state is reported as an
        // error.
        if (data.getQueryParameter("error") != null) {
            dispatchEvent(mapOf("event" to "cancelled"))
            return
        }
        val code = data.getQueryParameter("code") ?: run {
            dispatchEvent(mapOf("event" to "error", "message" to "Сайт не вернул код входа"))
            return
        }
        dispatchEvent(mapOf("event" to "signingIn"))
        executor.execute(TokenExchangeTask(code, verifier, activity.applicationContext, prefs))
    }

    @JvmStatic
    fun sendRequest(
        context: Context,
        method: String,
        path: String,
        body: JSONObject? = null,
        withAuth: Boolean = true,
    ): JSONObject {
        // The path is appended as is, so it must begin with "/".
        val url = URL("https://vpn-service.example$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ExampleVpn-Android")
            if (withAuth) {
                val token = try {
                    context.getSharedPreferences("fenmenex_account", 0)
                        .getString("token", null)
                        ?.let { VpnHelper.decrypt(it) }
                } catch (e: Exception) {
                    null
                } ?: throw AuthException("Войдите в аккаунт", 401)
                setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Writing the body sends the request, so every header must be set before this
                // line.
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        try {
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            // A null error stream becomes "{}", and a body that is not JSON becomes an empty
            // object.
            val responseBody = stream?.use { String(it.readBytes()) } ?: "{}"
            val json = runCatching { JSONObject(responseBody) }.getOrElse { JSONObject() }
            // сессия протухла - забываем токен и сообщаем о выходе
            if (status == 401 && withAuth) {
                context.getSharedPreferences("fenmenex_account", 0)
                    .edit().remove("token").apply()
                dispatchEvent(mapOf("event" to "signedOut"))
            }
            if (status >= 400) {
                // For example, a 500 with no "message" throws AuthException("Сайт ответил 500",
                // 500).
                throw AuthException(json.optString("message").ifEmpty { "Сайт ответил $status" }, status)
            }
            return json
        } finally {
            // Runs on both return and throw.
            connection.disconnect()
        }
    }

    @JvmStatic
    fun fetchSubscriptionStatus(context: Context): String {
        val me = sendRequest(context, "GET", "/api/app/me")
        // With no subscription object, the stored link is left untouched.
        val sub = me.optJSONObject("subscription") ?: return "none"
        val link = sub.optString("connection_url").takeIf { it.isNotEmpty() }
        if (link != null) {
            val stored = SubscriptionManager(context)
            // The link is saved only when it changed. An empty connection_url keeps the old link.
            if (stored.getLink() != link) stored.saveLink(link, "account")
        }
        return sub.optString("status", "none")
    }
}
