package fit.patryasno.diary.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the device's camera app: an activity for MediaStore.ACTION_IMAGE_CAPTURE in
 * Robolectric's package manager. Once the app has started it, it takes the photo (writes the
 * photo's bytes to the EXTRA_OUTPUT URI through the ContentResolver and hands back RESULT_OK) or
 * is cancelled (RESULT_CANCELED).
 */
public final class CameraApp {

    public static final ComponentName COMPONENT =
        new ComponentName("host.camera", "host.camera.CaptureActivity");

    private CameraApp() {
    }

    public static void install(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addActivityIfNotPresent(COMPONENT);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(COMPONENT, capture);
    }

    /** Writes the photo where the app asked for it and returns that URI. */
    public static Uri takePhoto(Activity activity, byte[] photo) throws IOException {
        Intent request = nextCaptureRequest(activity);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
            stream.write(photo);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        return output;
    }

    public static void cancel(Activity activity) {
        shadowOf(activity).receiveResult(nextCaptureRequest(activity), Activity.RESULT_CANCELED, null);
    }

    private static Intent nextCaptureRequest(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            throw new IllegalStateException("The app did not start the camera: " + request);
        }
        return request;
    }
}
