/*
 * Configures the zxing IntentIntegrator and starts the scan screen with startActivityForResult.
 * The activity's onActivityResult then passes its arguments to parseResult. That method keeps only
 * results whose request code equals the one stored here and wraps their contents in a
 * QrScanResult. The setters forward directly to the integrator, so they must be called before
 * initiateScan to affect the scan intent.
 */
package scanner;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collection;

/**
 * 條碼掃描
 * 以 zxing-android-embedded 的 IntentIntegrator 開啟掃描畫面, request code 預設為 0
 */
public class QrScanner {

    public static final int REQUEST_CODE = 0;

    // 條碼格式
    public static final String QR_CODE_TYPES = IntentIntegrator.QR_CODE;
    public static final Collection<String> CODE_TYPES = IntentIntegrator.ALL_CODE_TYPES;

    /**
     * Static, so all instances and the static parse methods share one value; each new QrScanner
     * resets it to REQUEST_CODE.
     */
    private static int requestCode = REQUEST_CODE;

    private final IntentIntegrator integrator;
    private final Activity activity;

    public QrScanner(Activity activity) {
        this.activity = activity;
        integrator = new IntentIntegrator(activity);
        setRequestCode(REQUEST_CODE);
    }

    // zxing 不接受 0, 所以 request code 只存在這裡, 由 initiateScan 自己帶
    public void setRequestCode(int code) {
        requestCode = code;
    }

    // 條碼格式, 例如 "QR_CODE"
    public void setDesiredBarcodeFormats(String... formats) {
        integrator.setDesiredBarcodeFormats(formats);
    }

    public void setDesiredBarcodeFormats(Collection<String> formats) {
        integrator.setDesiredBarcodeFormats(formats);
    }

    // 使用的鏡頭, 0 為後鏡頭
    public void setCameraId(int cameraId) {
        integrator.setCameraId(cameraId);
    }

    public void setOrientationLocked(boolean locked) {
        integrator.setOrientationLocked(locked);
    }

    public void setCaptureActivity(Class<?> captureActivity) {
        integrator.setCaptureActivity(captureActivity);
    }

    public void setBeepEnabled(boolean enabled) {
        integrator.setBeepEnabled(enabled);
    }

    public void initiateScan() {
        // The intent is started directly so that the stored request code, including 0, is used for
        // the result.
        activity.startActivityForResult(integrator.createScanIntent(), requestCode);
    }

    /**
     * 解析掃描結果
     * @return 不是掃描的回傳時為 null
     */
    public static QrScanResult parseResult(int requestCode, int resultCode, Intent data) {
        // Null here means the result belongs to another request; a cancelled scan instead gives a
        // result whose content is null.
        IntentResult result = parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            return null;
        }
        return new QrScanResult(result.getContents());
    }

    // zxing 只認自己的 request code, 這裡改比對設定的 request code
    public static IntentResult parseActivityResult(int code, int resultCode, Intent data) {
        // After setRequestCode(5), a result arriving with code 0 returns null.
        if (code != requestCode) {
            return null;
        }
        // This zxing overload does not check the request code, which is why the check above is
        // done first.
        return IntentIntegrator.parseActivityResult(resultCode, data);
    }
}
