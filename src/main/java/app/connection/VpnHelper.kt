package app.connection

import android.app.Service
import android.content.Context
import android.content.Intent
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import app.subscription.SubscriptionManager
import ru.fenmenex.vpn.core.Core
import ru.fenmenex.vpn.vpn.FenmenexVpnService
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted

/**
 * Helpers for the VPN connection: the persisted country selection and its application to the
 * native core, starting the [FenmenexVpnService], latency probes, diagnostics rows and decryption
 * of subscription blobs with the key held in the Android Keystore.
 */
object VpnHelper {
    private const val SelectionKey = "selection"
    private const val AlgorithmName = "AES"
    private const val KeyStoreProvider = "AndroidKeyStore"
    private const val KeystoreAlias = "fenmenex_subscription"
    private const val PingTimeoutMs = 9000
    private const val GcmTagBits = 128

    /** Decrypts a subscription blob of the form base64(iv) + ':' + base64(ciphertext). */
fun decrypt(encrypted: String): String {
    // With limit 2 only the first ':' splits, so the ciphertext part keeps any later ones; input
    // with no ':' throws.
    val (ivPart, payloadPart) = encrypted.split(':', limit = 2)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val iv = Base64.decode(ivPart, Base64.NO_WRAP)
    // The IV comes from the blob itself. A 128-bit tag means a blob altered after encryption fails
    // in doFinal instead of decrypting.
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GcmTagBits, iv))
    return String(cipher.doFinal(Base64.decode(payloadPart, Base64.NO_WRAP)))
}


    /**
     * Applies the chosen target to the native core: the resolved country sub-group, or the auto
     * option on auto. Returns an error message, or null on success.
     */
    @JvmStatic
    fun applySelection(context: Context): String? {
        return try {
            val layout = Core.getState().optJSONObject("layout")
                ?: return "Ядро не запущено"
            val mainGroup = layout.optString("mainGroup")
            if (mainGroup.isEmpty()) return "В подписке нет основной группы"
            val selection = getSelection(context)
            // The auto option stays the target when the selection is AUTO or no listed country
            // matches it.
            var targetName = layout.optString("autoOption")
            if (selection != "AUTO") {
                val countries = layout.optJSONArray("countries")
                // A missing countries array gives zero iterations, so the non-null assertion below
                // only runs on an existing array.
                for (i in 0 until (countries?.length() ?: 0)) {
                    val c = countries!!.getJSONObject(i)
                    // If several countries share the name, the last match wins.
                    if (c.getString("name") == selection) {
                        targetName = c.getString("group")
                    }
                }
            }
            val error = Core.selectProxy(mainGroup, targetName)
            if (error != null) {
                android.util.Log.w("ExampleVpn", "select $targetName failed: $error")
            }
            error
        } catch (e: Exception) {
            e.message
        }
    }

    /** The sub-group the auto mode currently picked, or null when not connected or unknown. */
    @JvmStatic
    fun getAutoGroup(): String? {
        if (VpnStateHolder.state != ConnectionState.CONNECTED) return null
        return try {
            val now = Core.getState().optJSONObject("now") ?: return null
            // A missing key yields "", which the next line turns into null; "FENMENEX DE" becomes
            // "DE".
            val raw = now.optString("FENMENEX Auto") ?: return null
            raw.removePrefix("FENMENEX ").ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }


    /**
     * The user's country selection — "AUTO" or a country name. If the subscription lists countries
     * and the selection is not among them, the stored value is reset to AUTO.
     */
    @JvmStatic
    fun getSelection(context: Context): String {
        val selection = context.getSharedPreferences("fenmenex_vpn", Context.MODE_PRIVATE)
            .getString(SelectionKey, "AUTO") ?: "AUTO"
        if (selection != "AUTO") {
            // A failed subscription load counts as an empty list, which keeps the stored
            // selection.
            val countries = runCatching { SubscriptionManager(context).loadSubscriptionInfo().countries as List<*> }
                .getOrDefault(emptyList<Any>())
            // The reset only happens when countries are known; an empty list never clears a saved
            // country.
            if (countries.isNotEmpty() && countries.none { it == selection }) {
                context.getSharedPreferences("fenmenex_vpn", Context.MODE_PRIVATE)
                    .edit().putString(SelectionKey, "AUTO").apply()
                return "AUTO"
            }
        }
        return selection
    }

    /** Sends a HEAD request without following redirects and returns the HTTP status code. */
    @JvmStatic
    fun fetchStatusCode(url: String): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 6000
        connection.readTimeout = 6000
        // Redirects are reported as their own 3xx status rather than the target's.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "EXAMPLE-Android")
        return try {
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the continuation wrapped by the context's interceptor, caching the result on the
     * continuation; other continuations are returned unchanged.
     */
    fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> {
        // The wrapped continuation is built once per continuation and reused afterwards.
        return continuation.intercepted()
    }

    /** Loads the subscription key from the Android Keystore, generating it on first use. */
    @JvmStatic
    fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KeyStoreProvider)
        keyStore.load(null)
        // A missing entry, or one that is not a secret key, leads to generating a new key under
        // the alias.
        val entry = keyStore.getEntry(KeystoreAlias, null) as? KeyStore.SecretKeyEntry
        if (entry != null) {
            return entry.secretKey
        }
        val generator = KeyGenerator.getInstance(AlgorithmName, KeyStoreProvider)
        // The key is restricted to GCM without padding, matching the transformation used in
        // decrypt.
        generator.init(
            KeyGenParameterSpec.Builder(
                KeystoreAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    /** Display label of the current selection; on auto it includes the group auto picked, if any. */
    @JvmStatic
    fun getSelectionLabel(service: Service): String {
        val selection = getSelection(service)
        if (selection == "AUTO") {
            val autoGroup = getAutoGroup()
            if (autoGroup != null) {
                return "Авто · " + CountryNames.localizeCountry(autoGroup)
            }
            return "Авто"
        }
        return CountryNames.localizeCountry(selection)
    }

    fun listOfSingle(element: Any?): List<Any?> {
        return Collections.singletonList(element)
    }

    /**
     * Measures every member of every group concurrently on a pool of eight workers and reports each
     * group's fastest answer — best of the group's members, not an average — or -1 when no member
     * answered. For "tag -> fastest ping" pairs.
     */
    @JvmStatic
    fun measureFastestPings(pool: Map<String, List<String>>): Map<String, Int> {
        // Each call gets its own pool, released in the finally block.
        val executor = Executors.newFixedThreadPool(8)
        return try {
            val futures: Map<String, List<Future<Int?>>> =
                pool.mapValues { (_, endpoints) ->
                    endpoints.map { endpoint ->
                        executor.submit(PingTask(endpoint))
                    }
                }
            futures.mapValues { (_, memberFutures) ->
                memberFutures.mapNotNull { future ->
                    runCatching { future.get(PingTimeoutMs.toLong(), TimeUnit.MILLISECONDS) }.getOrNull()
                }.filter { it >= 0 }
                    .minOrNull() ?: -1
            }
        } finally {
            // Interrupts probes still running once every result has been collected or abandoned.
            executor.shutdownNow()
        }
    }

    /** The element itself, or the empty context when it has the given key. */
    fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
        return if (element.key == key) EmptyCoroutineContext else element
    }

    fun combineElement(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
        return combineContexts(element, context)
    }

    /** Adds the elements of [context] to [current]; the empty context leaves it unchanged. */
    fun combineContexts(current: CoroutineContext, context: CoroutineContext): CoroutineContext {
        if (context === EmptyCoroutineContext) {
            return current
        }
        return current.plus(context)
    }

    @JvmStatic
    fun addDiagnosticRow(
        rows: ArrayList<Map<String, Any?>>,
        group: String?,
        name: String?,
        ok: Boolean?,
        value: String?,
        detail: String?
    ) {
        rows.add(mapOf("group" to group, "name" to name, "ok" to ok, "value" to value, "detail" to detail))
    }

    /**
     * Persists the country selection and, if the tunnel is up, applies it to the running core
     * immediately.
     */
    @JvmStatic
    fun saveSelection(context: Context, selection: String) {
        context.getSharedPreferences("fenmenex_vpn", Context.MODE_PRIVATE)
            .edit().putString(SelectionKey, selection).apply()
        // apply() updates the in-memory preferences at once, so applySelection reads the new
        // value.
        if (VpnStateHolder.state == ConnectionState.CONNECTED) applySelection(context)
    }

    @JvmStatic
    fun startVpnService(context: Context, action: String) {
        val intent = Intent(context, FenmenexVpnService::class.java).setAction(action)
        // Connect actions need startForegroundService, and the service must then call
        // startForeground promptly; other actions start normally.
        if (action == "ru.fenmenex.vpn.CONNECT" || action == "ru.fenmenex.vpn.RECONNECT") {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

}
