/*
 * Stores strings in private SharedPreferences, each encrypted with AES-GCM under one 256-bit key
 * held in the Android Keystore. A payload has the form "v1:<Base64 IV>:<Base64 ciphertext>". The
 * preference key is bound in as associated data, so a payload copied under another key fails
 * authentication. When a payload cannot be decrypted, or encryption fails once, all stored values
 * and the key are wiped. Every public method is synchronized on the instance, so reads, writes and
 * resets do not interleave through it.
 */
package fit.patryasno.diary;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureSessionStorage {

    static final String PREFERENCES_NAME = "chuzi_secure_session";

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Payloads written under another alias cannot be decrypted with the key this alias yields, so
     * they are wiped on the next read.
     */
    private static final String KEY_ALIAS = "chuzi_secure_session_v1";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String PAYLOAD_VERSION = "v1";
    private static final int GCM_TAG_LENGTH_BITS = 128;
    private static final String TAG = "ChuziSecureStorage";

    private final SharedPreferences preferences;

    SecureSessionStorage(Context context) {
        preferences = context
            .getApplicationContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no value is stored. An unreadable payload also returns null, after all
     * values and the key are wiped; this covers a wrong format, bad Base64 or failed
     * authentication. Throws IOException only if that wipe cannot be committed.
     */
    synchronized String get(String key) throws IOException {
        String payload = preferences.getString(key, null);
        if (payload == null) {
            return null;
        }
        try {
            return decrypt(key, payload);
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            resetAfterUnreadablePayload(error);
            return null;
        }
    }

    synchronized void set(String key, String value) throws IOException, GeneralSecurityException {
        String payload;
        try {
            payload = encrypt(key, value);
        } catch (GeneralSecurityException error) {
            // An unusable key leaves no readable ciphertext under this alias. Reset once and
            // retry; all earlier payloads are purged before the replacement is committed.
            resetAfterUnreadablePayload(error);
            // If this second attempt also fails, its exception propagates and nothing is written.
            payload = encrypt(key, value);
        }
        // Uses commit so a failed write reaches the caller as an exception before the method
        // returns.
        if (!preferences.edit().putString(key, payload).commit()) {
            throw new IOException("Failed to persist encrypted session value");
        }
    }

    synchronized void remove(String key) throws IOException {
        if (!preferences.edit().remove(key).commit()) {
            throw new IOException("Failed to remove encrypted session value");
        }
    }

    /**
     * Both steps run even if the first fails. When both fail, the preferences error is thrown with
     * the keystore error suppressed inside it; otherwise whichever error occurred is thrown.
     */
    synchronized void clear() throws IOException, GeneralSecurityException {
        IOException firstFailure = preferences.edit().clear().commit()
            ? null
            : new IOException("Failed to clear encrypted session values");
        try {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        } catch (IOException | GeneralSecurityException error) {
            if (firstFailure != null) {
                firstFailure.addSuppressed(error);
                throw firstFailure;
            }
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            throw (GeneralSecurityException) error;
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
    }

    private String encrypt(String key, String value) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // ":" works as a separator because NO_WRAP Base64 output never contains it.
        return String.join(
            ":",
            PAYLOAD_VERSION,
            Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        );
    }

    private String decrypt(String key, String payload) throws GeneralSecurityException, IOException {
        // Limit -1 keeps trailing empty fields, so "v1:abc:" splits into three fields rather than
        // two.
        String[] fields = payload.split(":", -1);
        if (fields.length != 3 || !PAYLOAD_VERSION.equals(fields[0])) {
            // Thrown as GeneralSecurityException so that get handles a malformed payload the same
            // way as failed decryption.
            throw new GeneralSecurityException("Unsupported encrypted session payload");
        }
        byte[] iv = Base64.decode(fields[1], Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(fields[2], Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateSecretKey(),
            new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        );
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    private SecretKey getOrCreateSecretKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore();
        Key existingKey = keyStore.getKey(KEY_ALIAS, null);
        if (existingKey instanceof SecretKey) {
            return (SecretKey) existingKey;
        }
        if (existingKey != null || keyStore.containsAlias(KEY_ALIAS)) {
            // A corrupt key entry must be replaced before a fresh secret can be generated.
            keyStore.deleteEntry(KEY_ALIAS);
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        );
        // Randomized encryption lets the keystore choose each IV. That is why encrypt passes no IV
        // parameter and reads it back with getIV.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true);
        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    private KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Clears preferences first. A keystore cleanup failure is only attached to the original error
     * as suppressed. A failed preferences commit throws IOException, because unreadable payloads
     * would otherwise remain.
     */
    private void resetAfterUnreadablePayload(Exception error) throws IOException {
        boolean preferencesReset = preferences.edit().clear().commit();
        try {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        } catch (GeneralSecurityException | IOException cleanupError) {
            error.addSuppressed(cleanupError);
        }
        Log.w(TAG, "Secure session storage reset after key or ciphertext failure", error);
        if (!preferencesReset) {
            throw new IOException("Failed to purge unreadable encrypted session values", error);
        }
    }
}
