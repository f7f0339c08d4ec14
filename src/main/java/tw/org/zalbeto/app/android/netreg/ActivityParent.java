/*
 * Base activity that starts camera capture, gallery picking or QR scanning by request code, and
 * turns runtime-permission results into either a call to the onPermissionGranted2 hook or a dialog
 * that leads to the app's system settings page. onCreate builds a MediaPresenter around a weak
 * reference to this activity as its MediaLauncher, so subclasses get a ready presenter and context
 * after calling super.onCreate. A single loading ProgressDialog is shared through showProgress and
 * dismissProgress, and Flurry sessions follow onStart and onStop.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

import androidx.core.app.ActivityCompat;

import media.MediaLauncher;
import media.MediaPresenter;

import scanner.QrScanner;

public class ActivityParent extends Activity implements MediaLauncher {

    /**
     * Both are assigned in onCreate and stay null until super.onCreate has run in a subclass.
     */
    public MediaPresenter presenter;
    public Context context;

    /**
     * Holds the most recent dialog from showProgress, so at most one loading dialog is tracked at
     * a time.
     */
    private ProgressDialog progressDialog;

    @Override
    public void launchMedia(int requestCode) {
        switch (requestCode) {
            case 888:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, 888);
                break;
            case 999:
                Intent chooseIntent = new Intent();
                chooseIntent.setType("image/*");
                chooseIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(chooseIntent, 999);
                break;
            case 0:
                // Scans only QR formats with camera 0, and shows CaptureActivityAnyOrientation
                // with its orientation locked.
                QrScanner scan = new QrScanner(this);
                scan.setDesiredBarcodeFormats(QrScanner.QR_CODE_TYPES);
                scan.setCameraId(0);
                scan.setCaptureActivity(CaptureActivityAnyOrientation.class);
                scan.setOrientationLocked(true);
                scan.initiateScan();
                break;
            default:
                break;
        }
    }



    /**
     * Static, so it takes the activity as an explicit argument and can be called from dialog
     * lambdas. It builds a "package:<name>" Uri for the app-details settings screen. If reading
     * the package name throws, the exception is dropped and the Uri carries only the prefix.
     */
    private static final void openAppSettings(final ActivityParent this$0, DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("package:");
        try {
            String packageName = this$0.getApplication().getPackageName();
            stringBuilder.append(packageName);
        } catch (Exception e) {

        }

        intent.setData(Uri.parse(stringBuilder.toString()));
        intent.putExtra("cmp", "com.android.settings/.applications.InstalledAppDetails");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this$0.startActivity( intent );

    }

    /**
     * Empty hook that subclasses override; it receives the request code once the first requested
     * permission is granted.
     */
    public void onPermissionGranted2(int requestCode) {

    }

    /**
     * Only codes 0, 888 and 999 show the camera-permission message. OK opens the app's settings,
     * Cancel only closes the dialog.
     */
    private final void showPermissionDialog(int requestCode) {
        final ActivityParent activityParent = this;
        if(requestCode == 0 ||
                requestCode == 888 ||
                requestCode == 999) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage(getString(R.string.PERMISSION_MESSAGE, getString(R.string.PERMISSION_CAMERA)))
                    .setNegativeButton(R.string.TXT_CANCEL, (d, idx) -> {
                        d.dismiss();
                    }).setPositiveButton(R.string.TXT_OK, (d, idx)-> {
                        openAppSettings(activityParent,d,idx);
                        d.dismiss();
                    }).show();

        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so repeated calls are harmless.
     */
    public final void dismissProgress() {
        ProgressDialog dialog = progressDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setPresenter(MediaPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * A new dialog is created only when none is visible, which keeps overlapping calls from
     * stacking several spinners.
     */
    public final void showProgress() {
        ProgressDialog dialog = progressDialog;
        if (dialog == null || !dialog.isShowing()) {
            String message = getString(R.string.loading);
            progressDialog = ProgressDialog.show(this, "", message, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContext(this);
        // The presenter gets a weak reference to this activity, so it does not keep the activity
        // alive after it is destroyed.
        WeakReference<MediaLauncher> weakReference = new WeakReference<>(this);
        setPresenter(new MediaPresenter(weakReference, this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled, so there is no entry to read at
        // index 0.
        if (grantResults.length == 0) {
            return;
        }

        // Only the first permission and its result are examined, whatever the request asked for.
        switch (requestCode) {
            case 0:
            case 111:
            case 888:
                /* 拒絕了 */
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, false here means the system will no longer show the prompt,
                    // so the user is pointed to settings instead. Code 111 gets the location
                    // message and 0 or 888 get the camera message.
                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                    if (!show) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setMessage(requestCode == 111 ? getString(R.string.PERMISSION_MESSAGE_LOCATION) : getString(R.string.PERMISSION_MESSAGE, getString(R.string.PERMISSION_CAMERA)));
                        final ActivityParent activityParent = this;
                        alertDialog.setPositiveButton(R.string.yes, (dlg, val) -> {
                            openAppSettings(activityParent, dlg, val);
                        });
                        alertDialog.setNegativeButton(R.string.no, null);
                        alertDialog.create();
                        alertDialog.show();
                    }
                    return;
                }

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 同意
                    onPermissionGranted2(requestCode);
                }

                break;
            // Code 999 uses the appcompat dialog from showPermissionDialog instead of the platform
            // dialog built above.
            case 999:
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                    if (!show) {
                        showPermissionDialog(requestCode);
                    }
                    return;
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 同意
                    onPermissionGranted2(requestCode);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each session start here is paired with the end in onStop.
        FlurryAgent.onStartSession(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
