/*
 * Seals a string with AES-GCM under a 16-byte key kept in the app's private shared preferences. It
 * returns Base64 text of the 12-byte nonce followed by the cipher text and its tag.
 * getEncryptedPassword asks key for the key on every call; key creates and stores it the first
 * time and later decodes the stored copy.
 */
package com.obsatro.mydrive.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the app keeps of the user's secrets (AES-GCM, Base64 of nonce and cipher text)
 * with a random key of this installation, made on first use.
 */
public final class MyDriveEncryption {
    private static final String PREFERENCES = "MyDriveEncryption";
    private static final String KEY = "key";
    private static final int NONCE_BYTES = 12;

    private MyDriveEncryption() {
    }

    /**
     * Example of the output length: a 5-byte UTF-8 password gives 12 nonce bytes, 5 cipher bytes
     * and 16 tag bytes, 33 bytes in all, which Base64 makes 44 characters. A fresh nonce on each
     * call gives different text for the same password each time.
     */
    public static String getEncryptedPassword(Context context, String password) {
        try {
            byte[] nonce = new byte[NONCE_BYTES];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits long. Anything that opens this text must take the first 12 bytes
            // as the nonce and use the same tag length.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(context), "AES"), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[NONCE_BYTES + sealed.length];
            System.arraycopy(nonce, 0, result, 0, NONCE_BYTES);
            System.arraycopy(sealed, 0, result, NONCE_BYTES, sealed.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM is missing", e);
        }
    }

    /**
     * synchronized so that two first calls cannot each make and store a different key, which would
     * leave text sealed under the other key unreadable.
     */
    private static synchronized byte[] key(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY, null);
        if (stored == null) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            stored = Base64.encodeToString(key, Base64.NO_WRAP);
            // apply writes to disk in the background, but the in-memory preferences hold the new
            // key at once, so later calls in this process read the same key.
            preferences.edit().putString(KEY, stored).apply();
        }
        return Base64.decode(stored, Base64.NO_WRAP);
    }
}
