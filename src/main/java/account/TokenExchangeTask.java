package account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import g1.h_2;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

import k1.k_2;

import org.json.JSONObject;

import app.connection.VpnHelper;

import util.b_2;

import x0.o_2;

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
            // The device name is manufacturer and model joined by one space.
            JSONObject response = AccountManager.sendRequest(this.context, "POST", "/api/app/token", body.put("code", code).put("code_verifier", codeVerifier).put("device_name", k_2.b0(Build.MANUFACTURER + ' ' + Build.MODEL).toString()), false);
            // Nothing is written unless the request and the encryption both succeed, because
            // putString is reached only at the end.
            SharedPreferences.Editor editor = this.prefs.edit();
            String token = response.getString("token");
            h_2.d(token, "getString(...)");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE, and no IV is passed, so the IV the cipher uses has to
            // be read back and stored for decryption.
            cipher.init(1, VpnHelper.getOrCreateKey());
            Charset charset = k1.a_2.a;
            byte[] bytes = token.getBytes(charset);
            h_2.d(bytes, "getBytes(...)");
            bytes = cipher.doFinal(bytes);
            // Stored as base64(iv):base64(ciphertext)
            editor.putString("token", Base64.encodeToString(cipher.getIV(), 2) + ':' + Base64.encodeToString(bytes, 2)).apply();
            // The subscription sync and the signedIn event run only after the token is saved.
            AccountManager.syncSubscription(this.context);
            AccountManager.dispatchEvent(o_2.r(new b_2("event", "signedIn")));
        }
        catch (Exception e) {
            Log.w("NimbusAccount", "token exchange failed: " + e.getMessage());
            String message = e.getMessage();
            // A null exception message falls back to a fixed user-facing text, so the error event
            // always carries a message.
            String text = message == null ? "Не удалось войти" : message;
            AccountManager.dispatchEvent(o_2.s(new b_2("event", "error"), new b_2("message", text)));
        }
    }
}
