package fit.patryasno.diary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

final class ChuziEdgeToEdge {

    static final String LOG_TAG = "ChuziEdgeToEdge";

    private ChuziEdgeToEdge() {
    }

    /**
     * Makes the system bars transparent and lets the web app draw behind them.
     *
     * Window insets are handled on the WebView's parent container. The container is padded by the
     * current IME height, and the system bar and display cutout insets are passed to the page as
     * CSS safe-area variables, rounded to the nearest CSS pixel. While the keyboard is visible the
     * bottom safe-area inset is reported as zero.
     *
     * Container padding and injected values are replaced on every inset callback.
     */
    static void install(Activity activity, WebView webView) {
        Window window = activity.getWindow();
        // Content extends under the system bars. The insets are applied by the listener below.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // Contrast enforcement would draw a scrim behind the transparent bars. The setters need
        // API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        // ALWAYS needs API 30. On API 28–29, SHORT_EDGES is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // The WebView must already have a parent. Padding the parent shrinks the WebView so it
        // stays above the keyboard.
        View rootView = (View) webView.getParent();
        // A one-element array gives the lambda mutable state across callbacks, so an unchanged
        // signature is not logged again.
        final String[] lastLoggedInsets = new String[]{""};
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            // The IME inset is read even while the keyboard is hidden. resolveImeBottom turns it
            // into 0 unless the keyboard is visible.
            int rawImeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int imeBottom = resolveImeBottom(
                insets.isVisible(WindowInsetsCompat.Type.ime()),
                rawImeBottom
            );
            view.setPadding(0, 0, 0, imeBottom);
            int safeBottom = resolveSafeBottom(systemBars.bottom, imeBottom);

            float density = activity.getResources().getDisplayMetrics().density;
            // Converts pixels to CSS px. For example, 72 px at density 2.75 gives 26.18, which
            // rounds to 26.
            int topDp = Math.round(systemBars.top / density);
            int rightDp = Math.round(systemBars.right / density);
            int bottomDp = Math.round(safeBottom / density);
            int leftDp = Math.round(systemBars.left / density);
            injectSafeAreaCss(webView, topDp, rightDp, bottomDp, leftDp);
            String signature = String.format(
                Locale.US,
                "%d,%d,%d,%d;ime=%d",
                topDp,
                rightDp,
                bottomDp,
                leftDp,
                Math.round(imeBottom / density)
            );
            if (!signature.equals(lastLoggedInsets[0])) {
                lastLoggedInsets[0] = signature;
                Log.i(LOG_TAG, "safeAreaCss=" + signature);
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        ViewCompat.requestApplyInsets(rootView);
    }

    static int resolveImeBottom(boolean visible, int rawBottom) {
        // A negative raw value is clamped to 0.
        return visible ? Math.max(0, rawBottom) : 0;
    }

    static int resolveSafeBottom(int systemBottom, int imeBottom) {
        // While the keyboard is visible the root is already padded above it, so no bottom
        // safe-area inset is reported.
        return imeBottom > 0 ? 0 : systemBottom;
    }

    /**
     * The values are integers formatted with Locale.US, so the script always contains ASCII
     * digits.
     */
    private static void injectSafeAreaCss(WebView webView, int top, int right, int bottom, int left) {
        String script = String.format(
            Locale.US,
            "(() => {"
                + "const root=document.documentElement;if(!root)return;"
                + "root.style.setProperty('--safe-area-inset-top','%dpx');"
                + "root.style.setProperty('--safe-area-inset-right','%dpx');"
                + "root.style.setProperty('--safe-area-inset-bottom','%dpx');"
                + "root.style.setProperty('--safe-area-inset-left','%dpx');"
                + "root.dataset.nativeSafeArea='%d,%d,%d,%d';"
                + "})()",
            top,
            right,
            bottom,
            left,
            top,
            right,
            bottom,
            left
        );
        webView.evaluateJavascript(script, null);
    }
}
