/*
 * Manages camera output JPEGs in a subdirectory of the activity's cache directory. Expired files
 * are pruned before each new capture file is created, and when the chrome client is constructed. A
 * file whose URI was handed to the page gets a delayed delete one retention period later on the
 * main thread, while a file from a failed capture is deleted at once.
 */
package fit.patryasno.diary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

final class CameraCaptureFileStore {

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms, used both as the pruning age and as the delay for
     * scheduled deletes.
     */
    static final long RETENTION_MS = 60L * 60L * 1000L;
    static final String DIRECTORY_NAME = "chuzi-camera";
    static final String FILE_PREFIX = "chuzi_capture_";

    private static final String TAG = "ChuziCameraFiles";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private CameraCaptureFileStore() {
    }

    static File createCaptureFile(Activity activity) throws IOException {
        File directory = captureDirectory(activity);
        deleteExpiredCaptureFiles(directory, System.currentTimeMillis());
        return File.createTempFile(FILE_PREFIX, ".jpg", directory);
    }

    static void pruneExpiredCaptureFiles(Activity activity) {
        try {
            deleteExpiredCaptureFiles(captureDirectory(activity), System.currentTimeMillis());
        } catch (IOException error) {
            // Pruning failures are only logged; the caller carries on.
            Log.w(TAG, "Camera cache pruning could not prepare its private directory", error);
        }
    }

    static void scheduleDelete(@Nullable final File file) {
        if (file == null) {
            return;
        }
        MAIN_HANDLER.postDelayed(() -> deleteImmediately(file), RETENTION_MS);
    }

    static void deleteImmediately(@Nullable File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "Camera cache file could not be deleted");
        }
    }

    /**
     * Returns the number of files deleted. Only names with the capture prefix and a .jpg suffix
     * are checked, and a null listing gives 0. A lastModified of 0 counts as expired. Example:
     * nowMs 5,000,000 and modifiedAt 1,400,000 give an age of exactly 3,600,000, so the file is
     * deleted.
     */
    static int deleteExpiredCaptureFiles(File directory, long nowMs) {
        File[] files = directory.listFiles((dir, name) ->
            name.startsWith(FILE_PREFIX) && name.endsWith(".jpg"));
        if (files == null) {
            return 0;
        }
        int removed = 0;
        for (File file : files) {
            long modifiedAt = file.lastModified();
            if (modifiedAt <= 0 || nowMs - modifiedAt >= RETENTION_MS) {
                if (file.delete()) {
                    removed += 1;
                } else {
                    Log.w(TAG, "Expired camera cache file could not be deleted");
                }
            }
        }
        return removed;
    }

    private static File captureDirectory(Activity activity) throws IOException {
        File directory = new File(activity.getCacheDir(), DIRECTORY_NAME);
        // mkdirs runs only when the path is not already a directory. If it fails, for example
        // because a plain file holds the name, an IOException is thrown.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Failed to prepare private camera cache directory");
        }
        return directory;
    }
}
