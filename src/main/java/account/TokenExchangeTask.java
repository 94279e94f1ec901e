/*
 * Trades a sign-in code and its code verifier for an app token, stores the token encrypted, and
 * announces the sign-in. run posts the code, the verifier and a device name to /api/app/token
 * through AccountManager.sendRequest. It encrypts the returned token with AES-GCM under the key
 * from VpnHelper.getOrCreateKey and writes it to prefs. It then syncs the subscription and
 * dispatches a signedIn event. Any exception along the way is logged and becomes an error event
 * instead.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import app.connection.VpnHelper;

import collect.EventPayload;

import util.ObjectPair;

public final class TokenExchangeTask implements Runnable {
   public final String code;
   public final String codeVerifier;
   public final Context context;
   public final SharedPreferences prefs;

    public TokenExchangeTask(String code, String codeVerifier, Context context, SharedPreferences prefs) {
      this.code = code;
      this.codeVerifier = codeVerifier;
      this.context = context;
      this.prefs = prefs;
   }

    @Override
    public final void run() {
        ExecutorService executor = AccountManager.executor;
        JSONObject body = new JSONObject();
        try {
            // The device name is the manufacturer and model joined by a space and trimmed, so a
            // blank part leaves no stray space.
            JSONObject response = AccountManager.sendRequest(this.context, "POST", "/api/app/token", body.put("code", code).put("code_verifier", codeVerifier).put("device_name", StringsKt.trim((CharSequence) (Build.MANUFACTURER + ' ' + Build.MODEL)).toString()), false);
            SharedPreferences.Editor editor = this.prefs.edit();
            String token = response.getString("token");
            Intrinsics.checkNotNullExpressionValue(token, "getString(...)");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE. With no parameters given, GCM creates a fresh IV
            // here, and getIV reads it back for storage.
            cipher.init(1, VpnHelper.getOrCreateKey());
            Charset charset = Charsets.UTF_8;
            byte[] bytes = token.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // The ciphertext from doFinal includes the GCM tag. Base64 flag 2 is NO_WRAP, so
            // neither stored part contains a line break around the ':' separator.
            bytes = cipher.doFinal(bytes);
            // Stored as base64(iv):base64(ciphertext)
            editor.putString("token", Base64.encodeToString(cipher.getIV(), 2) + ':' + Base64.encodeToString(bytes, 2)).apply();
            // This runs after the token is already written. If the sync throws, the saved token
            // stays and an error event goes out instead of signedIn.
            AccountManager.syncSubscription(this.context);
            AccountManager.dispatchEvent(EventPayload.singletonMapOf(new ObjectPair("event", "signedIn")));
        }
        catch (Exception e) {
            Log.w("NimbusAccount", "token exchange failed: " + e.getMessage());
            String message = e.getMessage();
            // A null exception message falls back to a fixed sign-in failure text.
            String text = message == null ? "Не удалось войти" : message;
            AccountManager.dispatchEvent(EventPayload.mapOf(new ObjectPair("event", "error"), new ObjectPair("message", text)));
        }
    }
}
