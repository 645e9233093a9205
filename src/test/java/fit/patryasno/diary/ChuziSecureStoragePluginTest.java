/*
 * Exercises the ChuziSecureStorage plugin end to end: each call is sent as JSON through
 * Capacitor's androidBridge interface, the loopers are drained, and the reply script the bridge
 * evaluated is read back. Each test starts a fresh host, so the preferences and the key store
 * begin empty. The tests then look at the stored preferences and the key store directly, to check
 * that values are stored encrypted and that clear or a corrupt payload removes them. callbackId
 * rises with every call, so each reply can be matched to the call that caused it.
 */
package fit.patryasno.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import fit.patryasno.diary.host.Host;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class ChuziSecureStoragePluginTest {

    /**
     * Replies arrive as window.Capacitor.fromNative(<json>); parse cuts off this prefix and the
     * final parenthesis.
     */
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";

    private WebView webView;
    private SharedPreferences preferences;
    private int callbackId;

    @Before
    public void start() {
        MainActivity activity = Host.start().get();
        webView = activity.getBridge().getWebView();
        preferences = activity.getSharedPreferences(SecureSessionStorage.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void setGetAndRemoveGoThroughEncryptedPreferences() throws Exception {
        assertTrue(call("set", "{\"key\":\"st-access-token\",\"value\":\"secret-token\"}").getBoolean("success"));
        String stored = preferences.getString("st-access-token", "");
        // Passing stored as the message prints the stored text if it lacks the v1: marker; the
        // plaintext must not appear in it.
        assertTrue(stored, stored.startsWith("v1:"));
        assertFalse(stored.contains("secret-token"));

        assertEquals("secret-token", call("get", "{\"key\":\"st-access-token\"}").getJSONObject("data").getString("value"));

        assertTrue(call("remove", "{\"key\":\"st-access-token\"}").getBoolean("success"));
        assertFalse(call("get", "{\"key\":\"st-access-token\"}").getJSONObject("data").has("value"));
    }

    @Test
    public void clearRemovesEveryValueAndTheKey() throws Exception {
        call("set", "{\"key\":\"sFrontToken\",\"value\":\"front\"}");
        // An empty value is accepted like any other.
        call("set", "{\"key\":\"sAntiCsrf\",\"value\":\"\"}");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // After two values the store holds one key, so every stored value shares that key.
        assertEquals(1, keyStore.size());

        // clear must delete the key as well as every preference.
        assertTrue(call("clear", "{}").getBoolean("success"));
        assertTrue(preferences.getAll().isEmpty());
        assertEquals(0, keyStore.size());
    }

    @Test
    public void unlistedKeysAndMissingValuesAreRejected() throws Exception {
        // An unlisted key and a missing key give the same code; a set without a value gives its
        // own code; none of them writes anything.
        assertEquals("INVALID_SECURE_STORAGE_KEY", errorCode(call("get", "{\"key\":\"theme\"}")));
        assertEquals("INVALID_SECURE_STORAGE_KEY", errorCode(call("remove", "{}")));
        assertEquals("INVALID_SECURE_STORAGE_VALUE", errorCode(call("set", "{\"key\":\"sFrontToken\"}")));
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void anUnreadablePayloadReadsAsMissingAndWipesEverything() throws Exception {
        call("set", "{\"key\":\"st-access-token\",\"value\":\"access\"}");
        call("set", "{\"key\":\"st-refresh-token\",\"value\":\"refresh\"}");
        // The stored text splits into three colon-separated fields; for example v1:x:y becomes
        // v1:x:AAAAy, which keeps the format but spoils the payload.
        String[] fields = preferences.getString("st-access-token", "").split(":");
        // commit writes synchronously, so the corrupt text is in place before the next call reads
        // it.
        preferences.edit().putString("st-access-token", fields[0] + ":" + fields[1] + ":AAAA" + fields[2]).commit();

        assertFalse(call("get", "{\"key\":\"st-access-token\"}").getJSONObject("data").has("value"));
        // A payload that cannot be read gives no value and wipes every preference, so the
        // untouched refresh token is gone as well.
        assertTrue(preferences.getAll().isEmpty());
        assertFalse(call("get", "{\"key\":\"st-refresh-token\"}").getJSONObject("data").has("value"));
    }

    @Test
    public void aKeyStoreFailureRejectsWithoutTheSecret() throws Exception {
        // Without the provider, key store lookups fail, which is the failure this test needs.
        Security.removeProvider("AndroidKeyStore");
        // The raw script is checked, not only the parsed reply, so the secret may not appear
        // anywhere in it.
        String reply = callForScript("set", "{\"key\":\"st-access-token\",\"value\":\"secret-token\"}");
        assertEquals("SECURE_STORAGE_ERROR", errorCode(parse(reply)));
        assertFalse(reply.contains("secret-token"));
    }

    /** Sends a call as the page does, through Capacitor's androidBridge, and returns the reply. */
    private JSONObject call(String method, String options) throws JSONException {
        return parse(callForScript(method, options));
    }

    private String callForScript(String method, String options) throws JSONException {
        // Pre-increment: the first call of a test uses id "1".
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", "ChuziSecureStorage")
            .put("methodName", method)
            .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin may answer on another looper and post to the main one; runPending idles the
        // other loopers first and the main one last, so the reply has been evaluated by the time
        // it is read.
        Host.runPending();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The last evaluated script must be the reply to this very call, matched by callbackId;
        // otherwise the script is printed as the failure message.
        assertTrue(script, script.startsWith(REPLY_PREFIX) && script.contains("\"callbackId\":\"" + id + "\""));
        return script;
    }

    private static JSONObject parse(String script) throws JSONException {
        // For example window.Capacitor.fromNative({"success":true}) yields {"success":true}.
        return new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - 1));
    }

    private static String errorCode(JSONObject reply) throws JSONException {
        // A successful reply fails here, rather than failing later on a missing error object.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }
}
