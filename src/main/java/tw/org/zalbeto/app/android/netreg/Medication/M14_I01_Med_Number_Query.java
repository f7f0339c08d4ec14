/*
 * Builds a medication-number query URL from the entered ID, an optional receive date, a medication
 * number and a birthday, then opens it in CImageViewer. It can instead open a URL read from a QR
 * code. onCreate reads the hospital id and routes every button to onClick, which dispatches by
 * view id. The date pickers store yyyyMMdd values in fields and show yyyy/MM/dd text on the
 * buttons. queryMedNumber builds the request from that button text, not from the fields. Both the
 * typed query and the scan end in showResultPage.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import picker.DatePickCallback;
import scanner.QrScanResult;
import scanner.QrScanner;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.CImageViewer;
import tw.org.zalbeto.app.android.netreg.CaptureActivityAnyOrientation;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.M01_I03_HospitalMain;
import tw.org.zalbeto.app.android.netreg.R;

public class M14_I01_Med_Number_Query extends ActivityParent implements View.OnClickListener {
    // Views
    private EditText idNumberEdit;
    private EditText medNumberEdit;
    private Button birthdayButton;
    private Button dateSelectorButton;
    private Button queryButton;
    private Button mainButton;
    private Button backButton;
    private String birthdayValue = "";
    private String receiveDateValue = "";

    /**
     * Records which button opened the picker, because the shared callback reads it to choose which
     * field and button to update. It is set before the dialog is shown.
     */
    private int dateType;

    /**
     * Used only as values of dateType and as arguments to showDatePicker, never as Activity
     * request codes.
     */
    private final int receiveDateCode = 10;
    private final int birthdayCode = 11;

    private String hospitalId;

    private void showDatePicker(final int type) {
        String initialDate= "";
        this.dateType=type;

        // The receive date opens on the last pick, or on today's date when none was made. The
        // birthday opens on its last pick, which is empty on first use.
        switch (type) {
            case receiveDateCode:
                if (receiveDateValue != null && !receiveDateValue.equals("")) {
                    initialDate = receiveDateValue;
                } else {
                    initialDate = DateUtils.getTodayDate();
                }
                break;
            case birthdayCode:
                initialDate = birthdayValue;
                break;
        }

        DateUtils.DialogHelper.showDatePicker(this, initialDate,
                new DatePickCallback() {
                    @Override
                    public void onDatePicked(int year, int month, String date) {
                        if(date==null || date.equals("")) return;
                        switch (dateType) {
                            case receiveDateCode:
                                // The picker returns yyyy/MM/dd text, which the button shows. The
                                // field keeps the same date reformatted as yyyyMMdd.
                                receiveDateValue = DateUtils.formatDateWithPattern(context, date, "yyyy/MM/dd", "yyyyMMdd", 99);
                                dateSelectorButton.setText(date);
                                break;
                            case birthdayCode:
                                birthdayValue = DateUtils.formatDateWithPattern(context, date, "yyyy/MM/dd", "yyyyMMdd", 99);
                                birthdayButton.setText(date);
                                break;
                        }
                    }
                });
    }

    private void queryMedNumber() {
        // The ID is the only required input. Empty or whitespace-only text shows an alert and
        // sends no request.
        if (idNumberEdit.getText().toString().trim().length() == 0) {
            new DialogHelper(this).showAlert("",getString(R.string.PleaseInputID),getString(android.R.string.ok),null);
            return;
        }

        String url=getString(R.string.MedNumberQuery_MedNumber_Url);
        String post1="S=O&";
        String post2="H=";
        String post3="&";
        String post4="ID=";
        String id = idNumberEdit.getText().toString().trim();
        String post6="&";
        String post7="Date=";
        // Removing the slashes turns the button text yyyy/MM/dd into yyyyMMdd. If no date was
        // picked the text is empty, so today's date is sent.
        String date = dateSelectorButton.getText().toString().trim().replace("/","");
        if (date == null || date.equals("")) date = DateUtils.getTodayDate();
        String post9="&";
        String post10="MnoNo=";
        // The medication number and birthday may be empty. Their keys are still added to the URL
        // with empty values.
        String mnoNo = medNumberEdit.getText().toString().trim().replace("/","");
        String post12="&";
        String post13="Birthday=";
        String birthday = birthdayButton.getText().toString().trim().replace("/","");
        // The sixteen placeholders are filled in order, giving url +
        // S=O&H=<hospitalId>&ID=<id>&Date=<date>&MnoNo=<mnoNo>&Birthday=<birthday>.
        String finalUrl=String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                url,
                post1,post2,hospitalId,post3,post4,id,post6,
                post7,date,post9,post10,mnoNo,post12,
                post13,birthday);
        showResultPage(finalUrl);
    }

    /**
     * Returns to the hospital main screen under the key "hospitalID", which is a different key
     * from the "hospital" extra read in onCreate.
     */
    private void goToMain() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        Intent intent = new Intent(this, M01_I03_HospitalMain.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Both the built query and a scanned URL go through this method. isURL "Y" marks the URL
     * payload, and the hospital id travels with it.
     */
    private void showResultPage(String finalUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("isURL","Y");
        bundle.putString("title",getString(R.string.MedQuery_Title));
        bundle.putString("URL",finalUrl);
        bundle.putString("hospitalID",hospitalId);
        Intent intent = new Intent(this, CImageViewer.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Requests a QR-only scan on camera 0 with the orientation-independent capture activity. The
     * result comes back through onActivityResult.
     */
    private void startQrScan() {
        QrScanner qrScan = new QrScanner(this);
        qrScan.setDesiredBarcodeFormats("QR_CODE");
        qrScan.setCameraId(0);
        qrScan.setCaptureActivity(CaptureActivityAnyOrientation.class);
        qrScan.setBeepEnabled(true);
        qrScan.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are parsed. A null parse result is ignored.
        if (resultCode == RESULT_OK) {
            QrScanResult result = QrScanner.parseResult(requestCode, resultCode, data);
            if (result != null) {
                String content = result.getContent();
                // Content starting with "http" is opened, which also covers "https". Null or any
                // other content shows a wrong-data alert.
                if(content!=null && (content.startsWith("http") || content.startsWith("https")))
                    showResultPage(content);
                else {
                    new DialogHelper(context).showAlert("",getString(R.string.MedNumberQuery_ResultDataWrong),getString(R.string.sure),null);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_m14i01_query:
                queryMedNumber();
                break;
            case R.id.btn_m14i01_main:
                goToMain();
                break;
            case R.id.btn_m14i01_back:
                finish();
                break;
            case R.id.btn_m14i01_Birthday:
                showDatePicker(birthdayCode);
                break;
            case R.id.btn_m14i01_DateSelector:
                showDatePicker(receiveDateCode);
                break;
            case R.id.btn_qr:
                startQrScan();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m14_i01_med_number_query);

        // The launching intent must carry extras, or getExtras returns null here.
        hospitalId = this.getIntent().getExtras().getString("hospital");

        idNumberEdit = findViewById(R.id.edt_m14i01_id_num);
        medNumberEdit = findViewById(R.id.edt_m14i01_med_number);
        birthdayButton = findViewById(R.id.btn_m14i01_Birthday);
        birthdayButton.setOnClickListener(this);
        dateSelectorButton = findViewById(R.id.btn_m14i01_DateSelector);
        dateSelectorButton.setOnClickListener(this);
        queryButton = findViewById(R.id.btn_m14i01_query);
        queryButton.setOnClickListener(this);
        mainButton = findViewById(R.id.btn_m14i01_main);
        mainButton.setOnClickListener(this);
        backButton = findViewById(R.id.btn_m14i01_back);
        backButton.setOnClickListener(this);

        // The QR button is not kept as a field; it is only registered with the shared click
        // handler.
        Button btn_qr= findViewById(R.id.btn_qr);
        btn_qr.setOnClickListener(this);
    }

}
