/*
 * Changes screen brightness for one activity window only, through the window's layout parameters,
 * and can hand control back to the system setting. It can also report whether the system is in
 * automatic brightness mode.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 螢幕亮度: 只改本視窗的亮度, 不動系統設定
 */
public class BrightnessHelper {

    // 系統是否為自動亮度
    public static boolean isAutoBrightness(ContentResolver resolver) {
        try {
            // Returns false when the brightness mode setting cannot be found.
            return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    // 亮度 0~255
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Maps 0 to 255 onto the window's 0.0 to 1.0 range; 255 gives 1.0 and 128 gives about
        // 0.502.
        lp.screenBrightness = brightness / 255f;
        // The edited attributes take effect only once they are set back on the window.
        activity.getWindow().setAttributes(lp);
    }

    // 回復系統亮度
    public static void resetBrightness(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE removes the window override, so the system brightness applies
        // again.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(lp);
    }
}
