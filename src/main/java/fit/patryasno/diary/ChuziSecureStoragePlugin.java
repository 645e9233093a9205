/*
 * Exposes get, set, remove and clear to the web page over encrypted session storage, limited to a
 * fixed set of session token keys. Each keyed method validates the key on the calling thread and
 * rejects at once when it is missing or unlisted. Storage work then runs through execute, and any
 * exception rejects with a fixed message and code. The storage object is created in load.
 */
package fit.patryasno.diary;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "ChuziSecureStorage")
public final class ChuziSecureStoragePlugin extends Plugin {

    /**
     * Any key outside this set is rejected, so the page cannot store arbitrary entries here.
     */
    private static final Set<String> ALLOWED_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        // SuperTokens session persistence keys.
        "st-access-token",
        "st-refresh-token",
        "st-last-access-token-update",
        "sAntiCsrf",
        "sFrontToken",
        "sIRTFrontend",
        // SuperTokens keys with the "supertokens-" prefix.
        "supertokens-access-token",
        "supertokens-refresh-token",
        "supertokens-anti-csrf",
        "supertokens-front-token"
    )));

    private SecureSessionStorage storage;

    @Override
    public void load() {
        storage = new SecureSessionStorage(getContext());
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = readAllowedKey(call);
        if (key == null) {
            return;
        }
        // Resolves with an empty object when nothing is stored or the stored payload was
        // unreadable and wiped, and with a value field otherwise.
        execute(() -> {
            try {
                String value = storage.get(key);
                JSObject result = new JSObject();
                if (value != null) {
                    result.put("value", value);
                }
                call.resolve(result);
            } catch (Exception error) {
                rejectWithoutSecret(call, error);
            }
        });
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = readAllowedKey(call);
        if (key == null) {
            return;
        }
        // Only a missing or null value is rejected; an empty string is stored as-is.
        String value = call.getString("value");
        if (value == null) {
            call.reject("Secure storage value is required", "INVALID_SECURE_STORAGE_VALUE");
            return;
        }
        execute(() -> {
            try {
                storage.set(key, value);
                call.resolve();
            } catch (Exception error) {
                rejectWithoutSecret(call, error);
            }
        });
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = readAllowedKey(call);
        if (key == null) {
            return;
        }
        execute(() -> {
            try {
                storage.remove(key);
                call.resolve();
            } catch (Exception error) {
                rejectWithoutSecret(call, error);
            }
        });
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Takes no key, so it wipes every stored value and the encryption key, not just the
        // allowed keys.
        execute(() -> {
            try {
                storage.clear();
                call.resolve();
            } catch (Exception error) {
                rejectWithoutSecret(call, error);
            }
        });
    }

    private String readAllowedKey(PluginCall call) {
        String key = call.getString("key");
        if (key == null || !ALLOWED_KEYS.contains(key)) {
            call.reject("Secure storage key is not allowed", "INVALID_SECURE_STORAGE_KEY");
            return null;
        }
        return key;
    }

    private void rejectWithoutSecret(PluginCall call, Exception error) {
        // Rejects with a fixed message and code; no stored value is included.
        call.reject("Secure session storage operation failed", "SECURE_STORAGE_ERROR", error);
    }
}
