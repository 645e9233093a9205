/*
 * Checks what MainActivity sets up on launch: the chrome client and plugin on the bridge, the
 * start page the WebView client serves, the ids in R, window insets passed to the page as CSS
 * variables, and a back press that the page decides. Each test launches a fresh activity in start.
 * Results are read through Robolectric's shadow of the bridge's WebView, mostly the last URL
 * loaded and the last JavaScript evaluated.
 */
package fit.patryasno.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import fit.patryasno.diary.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        activity = Host.start().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsTheBridgeWithThePluginChromeClientAndStartPage() throws IOException {
        ShadowWebView shadowWebView = shadowOf(webView);
        assertTrue(shadowWebView.getWebChromeClient() instanceof ChuziBridgeWebChromeClient);
        assertNotNull(activity.getBridge().getPlugin("ChuziSecureStorage"));
        // The origin is loaded without a path; the page itself is fetched below by asking the
        // WebViewClient to intercept a request, as the WebView does.
        assertEquals("https://localhost", shadowWebView.getLastLoadedUrl());

        // Fails with a NullPointerException on the next line if the client does not answer for
        // this URL.
        WebResourceResponse page = shadowWebView.getWebViewClient().shouldInterceptRequest(webView, get("https://localhost/"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        page.getData().transferTo(body);
        assertEquals("text/html", page.getMimeType());
        assertTrue(body.toString(StandardCharsets.UTF_8).contains("<main id=\"app\">"));
    }

    @Test
    public void idsOfRAgreeWithTheLinkedResources() throws IllegalAccessException {
        Resources resources = activity.getResources();
        // Each nested class of R (string, id and so on) must name a resource type, and each of its
        // fields an entry of that type. Dots in entry names become underscores in field names, so
        // a style named Theme.App is the field Theme_App.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Static field, hence the null receiver.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    @Config(qualifiers = "440dpi")
    public void insetsReachThePageAsSafeAreaCssPixels() {
        // Transparent bars let the content draw under them, which is why the page needs the
        // insets.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        View parent = (View) webView.getParent();

        dispatchInsets(parent, false);
        assertEquals(0, parent.getPaddingBottom());
        // At 440 dpi one CSS pixel is 440 / 160 = 2.75 device pixels: 72 / 2.75 = 26.2 gives 26px
        // at the top, 132 / 2.75 = 48 gives 48px at the bottom, and 30 / 2.75 = 10.9 gives 11px on
        // the left, so values are rounded to the nearest pixel.
        assertSafeArea("26px", "0px", "48px", "11px");

        dispatchInsets(parent, true);
        // With the keyboard shown, the parent is padded by the 800 px IME inset, and the page's
        // bottom inset drops to 0px while the other three sides stay the same.
        assertEquals(800, parent.getPaddingBottom());
        assertSafeArea("26px", "0px", "0px", "11px");
    }

    @Test
    public void backAsksThePageAndOnlyTrueKeepsTheAppInFront() {
        // The back press must evaluate a script naming chuzi:android-back; the page answers
        // through the callback passed with it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView shadowWebView = shadowOf(webView);
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("chuzi:android-back"));
        // The string true is what keeps the app in front.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // A null answer moves the task to the back.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    private static void dispatchInsets(View parent, boolean keyboardVisible) {
        // Status bar 72 px at the top, navigation bar 132 px at the bottom, a 30 px cutout on the
        // left, and an 800 px keyboard whose visibility is the parameter.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 132))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
            .setVisible(WindowInsetsCompat.Type.ime(), keyboardVisible)
            .build();
        // Insets are dispatched to the WebView's parent, whose bottom padding the test reads back.
        ViewCompat.dispatchApplyWindowInsets(parent, insets);
    }

    private void assertSafeArea(String top, String right, String bottom, String left) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Each variable is matched as the quoted pair 'name','value' in the evaluated script.
        assertTrue(script, script.contains("'--safe-area-inset-top','" + top + "'"));
        assertTrue(script, script.contains("'--safe-area-inset-right','" + right + "'"));
        assertTrue(script, script.contains("'--safe-area-inset-bottom','" + bottom + "'"));
        assertTrue(script, script.contains("'--safe-area-inset-left','" + left + "'"));
    }

    private static WebResourceRequest get(String url) {
        // A main-frame GET with no headers, which is enough for the client to resolve the URL.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
