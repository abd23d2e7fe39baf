package com.norranix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "CloudCredentials")
public class CloudCredentialsPlugin extends Plugin {
    /**
     * Keystore alias of the encryption key; a different alias yields a new key, so a token saved
     * under the old one fails to decrypt and is cleared.
     */
    private static final String ALIAS = "norranix-cloud-admin-v1";
    private static final String PREFS = "norranix-cloud-credentials";

    // The WebView may only be queried on the UI thread; wait up to two seconds for the answer.
    private String currentUrl() {
        // Already on the main thread, so the WebView is read directly; posting to the UI thread
        // and waiting here would block until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return getBridge().getWebView().getUrl();
        }
        // One-slot array lets the UI-thread lambda hand the URL back; it stays null if the wait
        // times out.
        final String[] url = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        getActivity().runOnUiThread(() -> {
            try {
                url[0] = getBridge().getWebView().getUrl();
            } finally {
                // Counted down in finally so the waiting thread is released even if reading the
                // URL throws.
                latch.countDown();
            }
        });
        try {
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return url[0];
    }

    private boolean localApp(PluginCall call) {
        String url = currentUrl();
        // A null URL, from a timeout or an empty WebView, is rejected like any other origin.
        if (url != null && url.startsWith("https://localhost/")) return true;
        // Returning false after rejecting tells the caller to return without resolving the call
        // again.
        call.reject("Available only in the bundled Norranix app");
        return false;
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Reuses the stored key; it is generated only once, on the first save or load.
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void save(PluginCall call) {
        if (!localApp(call)) return;
        String token = call.getString("token");
        // Accepts 40 to 256 letters, digits, underscores or hyphens; a 39-character or a
        // 300-character token is rejected.
        if (token == null || !token.matches("[A-Za-z0-9_-]{40,}") || token.length() > 256) {
            call.reject("Invalid access token");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The cipher chooses the IV at init; it is saved beside the ciphertext because
            // decryption needs the same IV.
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            String cipherText = Base64.encodeToString(
                    cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP
            );
            // Both values go in one edit so the IV and ciphertext stay paired.
            prefs().edit().putString("iv", iv).putString("token", cipherText).apply();
            call.resolve();
        } catch (Exception exception) {
            call.reject("Could not protect the device access token", exception);
        }
    }

    @PluginMethod
    public void load(PluginCall call) {
        if (!localApp(call)) return;
        String iv = prefs().getString("iv", null);
        String cipherText = prefs().getString("token", null);
        JSObject result = new JSObject();
        if (iv == null || cipherText == null) {
            result.put("token", JSObject.NULL);
            call.resolve(result);
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT))
            );
            result.put(
                    "token",
                    new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8)
            );
            call.resolve(result);
        } catch (Exception exception) {
            // Drops the unusable pair so later loads resolve with a null token instead of failing
            // again.
            prefs().edit().clear().apply();
            call.reject("Saved access is unavailable; enroll this phone again", exception);
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        if (!localApp(call)) return;
        // Removes the IV and ciphertext; the keystore key stays and is reused by the next save.
        prefs().edit().clear().apply();
        call.resolve();
    }
}
