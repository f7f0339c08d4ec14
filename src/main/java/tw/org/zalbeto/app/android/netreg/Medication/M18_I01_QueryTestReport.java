/*
 * Collects an ID type, an ID number and a birthday, either typed in or filled from a family member
 * chosen on another screen, and sends them to NetRegClient.getCurrentOpdInfo. queryReport
 * validates the inputs, startQuery runs the request on a worker thread, and QueryResultHandler on
 * the UI thread either opens M18_I02_Query_List with the results or shows an error. The click
 * handlers, onActivityResult and the worker thread share the fields hospitalId, idType, idNumber,
 * birthday and fromFamily.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import picker.DatePickCallback;
import tw.org.zalbeto.app.android.dataclass.CCurrentOpdInfo;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.M01_I03_HospitalMain;
import tw.org.zalbeto.app.android.netreg.M12_I02_My_Family_List;
import tw.org.zalbeto.app.android.netreg.NetRegClient;
import tw.org.zalbeto.app.android.netreg.R;

public class M18_I01_QueryTestReport extends ActivityParent implements View.OnClickListener {
    private DialogHelper alertDialog;
    private Button backButton;
    /**
     * Held as "yyyyMMdd" once chosen; it stays empty until the user picks a date or a family
     * member is selected.
     */
    private String birthday = "";
    private Button birthdayButton;
    /**
     * Set once a family member is chosen; from then on queryReport keeps the family ID instead of
     * reading the now-disabled text field.
     */
    private boolean fromFamily = false;
    private final int initialState = 0;
    private String hospitalId;
    private String idNumber;
    private EditText idNumberEdit;
    private String idType;
    private Spinner idTypeSpinner;
    private Button mainButton;
    private EditText medNumberEdit;
    /**
     * Kept in a field so QueryResultHandler can read its errorCode and errorMessage after the
     * thread finishes.
     */
    NetRegClient queryClient;
    private CCurrentOpdInfo[] queryResults;
    private Button queryButton;
    private final int queryRequestCode = 101;
    private final int familyRequestCode = 123;
    private ProgressDialog progressDialog;
    private final int secondState = 1;

    private void readHospitalId() {
        Bundle bundle = getIntent().getExtras();
        this.hospitalId = bundle.getString("hospital");
    }

    private void bindViews() {
        this.mainButton = (Button) findViewById(R.id.btn_m18i01_main);
        this.mainButton.setOnClickListener(this);
        this.backButton = (Button) findViewById(R.id.btn_m18i01_back);
        this.backButton.setOnClickListener(this);
        this.queryButton = (Button) findViewById(R.id.btn_m18i01_query);
        this.queryButton.setOnClickListener(this);
        this.idTypeSpinner = (Spinner) findViewById(R.id.cmb_IDType);
        this.birthdayButton = (Button) findViewById(R.id.btn_Birthday);
        this.birthdayButton.setOnClickListener(this);
        this.idNumberEdit = (EditText) findViewById(R.id.edt_m18i01_id_num);
        this.medNumberEdit = (EditText) findViewById(R.id.edt_med_number);
        ((Button) findViewById(R.id.btn_selectFamily)).setOnClickListener(this);
        // idTypes holds codes in spinner order, so the selected position indexes it directly;
        // before any selection, the code at index 1 is used.
        final String[] idTypes = getResources().getStringArray(R.array.idTypes_id);
        DateUtils.setupIdTypeSpinner(this.idTypeSpinner, this.context);
        this.idType = idTypes[1];
        this.idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                M18_I01_QueryTestReport.this.idType = idTypes[M18_I01_QueryTestReport.this.idTypeSpinner.getSelectedItemPosition()];
                if (M18_I01_QueryTestReport.this.idType != null) {
                    Log.i("idType =", M18_I01_QueryTestReport.this.idType);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m18_i01_query_test_report);
        this.alertDialog = new DialogHelper(this.context);
        bindViews();
        readHospitalId();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_m18i01_back:
                finish();
                return;
            case R.id.btn_m18i01_query:
                queryReport();
                return;
            case R.id.btn_m18i01_main:
                openHospitalMain();
                return;
            case R.id.btn_selectFamily:
                openFamilyList();
                return;
            case R.id.btn_Birthday:
                pickBirthday();
                return;
            default:
                return;
        }
    }

    private void queryReport() {
        // With a family member selected, the ID field is cleared and disabled, so the stored
        // family ID is used instead.
        if (!this.fromFamily) {
            this.idNumber = this.idNumberEdit.getText().toString().trim();
        }
        // Checks run in order: a missing ID alerts first, then a missing birthday; the query
        // starts only when both are present.
        if (this.idNumber == null || this.idNumber.equals("")) {
            this.alertDialog.showAlert("", getString(R.string.RefillingQuery_IDNumberHint), getString(R.string.sure), null);
        } else if (this.birthday == null || this.birthday.equals("")) {
            this.alertDialog.showAlert("", getString(R.string.RefillingQuery_BirthdayHint), getString(R.string.sure), null);
        } else {
            startQuery();
        }
    }

    private void startQuery() {
        // The modal dialog stays until QueryResultHandler dismisses it.
        this.progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        this.queryClient = new NetRegClient();
        new Thread() {
            public void run() {
                M18_I01_QueryTestReport.this.getResources().getStringArray(R.array.idTypes_id);
                // The results array and the client's error fields are written here on the worker
                // thread and read by the handler after message 0 arrives.
                M18_I01_QueryTestReport.this.queryResults = M18_I01_QueryTestReport.this.queryClient.getCurrentOpdInfo(M18_I01_QueryTestReport.this.hospitalId, M18_I01_QueryTestReport.this.idType, M18_I01_QueryTestReport.this.idNumber, M18_I01_QueryTestReport.this.birthday);
                M18_I01_QueryTestReport.this.resultHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    private void pickBirthday() {
        DateUtils.DialogHelper.showDatePicker(this, this.birthday, new DatePickCallback() {
            @Override
            public void onDatePicked(int index, int dialogButton, String date) {
                // A null or empty pick leaves the previous birthday in place; the button shows the
                // picker's slashed form, while the field keeps it without slashes.
                if (date != null && !date.equals("")) {
                    M18_I01_QueryTestReport.this.birthday = DateUtils.formatDateWithPattern(M18_I01_QueryTestReport.this.context, date, "yyyy/MM/dd", "yyyyMMdd", 99);
                    M18_I01_QueryTestReport.this.birthdayButton.setText(date);
                }
            }
        });
    }

    private void openHospitalMain() {
        Bundle data = new Bundle();
        data.putString("hospitalID", this.hospitalId);
        Intent intent = new Intent(this, M01_I03_HospitalMain.class);
        intent.putExtras(data);
        startActivity(intent);
    }

    private void openFamilyList() {
        Bundle data = new Bundle();
        data.putString("fun", "reg");
        Intent intent = new Intent(this, M12_I02_My_Family_List.class);
        intent.putExtras(data);
        // Request code 123 is the one matched in onActivityResult.
        startActivityForResult(intent, 123);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK (-1) reply to the family picker is handled; cancelling leaves the form
        // as it was.
        if (requestCode == 123 && resultCode == -1) {
            this.fromFamily = true;
            Bundle b = intent.getExtras();
            String familyIdNumber = b.getString("IDNumber").trim();
            String familyBirthday = b.getString("Birthday").trim();
            this.idType = b.getString("Family_idType").trim();
            String autoInput = getResources().getString(R.string.auto_input);
            if (!(familyIdNumber == null || familyIdNumber.equals(""))) {
                this.idNumber = familyIdNumber;
                DateUtils.resolveIdType(this.context, this.idTypeSpinner, this.idType, familyIdNumber);
                Log.i("family idType ", this.idType);
                // Show only a masked hint of the selected family member's ID
                if (familyIdNumber.length() > 4) {
                    // Masks the ID: one longer than four characters shows all but the last four,
                    // so a ten-character ID shows its first six followed by four circles; one of
                    // four or fewer shows only its first character.
                    this.idNumberEdit.setHint(autoInput + " (" + familyIdNumber.subSequence(0, familyIdNumber.length() - 4) + "○○○○)");
                } else {
                    this.idNumberEdit.setHint(autoInput + " (" + familyIdNumber.subSequence(0, 1) + "○○○○)");
                }
            }
            if (familyBirthday != null) {
                this.birthday = familyBirthday;
                // Only the first four characters of the birthday are shown, and the rest are
                // replaced by circles.
                this.birthdayButton.setHint(autoInput + " (" + familyBirthday.substring(0, 4) + "/○○/○○)");
            }
            // The manual inputs are locked and emptied, so only the masked hints remain and the
            // family values are what gets sent.
            this.idNumberEdit.setClickable(false);
            this.idNumberEdit.setEnabled(false);
            this.idNumberEdit.setText("");
            this.birthdayButton.setClickable(false);
            this.birthdayButton.setEnabled(false);
            this.birthdayButton.setText("");
        }
    }

    private void openResultList() {
        Bundle data = new Bundle();
        data.putString("hospitalID", this.hospitalId);
        // The results array is passed whole as a Serializable extra for the list screen.
        data.putSerializable("myData", this.queryResults);
        Intent intent = new Intent(this.context, M18_I02_Query_List.class);
        intent.putExtras(data);
        startActivity(intent);
    }

    class QueryResultHandler extends Handler {
        QueryResultHandler() {
        }

        public void handleMessage(Message msg) {
            M18_I01_QueryTestReport.this.progressDialog.dismiss();
            // An empty errorCode means the request succeeded; an empty result array is then
            // reported with the "Err08" message instead of opening the list.
            if (M18_I01_QueryTestReport.this.queryClient.errorCode.equals("")) {
                if (M18_I01_QueryTestReport.this.queryResults.length != 0) {
                    M18_I01_QueryTestReport.this.openResultList();
                    return;
                }
                M18_I01_QueryTestReport.this.alertDialog.showAlert("", DateUtils.getErrorMessage(M18_I01_QueryTestReport.this.context, "Err08", ""), M18_I01_QueryTestReport.this.getString(R.string.sure), null);
                return;
            }
            M18_I01_QueryTestReport.this.alertDialog.showAlert("", DateUtils.getErrorMessage(M18_I01_QueryTestReport.this.context, M18_I01_QueryTestReport.this.queryClient.errorCode, M18_I01_QueryTestReport.this.queryClient.errorMessage), M18_I01_QueryTestReport.this.getString(R.string.sure), null);
        }
    }

    /**
     * Created during construction on the UI thread, so startQuery's worker thread posts to it and
     * the handling runs on the UI thread.
     */
    final Handler resultHandler = new QueryResultHandler();
}
