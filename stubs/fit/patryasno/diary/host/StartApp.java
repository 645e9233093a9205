package fit.patryasno.diary.host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.Bridge;

import fit.patryasno.diary.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, its host here, with the stand-ins installed,
 * and prints what the app set up. Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Host.start().get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("Start URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Chrome client: " + shadowOf(webView).getWebChromeClient().getClass().getName());
        System.out.println("Plugin: " + bridge.getPlugin("ChuziSecureStorage").getInstance().getClass().getName());
    }
}
