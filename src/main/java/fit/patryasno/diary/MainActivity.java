/*
 * Hosts the bridge. It registers the secure storage plugin, then installs the camera-aware chrome
 * client, the edge-to-edge layout and a Back handler once the bridge exists. Each Back press is
 * offered to the page through a script. Only when the page reports it was not handled does the
 * activity move its task to the back, without finishing it.
 */
package fit.patryasno.diary;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * The script returns true when the page handles Back in one of three ways: a visible overlay
     * element exists; a listener cancels the app back event; or the path is not a root route and
     * history length is above 1. Example: path "/history" returns false even with history behind
     * it.
     */
    private static final String HANDLE_ANDROID_BACK_SCRIPT =
        "(() => {"
            + "const overlays = Array.from(document.querySelectorAll('ion-modal,ion-popover,ion-alert,ion-action-sheet,ion-picker-legacy,ion-loading'));"
            + "const hasVisibleOverlay = overlays.some((element) => !element.classList.contains('overlay-hidden'));"
            + "if (hasVisibleOverlay) {document.dispatchEvent(new Event('backbutton'));return true;}"
            + "const appBackEvent = new CustomEvent('chuzi:android-back', { cancelable: true });"
            + "if (!window.dispatchEvent(appBackEvent)) return true;"
            + "const rootRoutes = new Set(['/', '/login', '/onboarding', '/status', '/history', '/my', '/profile']);"
            + "if (!rootRoutes.has(window.location.pathname) && window.history.length > 1) {"
            + "document.dispatchEvent(new Event('backbutton'));return true;}"
            + "return false;"
            + "})()";

    // super.onCreate() initializes the Bridge; the custom file chooser is installed after it.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate() builds the bridge.
        registerPlugin(ChuziSecureStoragePlugin.class);
        super.onCreate(savedInstanceState);
        // Replaces the chrome client the bridge installed during super.onCreate, so this line must
        // stay after that call.
        getBridge().getWebView().setWebChromeClient(new ChuziBridgeWebChromeClient(getBridge()));
        ChuziEdgeToEdge.install(this, getBridge().getWebView());
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (getBridge() == null || getBridge().getWebView() == null) {
                        // Leave the task when the bridge is unavailable.
                        moveTaskToBack(true);
                        return;
                    }
                    // The result arrives as a JSON-encoded string, so only the literal "true"
                    // counts as handled. Anything else moves the task back.
                    getBridge().getWebView().evaluateJavascript(HANDLE_ANDROID_BACK_SCRIPT, result -> {
                        // Leave the task when the web app did not handle the Back press.
                        if (!"true".equals(result)) {
                            moveTaskToBack(true);
                        }
                    });
                }
            }
        );
    }
}
