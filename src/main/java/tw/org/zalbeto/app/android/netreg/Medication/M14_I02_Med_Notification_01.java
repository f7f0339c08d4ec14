/*
 * Looks up a patient's dispensed drugs from the server, stores reminder rows for them in a local
 * SQLite database, schedules alarms and then opens the notification list. The patient is
 * identified either by typing an ID and birthday or by picking a family member; the family
 * member's values come back through onActivityResult and lock the input fields. checkInputs
 * validates the inputs and calls queryDrugs. queryDrugs runs the network call and database insert
 * on a background thread and reports to the Handler: 1 to move on to the list, 0 when no drugs
 * came back. onCreate opens the database and onDestroy closes it.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import picker.DatePickCallback;
import tw.org.zalbeto.app.android.dataclass.CDrugList;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.M01_I03_HospitalMain;
import tw.org.zalbeto.app.android.netreg.M12_I02_My_Family_List;
import tw.org.zalbeto.app.android.netreg.Model.MyListener;
import tw.org.zalbeto.app.android.netreg.NetRegClient;
import tw.org.zalbeto.app.android.netreg.R;

public class M14_I02_Med_Notification_01 extends ActivityParent implements View.OnClickListener {
    /**
     * Opened in initData, passed to dbHelper on each insert and closed in onDestroy.
     */
    private SQLiteDatabase database;
    private DB_MedNotify_Helper dbHelper;
    private MyListener listener;
    NetRegClient medQueryClient;

    private Button birthdayButton;
    private Button receiveDateButton;

    private EditText idNumberEdit;
    private EditText medNumberEdit;
    private Spinner idTypeSpinner;
    private Button queryButton;
    private Button mainButton;
    private Button backButton;

    private final int receiveDateCode = 10;
    private final int birthdayCode = 11;
    /**
     * onActivityResult reacts only to this request code.
     */
    private final int familyRequestCode = 123;

    private String hospitalId;
    private CDrugList[] drugs;
    private String idType;
    private String idNumber;
    private String birthday = "";
    private String receiveDate = "";
    private String medNumber;
    /**
     * Holds the rows returned by insertNewNotifications; setAlarms schedules one alarm set from
     * them.
     */
    private ArrayList notifyList;
    private DialogHelper alertDialog;

    private int dateType;
    /**
     * Once a family member is chosen, checkInputs keeps the family ID instead of reading the
     * cleared, disabled edit text.
     */
    private boolean familySelected=false;
    /**
     * Start timestamp for the elapsed-time logs around the query and the alarm setup.
     */
    private long queryTime;
    private void initData() {
        hospitalId = this.getIntent().getExtras().getString("hospital");

        // Opened directly at an absolute path with no cursor factory, separately from the helper's
        // context.
        database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db",
                null);
        dbHelper = new DB_MedNotify_Helper(context);
    }

    private void initViews() {
        mainButton = findViewById(R.id.btn_m14i02_main);
        mainButton.setOnClickListener(this);
        backButton = findViewById(R.id.btn_m14i02_back);
        backButton.setOnClickListener(this);
        queryButton = findViewById(R.id.btn_m14i02_query);
        queryButton.setOnClickListener(this);

        idNumberEdit = findViewById(R.id.edt_m14i01_id_num);
        medNumberEdit = findViewById(R.id.edt_med_number);

        idTypeSpinner =(Spinner) findViewById(R.id.cmb_IDType);
        // The array is indexed in step with the spinner positions. Index 1 is the default until
        // the user picks, so the array needs at least two entries.
        final String idTypes[] = getResources().getStringArray(R.array.idTypes_id);
        DateUtils.setupIdTypeSpinner(idTypeSpinner,context);

        idType = idTypes[1];
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
                idType = idTypes[idTypeSpinner.getSelectedItemPosition()];
                if(idType!=null)
                    Log.i("idType =",idType);
            }
            @Override
            public void onNothingSelected(AdapterView arg0) {
            }
        });

        birthdayButton = findViewById(R.id.btn_Birthday);
        birthdayButton.setOnClickListener(this);
        receiveDateButton = findViewById(R.id.btn_ReceiveDate);
        receiveDateButton.setOnClickListener(this);

        Button familyButton= findViewById(R.id.btn_selectFamily);
        familyButton.setOnClickListener(this);
    }

    /**
     * Unlike the text read in checkInputs, the fields set here are what queryDrugs sends.
     */
    private void showDatePicker(final int type) {
        String initialDate= "";
        dateType=type;

        switch (type) {
            case receiveDateCode:
                if (receiveDate != null && !receiveDate.equals("")) {
                    initialDate = receiveDate;
                } else {
                    initialDate = DateUtils.getTodayDate();
                }
                break;
            case birthdayCode:
                initialDate = birthday;
                break;
        }

        DateUtils.DialogHelper.showDatePicker(this, initialDate,
                new DatePickCallback() {
                    @Override
                    public void onDatePicked(int year, int month, String date) {
                        if(date==null || date.equals("")) return;
                        switch (dateType) {
                            case receiveDateCode:
                                // Stored as yyyyMMdd for the request, while the button shows the
                                // picker's yyyy/MM/dd text.
                                receiveDate = DateUtils.formatDateWithPattern(context, date, "yyyy/MM/dd", "yyyyMMdd", 99);
                                receiveDateButton.setText(date);
                                break;
                            case birthdayCode:
                                birthday = DateUtils.formatDateWithPattern(context, date, "yyyy/MM/dd", "yyyyMMdd", 99);
                                birthdayButton.setText(date);
                                break;
                        }
                    }
                });
    }

    private void checkInputs() {
        // A blank receive-date button means today's date is sent.
        if (receiveDateButton.getText().toString().trim().equals(""))
            receiveDate=DateUtils.getTodayDate();
        if(!familySelected) idNumber = idNumberEdit.getText().toString().trim();
        // ID and birthday are required. Each alert reuses the control's hint as its message and
        // stops before any query.
        if (idNumber.isEmpty()) {
            new DialogHelper(context).showAlert("",idNumberEdit.getHint().toString(),getString(R.string.sure),null);
            return;
        }
        if (birthday.isEmpty()) {
            new DialogHelper(context).showAlert("",birthdayButton.getHint().toString(),getString(R.string.sure),null);
            return;
        }
        // The medication number is optional and may be empty.
        medNumber = medNumberEdit.getText().toString().trim();

        queryDrugs();
    }

    private ProgressDialog progressDialog;
    private void queryDrugs() {
        // An indeterminate dialog blocks input. It is dismissed only in the Handler branches.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        listener = new MyListener();
        medQueryClient = new NetRegClient();
        // The network and database work runs off the UI thread. Results reach the screen only
        // through handler messages.
        new Thread(){
            @Override
            public void run() {
                queryTime=DateUtils.now();
                drugs = medQueryClient.getDrugList(hospitalId, idType, idNumber, birthday, receiveDate, medNumber);
                DateUtils.logElapsed("Method Query Med",queryTime);
                queryTime=DateUtils.now();

                // There are three outcomes. Drugs with new notification rows go to setAlarms,
                // which posts 1 when scheduling completes. Drugs with no new rows post 1 at once.
                // A null or empty result posts 0.
                if (drugs != null && drugs.length > 0) {
                    notifyList = new ArrayList<>();
                    notifyList = dbHelper.insertNewNotifications(database,drugs,"Y");
                    if (notifyList != null && notifyList.size() > 0) setAlarms();
                    else
                        handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Created during Activity construction, so messages are handled on the main thread, where
     * dialogs and navigation are allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialog.dismiss();
                    goToNotifyList();
                    break;
                case 0:
                // A non-empty server errorCode takes precedence and is shown with its message.
                // Otherwise an empty drug array shows the Err08 message.
                if (!medQueryClient.errorCode.equals("")) {
                        progressDialog.dismiss();
                        alertDialog.showAlert("", DateUtils.getErrorMessage(context,medQueryClient.errorCode,medQueryClient.errorMessage),
                                getString(R.string.sure), null);
                }
                else
                if (drugs.length == 0) {
                        progressDialog.dismiss();
                        alertDialog.showAlert("", DateUtils.getErrorMessage(context,"Err08",""),
                                getString(R.string.sure), null);
                }
                    break;
            }
        }
    };

    private void goToMain() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        Intent intent = new Intent(this, M01_I03_HospitalMain.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the family list with "fun" = "reg" and waits for the chosen member under
     * familyRequestCode.
     */
    private void goToFamilyList() {
        Bundle bundle = new Bundle();
        bundle.putString("fun", "reg");
        Intent intent = new Intent(this, M12_I02_My_Family_List.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, familyRequestCode);
    }

    /**
     * Runs on the query thread. Navigation waits until AlarmScheduler calls onComplete, which
     * posts message 1.
     */
    private void setAlarms() {
        if(notifyList !=null && notifyList.size()>0){
            MyAlarmListener alarmListener=new MyAlarmListener();
            alarmListener.setOnAlarmListener(new MyAlarmListener.OnAlarmListener() {
                @Override
                public void onComplete() {
                    Log.v("OnAlarmSetComplete ", "OK");
                    handler.sendEmptyMessage(1);
                }
            });
            DateUtils.logElapsed("Set Med Data ",queryTime);
            new AlarmScheduler(context,null,alarmListener).setAlarms(notifyList,null,false);
        }
    }

    private void goToNotifyList() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        // The whole drug array is passed as a Serializable so the next screen can list it for this
        // hospital.
        bundle.putSerializable("myData", (CDrugList[]) drugs);
        Intent intent = new Intent(context, M14_I02_Med_Notification_02.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A family pick supplies the ID, birthday and ID type. resolveIdType aligns the spinner
        // with that type and ID.
        if (resultCode == RESULT_OK && requestCode == familyRequestCode){
            familySelected=true;
            Bundle extras = data.getExtras();
            String idNumberStr= extras.getString("IDNumber").trim();
            String birthdayStr= extras.getString("Birthday").trim();
            this.idType = extras.getString("Family_idType").trim();
            String autoStr=getResources().getString(R.string.auto_input);
            if(idNumberStr!=null) {
                if(this.idType!=null) Log.i("family :before idType ",this.idType);
                DateUtils.resolveIdType(context,idTypeSpinner,this.idType,idNumberStr);
                Log.i("family idType ",this.idType);
                idNumber = idNumberStr;
                // The hint masks the last four characters, so a ten-character ID shows its first
                // six followed by ○○○○. IDs of four or fewer characters show only the first
                // character.
                if(idNumberStr.length()>4)
                    idNumberEdit.setHint(autoStr+" ("+idNumberStr.subSequence(0,idNumberStr.length()-4)+"○○○○)");
                else
                    idNumberEdit.setHint(autoStr+" ("+idNumberStr.subSequence(0,1)+"○○○○)");
            }
            if(birthdayStr!=null){
                birthday=birthdayStr;
                // Only the first four characters of the birthday, the year, are shown, so the
                // value needs at least four characters.
                birthdayButton.setHint(autoStr+" ("+birthdayStr.substring(0,4)+"/○○/○○)");
            }
            // The fields are cleared and disabled so the masked hints stay visible and the values
            // come only from the family data.
            idNumberEdit.setClickable(false);
            idNumberEdit.setEnabled(false);
            idNumberEdit.setText("");
            birthdayButton.setClickable(false);
            birthdayButton.setEnabled(false);
            birthdayButton.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_selectFamily:
                goToFamilyList();
                break;
            case R.id.btn_Birthday:
                showDatePicker(birthdayCode);
                break;
            case R.id.btn_ReceiveDate:
                showDatePicker(receiveDateCode);
                break;
            case R.id.btn_m14i02_query:
                checkInputs();
                break;
            case R.id.btn_m14i02_main:
                goToMain();
                break;
            case R.id.btn_m14i02_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m14_i02_med_notification_01);
        // Created before any query, because the Handler uses it for error alerts.
        alertDialog= new DialogHelper(context);
        // Views are wired first. initData then reads the hospital extra, which must be present,
        // and opens the database.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Closes only a database that initData actually opened and left open.
        if (database != null && database.isOpen()) {
            database.close();
        }
        super.onDestroy();
    }
}
