/*
 * Asks for the app's runtime permissions and reports a single granted or denied answer to an
 * IPermission listener. requestPermission lists CALL_PHONE, plus POST_NOTIFICATIONS from API 33,
 * and keeps only those not yet granted. If none are missing, the listener is called at once;
 * otherwise it is stored and the system request is made. onRequestPermissionsResult then merges
 * every result into one answer, calls the stored listener and clears it.
 */
package tw.org.zalbeto.app.android.netreg;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import tw.org.zalbeto.app.android.netreg.Model.IPermission;

/**
 * Asks at start for the runtime permissions the app uses everywhere: the dialer and, from
 * Android 13, notifications. The camera and gallery ask later through the presenter.
 */
public class PermissionActivity extends ActivityParent {

    /**
     * Not one of ActivityParent's codes (0, 111, 888, 999), so its handler leaves this one alone.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Set only while a request is pending and cleared after its answer, so a later callback
     * carrying the same code is ignored by the null check.
     */
    private IPermission permissionListener;

    public void requestPermission(Activity activity, IPermission listener) {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CALL_PHONE);
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Only missing permissions are requested: on API 33 with CALL_PHONE already granted, the
        // array sent is just POST_NOTIFICATIONS.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Nothing missing means no dialog, an immediate grant, and permissionListener left as it
        // was.
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        permissionListener = listener;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionListener == null) {
            return;
        }
        // An empty grantResults, as when the request is cancelled, counts as denied. Otherwise a
        // single non-granted entry denies the whole request: [GRANTED, DENIED] leads to
        // onPermissionDenied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        Log.d("PermissionActivity", "granted: " + granted);
        if (granted) {
            permissionListener.onPermissionGranted();
        } else {
            permissionListener.onPermissionDenied();
        }
        permissionListener = null;
    }
}
