package fit.patryasno.diary;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;

public final class ChuziBridgeWebChromeClient extends BridgeWebChromeClient {

    private static final String TAG = "ChuziCameraBridge";

    private final ActivityResultLauncher<Intent> cameraLauncher;
    private final Bridge bridge;
    @Nullable
    private ValueCallback<Uri[]> pendingCameraCallback;
    @Nullable
    private Uri pendingCameraUri;
    @Nullable
    private File pendingCameraFile;

    public ChuziBridgeWebChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        CameraCaptureFileStore.pruneExpiredCaptureFiles(bridge.getActivity());
        // Any result code other than RESULT_OK, a user cancel included, is handled as a failed
        // capture.
        this.cameraLauncher = bridge.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> finishCameraCapture(result.getResultCode() == Activity.RESULT_OK)
        );
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams fileChooserParams
    ) {
        // launchCameraCapture runs only for qualifying requests. If it returns false, for example
        // when no camera app exists, the superclass chooser handles the same callback instead.
        if (shouldForceCameraCapture(
            fileChooserParams.getAcceptTypes(),
            fileChooserParams.getMode(),
            fileChooserParams.isCaptureEnabled()
        ) && launchCameraCapture(filePathCallback)) {
            return true;
        }
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    static boolean shouldForceCameraCapture(
        @Nullable String[] acceptTypes,
        int fileChooserMode,
        boolean captureEnabled
    ) {
        // Keep the scope exact: native short-lived captures replace only HTML `<input accept="image/*">` picks.
        return !captureEnabled
            && fileChooserMode == FileChooserParams.MODE_OPEN
            && acceptTypes != null
            && acceptTypes.length == 1
            && "image/*".equals(acceptTypes[0]);
    }

    private boolean launchCameraCapture(ValueCallback<Uri[]> filePathCallback) {
        Activity activity = bridge.getActivity();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = null;
        // Returns before any file is created, so a device without a camera app leaves nothing to
        // clean up.
        if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }

        try {
            imageFile = CameraCaptureFileStore.createCaptureFile(activity);
            Uri imageUri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                imageFile
            );
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // ClipData carries the URI permission grant to the camera app.
            cameraIntent.setClipData(ClipData.newRawUri("chuzi-camera-output", imageUri));
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // An earlier unfinished capture is cancelled first, so its callback gets null and its
            // file is deleted. At most one callback is pending at a time.
            cancelPendingCapture();
            pendingCameraCallback = filePathCallback;
            pendingCameraUri = imageUri;
            pendingCameraFile = imageFile;
            cameraLauncher.launch(cameraIntent);
            return true;
        } catch (IOException | RuntimeException error) {
            // Pending state is cleared only when it belongs to this attempt, meaning the failure
            // came after the fields were assigned. A failure earlier than that leaves another
            // capture's state intact.
            if (pendingCameraFile == imageFile) {
                pendingCameraCallback = null;
                pendingCameraUri = null;
                pendingCameraFile = null;
            }
            CameraCaptureFileStore.deleteImmediately(imageFile);
            Log.w(TAG, "Camera capture launch failed", error);
            return false;
        }
    }

    /**
     * Copies the state and clears the fields before invoking the callback, so any new capture
     * started from it begins empty and is not cancelled. The finally block settles the file even
     * if the callback throws: an attached file is kept for the retention period so the page can
     * read it, and any other file is deleted now.
     */
    private void finishCameraCapture(boolean success) {
        ValueCallback<Uri[]> callback = pendingCameraCallback;
        Uri imageUri = pendingCameraUri;
        File imageFile = pendingCameraFile;
        pendingCameraCallback = null;
        pendingCameraUri = null;
        pendingCameraFile = null;

        boolean attachImage = success && imageUri != null && callback != null;
        try {
            if (callback != null) {
                // Passing null cancels the HTML file chooser when no image exists.
                callback.onReceiveValue(attachImage ? new Uri[]{imageUri} : null);
            }
        } finally {
            if (attachImage) {
                CameraCaptureFileStore.scheduleDelete(imageFile);
            } else {
                CameraCaptureFileStore.deleteImmediately(imageFile);
            }
        }
    }

    private void cancelPendingCapture() {
        ValueCallback<Uri[]> callback = pendingCameraCallback;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        CameraCaptureFileStore.deleteImmediately(pendingCameraFile);
        pendingCameraCallback = null;
        pendingCameraUri = null;
        pendingCameraFile = null;
    }
}
