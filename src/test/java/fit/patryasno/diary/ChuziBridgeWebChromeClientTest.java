/*
 * Drives the WebView's chrome client the way a page's file input would, using the camera app that
 * Host installs, and checks two things: what reaches the page, and what is left in the capture
 * folder. Each test calls start first. pick then hands onShowFileChooser a callback that appends
 * every answer to the shared delivered list, so the list's size and order show how often and with
 * what the page was answered. captures counts only files whose names start with FILE_PREFIX. The
 * main looper's idleFor moves time forward, so work posted with a delay runs without real waiting.
 */
package fit.patryasno.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import fit.patryasno.diary.host.CameraApp;
import fit.patryasno.diary.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChuziBridgeWebChromeClientTest {

    /**
     * Compared byte for byte with what the returned content URI reads back, so any change in how
     * the photo is stored shows up.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private MainActivity activity;
    /**
     * One element per call of the page's callback, in call order; a null element means the pick
     * was answered with no file.
     */
    private final List<Uri[]> delivered = new ArrayList<>();

    @Test
    public void aTakenPhotoReachesThePageAndIsDeletedAnHourLater() throws IOException {
        start();
        // Single file, image type, no capture flag, camera app present: the one combination these
        // tests expect to be routed to the camera rather than to ACTION_GET_CONTENT.
        pick(FileChooserParams.MODE_OPEN, false, "image/*");
        // takePhoto throws unless the next started activity is an image capture, so this line also
        // proves that the pick opened the camera.
        Uri photo = CameraApp.takePhoto(activity, PHOTO);

        assertEquals(1, delivered.size());
        assertArrayEquals(new Uri[]{photo}, delivered.get(0));
        assertEquals("fit.patryasno.diary.fileprovider", photo.getAuthority());
        try (InputStream stream = activity.getContentResolver().openInputStream(photo)) {
            assertArrayEquals(PHOTO, stream.readAllBytes());
        }
        // After RETENTION_MS - 1 ms the file must remain, and one more millisecond must remove it,
        // so the removal falls exactly RETENTION_MS after the photo was delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CameraCaptureFileStore.RETENTION_MS - 1));
        assertEquals(1, captures().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, captures().length);
    }

    @Test
    public void aCancelledOrSupersededPickGetsNullAndItsFileGoesAtOnce() {
        start();
        pick(FileChooserParams.MODE_OPEN, false, "image/*");
        // The second pick arrives while the first is still open: the first callback must get null
        // at once and its file must go, leaving one file, the second pick's.
        pick(FileChooserParams.MODE_OPEN, false, "image/*");
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
        assertEquals(1, captures().length);

        // cancel answers a started capture request with RESULT_CANCELED; the page must then get a
        // second null and no capture file may remain.
        CameraApp.cancel(activity);
        assertEquals(2, delivered.size());
        assertNull(delivered.get(1));
        assertEquals(0, captures().length);
    }

    @Test
    public void otherPicksGoToTheDefaultChooser() {
        start();
        // Each of these picks differs from the camera case in one way: capture requested, several
        // files, a non-image type, and finally no activity left to take a photo.
        pick(FileChooserParams.MODE_OPEN, true, "image/*");
        pick(FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*");
        pick(FileChooserParams.MODE_OPEN, false, "application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(CameraApp.COMPONENT);
        pick(FileChooserParams.MODE_OPEN, false, "image/*");

        // Each of the four picks must have started an ACTION_GET_CONTENT intent, as built by
        // createIntent below; no result is fed back, so the page gets nothing yet.
        for (int i = 0; i < 4; i++) {
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        }
        assertTrue(delivered.isEmpty());
        assertEquals(0, captures().length);
    }

    @Test
    public void startPrunesCapturesAnHourOldOrOfUnknownAge() throws IOException {
        // The files are made before start, so any pruning seen here happens while the activity
        // launches.
        File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), CameraCaptureFileStore.DIRECTORY_NAME);
        long now = System.currentTimeMillis();
        // Exactly RETENTION_MS old must count as expired; now is read before start, so by the time
        // the app checks, the file is if anything older.
        File expired = capture(directory, "chuzi_capture_old.jpg", now - CameraCaptureFileStore.RETENTION_MS);
        // A modification time of 0 stands for an unknown age, and such a file must be removed too.
        File undated = capture(directory, "chuzi_capture_undated.jpg", 0);
        // Sixty seconds younger than the limit, a margin that covers the time start takes, so it
        // must survive.
        File recent = capture(directory, "chuzi_capture_new.jpg", now - CameraCaptureFileStore.RETENTION_MS + 60_000);
        // Twice the limit old, but its name does not share the capture files' prefix, so it must
        // be left alone.
        File other = capture(directory, "notes.jpg", now - 2 * CameraCaptureFileStore.RETENTION_MS);

        start();
        assertFalse(expired.exists());
        assertFalse(undated.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());
    }

    private void start() {
        activity = Host.start().get();
    }

    /** Asks for a file as the WebView does for an {@code <input type="file">}. */
    private void pick(int mode, boolean capture, String acceptType) {
        WebView webView = activity.getBridge().getWebView();
        // Method reference: every call appends the Uri array it gets, or null, as one element of
        // delivered.
        ValueCallback<Uri[]> callback = delivered::add;
        // The client that MainActivity installed, so the pick goes through the app's own routing.
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        client.onShowFileChooser(webView, callback, new FileChooserParams() {
            @Override
            public int getMode() {
                return mode;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{acceptType};
            }

            @Override
            public boolean isCaptureEnabled() {
                return capture;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(acceptType);
            }
        });
    }

    private File[] captures() {
        // listFiles returns null when the folder does not exist, so callers rely on the app having
        // created it.
        return new File(activity.getCacheDir(), CameraCaptureFileStore.DIRECTORY_NAME)
            .listFiles((dir, name) -> name.startsWith(CameraCaptureFileStore.FILE_PREFIX));
    }

    private static File capture(File directory, String name, long modifiedAt) throws IOException {
        // A fresh test's cache folder may not contain the capture folder yet.
        directory.mkdirs();
        File file = new File(directory, name);
        // Both steps must succeed, so an existing file or a refused timestamp fails the test
        // instead of leaving an untested age.
        assertTrue(file.createNewFile() && file.setLastModified(modifiedAt));
        return file;
    }
}
