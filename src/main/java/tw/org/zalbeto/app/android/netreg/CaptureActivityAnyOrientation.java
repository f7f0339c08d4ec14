package tw.org.zalbeto.app.android.netreg;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 掃描中心
 * 執行條碼掃描過程的 Activity，由於使用 CaptureActivity 的函式庫內容來實現
 */

public class CaptureActivityAnyOrientation extends CaptureActivity {

}
