/*
 * Shows a medication search screen for one hospital, where typed text or a scanned QR code becomes
 * a web address opened in CImageViewer. onCreate reads the hospital id from the launching intent.
 * onClick sends each button to searching, scanning, closing or the hospital main screen, and
 * onActivityResult receives the scan. The hospital id is passed on to each screen this one opens.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.CImageViewer;
import tw.org.zalbeto.app.android.netreg.CaptureActivityAnyOrientation;
import tw.org.zalbeto.app.android.netreg.M01_I03_HospitalMain;
import tw.org.zalbeto.app.android.netreg.R;
import tw.org.zalbeto.app.android.netreg.DialogHelper;

public class M13_I01_Med_Query extends ActivityParent
                            implements View.OnClickListener {

  private Button queryButton;
  private Button backButton;
  private Button qrButton;
  private EditText queryEditText;
  private String hospitalId;
  private String hospitalName;
  private WebView webView;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.m13_i01_med_query);
    
    Bundle args = getIntent().getExtras();
    // The id arrives under the key "hospital" but is forwarded as "hospitalID"; a launch without
    // extras leaves args null and fails here.
    hospitalId = args.getString("hospital");
    hospitalName = args.getString("hospitalName");
    queryButton = (Button) findViewById(R.id.btn_query);
    backButton = (Button) findViewById(R.id.btn_m13i01_back);
    qrButton = (Button) findViewById(R.id.btn_qr);
    queryEditText = (EditText) findViewById(R.id.ed_query);
    qrButton.setOnClickListener(this);
    queryButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    Button main = (Button)findViewById(R.id.btn_m13i01_main);
    main.setOnClickListener(this);
    setupWebView();
}

private void searchMedication() {
    // An empty field shows an alert whose OK button only dismisses it, and nothing is opened.
    if (queryEditText.getText().toString().length() == 0) {
      AlertDialog.Builder ad = new AlertDialog.Builder(this);
      ad.setTitle(R.string.YouHaveFieleNeed);
      ad.setMessage(R.string.MedQuery_Query_Hint);
      ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

          }});
      ad.create();
      ad.show();
      return ;	
    } else {
    	// Uri.encode percent-escapes the text, e.g. hospital A1 and "aspirin 100" give the base
    	// address followed by H=A1&Search=aspirin%20100.
    	String query = Uri.encode(queryEditText.getText().toString());
    	String url = String.format("%s%s%s%s%s%s", getString(R.string.MedQuery_Query_Url), "H=", hospitalId, "&", "Search=", query);
    	openUrl(url);
    }
	}

private void goToMain() {
    Bundle args = new Bundle();
    args.putString("hospitalID", hospitalId);
    Intent intent = new Intent(this, M01_I03_HospitalMain.class);
    intent.putExtras(args);
    startActivity(intent);
}

private void setupWebView() {
    // Configures this layout's WebView for zoom, JavaScript and fitting wide pages to the screen;
    // search results open in CImageViewer.
    webView = (WebView)findViewById(R.id.webview);

    WebSettings webSettings = webView.getSettings();
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setJavaScriptEnabled(true);

    
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);

}

private void openUrl(String url) {
    Bundle args = new Bundle();
    // CImageViewer receives the address under URL with isURL set to "Y", plus a title and the
    // hospital id.
    args.putString("isURL", "Y");
    args.putString("title", getString(R.string.MedQuery_Title));
    args.putString("URL", url);
    args.putString("hospitalID", hospitalId);
    Intent intent = new Intent(this, CImageViewer.class);
    intent.putExtras(args);
    startActivity(intent);
}

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_query:
          searchMedication();
          break;
        case R.id.btn_m13i01_back:
          finish();
          break;
        case R.id.btn_qr:
          startQrScan();
          break;  
        case R.id.btn_m13i01_main:
          goToMain();
          break;
      }
    }

private void startQrScan() {
      
    IntentIntegrator qrscanner = new IntentIntegrator(this);
    qrscanner.setDesiredBarcodeFormats("QR_CODE");
    // Uses camera 0, locks orientation and accepts only QR codes; the result comes back through
    // onActivityResult.
    qrscanner.setCameraId(0);
    qrscanner.setCaptureActivity(CaptureActivityAnyOrientation.class);
    qrscanner.setOrientationLocked(true);
    qrscanner.initiateScan();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      if (resultCode == RESULT_OK) {
          // parseActivityResult gives null for a result that is not from the scanner, and such a
          // result is ignored.
          IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
          if (result != null) {
              String content = result.getContents();
              // Only content starting with http, which also covers https, is opened; anything
              // else, including null content, shows an error alert.
              if (content != null && (content.startsWith("http") || content.startsWith("https"))) {
                  openUrl(content);
              } else {
                  DialogHelper dialog = new DialogHelper(context);
                  dialog.showAlert("", getString(R.string.MedNumberQuery_ResultDataWrong), getString(R.string.sure), null);
              }
          }
      }
  }
  
}
