/*
 * Asks the user for the runtime permission a request code needs, then lets a MediaLauncher start
 * the camera, gallery or scanner. A request code maps to one permission, or to none for codes it
 * does not know. When the permission is already held, or none is needed, the launcher runs at
 * once. Otherwise the request goes through the launcher, which must be an Activity, and the answer
 * returns to it under the same code.
 */
package media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * Asks for the permission a request code needs. When it is already held the launcher starts at
 * once; otherwise the answer reaches the activity's onRequestPermissionsResult with the same code.
 */
public class MediaPresenter {

    /**
     * Held weakly, so the launcher can be collected; get() then returns null and nothing is
     * launched or requested.
     */
    private WeakReference<MediaLauncher> launcher;
    private Context context;

    public MediaPresenter(WeakReference<MediaLauncher> launcher, Context context) {
        this.launcher = launcher;
        this.context = context;
    }

    /**
     * 0 and 888 use the camera, 999 reads images, 111 the location.
     */
    private static String permissionFor(int requestCode) {
        switch (requestCode) {
            case 0:
            case 888:
                return Manifest.permission.CAMERA;
            case 999:
                // From API level 33 image reading uses READ_MEDIA_IMAGES; older levels fall back
                // to READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= 33) {
                    return Manifest.permission.READ_MEDIA_IMAGES;
                }
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            case 111:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            default:
                return null;
        }
    }

    public void requestPermission(int requestCode) {
        String permission = permissionFor(requestCode);
        MediaLauncher mediaLauncher = launcher.get();
        // A null permission, from an unknown code such as 5, skips the check and launches
        // directly.
        if (permission == null || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            if (mediaLauncher != null) {
                mediaLauncher.launchMedia(requestCode);
            }
            return;
        }
        Log.d("MediaPresenter", "request " + permission + " for " + requestCode);
        // Only an Activity can show the system dialog, so a launcher that is not one gets neither
        // a request nor a launch.
        if (mediaLauncher instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) mediaLauncher, new String[]{permission}, requestCode);
        }
    }
}
