/*
 * Screen for looking up a patient's prescription refill records at one hospital. The user types an
 * ID number and birthday, or fills them from a chosen family member, picks an ID type, and starts
 * a query. A background thread calls isAbsentPatient, then fetches query type 0 and then type 1
 * records, and posts to the main-thread handler. The handler merges both arrays into combinedData,
 * sorts it by Tag, and opens the refill list, or it shows an error dialog. recordCounts, reset in
 * onResume, carries the per-type counts from the worker thread to the handler.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import picker.DatePickCallback;
import tw.org.zalbeto.app.android.dataclass.CReadAvailableData;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.M01_I03_HospitalMain;
import tw.org.zalbeto.app.android.netreg.M12_I02_My_Family_List;
import tw.org.zalbeto.app.android.netreg.Md5Util;
import tw.org.zalbeto.app.android.netreg.NetRegClient;
import tw.org.zalbeto.app.android.netreg.R;

public class M17_I01_Refilling_Query extends ActivityParent implements View.OnClickListener {

    /**
     * Recreated for each query; the handler reads errorCode and errorMessage from whichever
     * instance ran last.
     */
    NetRegClient refillingApi;

    private ProgressDialog progressDialog;
    private DialogHelper dialogHelper;
    private WebView webView;

    private Spinner idTypeSpinner;
    private String idType;// 醫事識別碼類別
    private String idNumber;
    private EditText idNumberInput;
    private Button dateButton;
    /**
     * Empty or null blocks the query in onQueryClicked; set by the date picker or by the family
     * screen.
     */
    private String birthday;

    private String hospitalCode,hospitalName;

    /**
     * Query types double as indexes into recordCounts, and the second one is also the handler's
     * "both queries done" message code.
     */
    private final int queryFirstType = 0;
    private final int querySecondType= 1;

    private final int errorWhat = 101;
    private final int familyRequestCode = 123;
    private final int noDataWhat = 55;
    
    /**
     * Raw results of query type 0 and type 1; combinedData holds copies of both, sized from
     * recordCounts, and combinedIndex is its next free slot.
     */
    private CReadAvailableData[] queryData;
    private CReadAvailableData[] refillData;
    private CReadAvailableData[] combinedData;
    private int combinedIndex=0;
    
    /**
     * familySelected makes onQueryClicked use the ID from the family screen; hasError holds the
     * isAbsentPatient result.
     */
    private boolean familySelected = false, hasError = false;
    /**
     * Slot 0 and slot 1 hold the record counts of query types 0 and 1, and stay 0 when a query
     * returns null or nothing.
     */
    private ArrayList<Integer> recordCounts;

    /**
     * Copies each record into combinedData at combinedIndex; isFirst allocates the array at the
     * summed counts and rewinds the index, so the first batch of each query must pass true. For
     * example, counts 3 and 2 give length 5: type 0 fills slots 0 to 2, type 1 fills 3 and 4.
     */
    private void appendRecords(CReadAvailableData[] records, boolean isFirst) {
        if (isFirst){
            combinedData = new CReadAvailableData[recordCounts.get(0)+recordCounts.get(1)];
            combinedIndex = 0;
        }
        if (records != null && records.length>0){
            for(int CNT=0; CNT<records.length;CNT++) {
                CReadAvailableData combinedData2 =new CReadAvailableData();
                combinedData2.PickUpDate=records[CNT].PickUpDate;
                combinedData2.PickUpPXCode=records[CNT].PickUpPXCode;
                combinedData2.PickUpTimes=records[CNT].PickUpTimes;
                combinedData2.PickUpNoonNo=records[CNT].PickUpNoonNo;
                combinedData2.PatientName=records[CNT].PatientName;
                combinedData2.PickUpDEPT=records[CNT].PickUpDEPT;
                combinedData2.RegisterDate=records[CNT].RegisterDate;
                combinedData2.Tag=records[CNT].Tag;
                // Records tagged "1" keep MedNo and CanCancelBooking; all others get an empty
                // MedNo and carry CanBooking instead.
                if(records[CNT].Tag.equals("1")){
                    combinedData2.MedNo=records[CNT].MedNo;
                    combinedData2.CanCancelBooking=records[CNT].CanCancelBooking;
                }else {
                    combinedData2.MedNo="";
                    combinedData2.CanBooking=records[CNT].CanBooking;
                }
                combinedData[combinedIndex++] = combinedData2;
            }
        }
        Log.v("tag ", "combined");
    }

    //=====================Listener=====================
    @Override
    public void onClick(View v) {
        // Every case here is a button registered in initViews.
        switch (v.getId()) {
            case R.id.btn_query:
                onQueryClicked();
                break;
            case R.id.btn_DateSelector:
                showDatePicker();
                break;
            case R.id.btn_selectFamily:
                openFamilySelect();
                break;
            case R.id.btn_main:
                openHospitalMain();
                break;
            case R.id.btn_back:
                finish();
                break;

        }
    }

    /**
     * Checks the ID number before the birthday, so only the first missing value is reported; the
     * query runs only when both are non-empty.
     */
    private void onQueryClicked() {
        final String hint;
        // After a family member is chosen the input box is cleared and disabled, so the ID set in
        // onActivityResult is used instead.
        if(!familySelected){
            // 取得身分證字號
            idNumber = idNumberInput.getText().toString().trim();
        }
        if(idNumber==null || idNumber.equals("")) {
            hint = getString(R.string.RefillingQuery_IDNumberHint);
        }else if (birthday==null || birthday.equals("")){
            hint = getString(R.string.RefillingQuery_BirthdayHint);
        }else{
            hint = null; //pass validation
        }
        if(hint==null) {
            startQueryThread();
        }else{
            dialogHelper.showAlert("",hint,getString(R.string.sure),null);
        }
    }

    /**
     * Appends type 0 records before type 1 records, for nonzero counts only. When type 0 had no
     * records, the type 1 batch must allocate the array itself, hence firstCombination. A total of
     * 0 shows the Err08 message instead of opening the list.
     */
    private void sortAndShowResults() {
        int recordsTotalFinal=0;
        for(int CNT=0;CNT<recordCounts.size();CNT++) {
            if (recordCounts.get(CNT) > 0) {
                recordsTotalFinal += recordCounts.get(CNT);
                if(CNT==0){
                    appendRecords(queryData,true);
                } else {
                    if(CNT==1) {
                        boolean firstCombination = (queryData!=null && queryData.length!=0) ?false:true;
                        appendRecords(refillData,firstCombination);
                    }
                }
            }
        }// recordCounts loop
        if (recordsTotalFinal == 0) {
            dialogHelper.showAlert("",DateUtils.getErrorMessage(context,"Err08", ""),getString(R.string.sure),null);
        }else {
            //Sort by Tag
            Arrays.sort(combinedData, new TagComparator());
            openRefillingList();
        }
    }

    /**
     * Raw Comparator: both objects are cast to CReadAvailableData, so anything else throws
     * ClassCastException.
     */
    class TagComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareTags((CReadAvailableData) object1, (CReadAvailableData) object2);
        }

        public int compareTags(CReadAvailableData o1, CReadAvailableData o2) {
            String o1Tag = o1.Tag;
            return o2.Tag.compareTo(o1Tag);//descending for Tag;
        }
    }

    //点击获取生日的日期控件
    private void showDatePicker() {
        // The current birthday is passed as the starting value; a null or empty pick leaves both
        // the field and the button unchanged.
        DateUtils.DialogHelper.showDatePicker(this, birthday, new DatePickCallback() {
            @Override
            public void onDatePicked(int year, int month, String formattedDate) {
                if (formattedDate == null) return;
                if (!formattedDate.equals("")) {
                    // The field gets the picked date converted from the shown yyyy/MM/dd form to
                    // yyyyMMdd, while the button keeps the slash form.
                    birthday = DateUtils.formatDateWithPattern(context, formattedDate, "yyyy/MM/dd", "yyyyMMdd", 99);
                    dateButton.setText(formattedDate);
                }
            }
        });
    }

    //查询领药资料
    private void fetchRefillData(int queryType) {
        // Runs on the worker thread. Type 0 stores its result and count, then calls itself for
        // type 1 on the same thread. Type 1 stores its result and hands off to the handler, which
        // records its count on the main thread.
        refillingApi = new NetRegClient();
        switch (queryType){
            case queryFirstType:
                queryData = refillingApi.readAvailableData(hospitalCode, idNumber, idType, queryType);
                if (queryData != null && queryData.length > 0) recordCounts.set(queryType, queryData.length);
                fetchRefillData(querySecondType);
                break;
            case querySecondType:
                refillData = refillingApi.readAvailableData(hospitalCode, idNumber, idType, queryType);
                handler.sendEmptyMessage(queryType);
                break;
            default:
                break;
        }
    }

    // 进入医院首页 (带入所选择的医院)
    private void openHospitalMain() {
        // Only the hospital code is passed, under the key hospitalID.
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalCode);
        Intent intent = new Intent(this, M01_I03_HospitalMain.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //读取网页
    private void loadWebView() {

        // Dismissed in onPageFinished, so the dialog stays up until the page finishes loading.
        progressDialog = ProgressDialog.show(M17_I01_Refilling_Query.this, "", getString(R.string.loading), true);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page is chosen by hospital code and carries an auth key from Md5Util.
        String webRefilling = NetRegClient.serviceUrl("https://iap.hospital.example/WEB/BookingShellService/ShowMessage.aspx?hospital="+hospitalCode+"&authKey="+Md5Util.getAuthKey());
        webView.loadUrl(webRefilling);
        // authKey 不写入日志
        Log.d("DemoURL", webRefilling.substring(0, webRefilling.indexOf("&authKey=")));

        webView.setWebViewClient(new WebViewClient() {
            //页面读取完成后执行下列动作
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });

    }

    //進入選擇家庭成員的畫面
    private void openFamilySelect() {
        Bundle bundle = new Bundle();
        // The chosen member comes back in onActivityResult, matched by familyRequestCode.
        bundle.putString("fun", "reg");
        Intent intent = new Intent(this, M12_I02_My_Family_List.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, familyRequestCode);
    }

    //进入慢箋名單页面
    private void openRefillingList() {
        // Hands the sorted combinedData to the list screen, with the hospital and the identity
        // used for the query.
        Bundle bundle = new Bundle();
        bundle.putSerializable("myData", combinedData);
        bundle.putString("hospital", hospitalCode);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("idNumber", idNumber);
        bundle.putString("userIDType", idType);
        Intent intent = new Intent(context, M17_I02_Refilling_List.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void readIntentExtras(){
        // Requires extras named hospital and hospitalName; hospitalCode must be set before
        // loadWebView builds its URL.
        Bundle bundle = getIntent().getExtras();
        hospitalCode = bundle.getString("hospital");
        hospitalName = bundle.getString("hospitalName");
    }

    private void initViews(){
        idNumberInput = (EditText)findViewById(R.id.edt_id_num);
        //让输入框里的字大写
        InputFilter allCaps = new InputFilter.AllCaps();
        // Limits the ID input to 10 characters and upper-cases it as typed.
        InputFilter maxSize10 = new InputFilter.LengthFilter(10);
        idNumberInput.setFilters(new InputFilter[] { maxSize10, allCaps });
        //日期選擇器
        dateButton = (Button) findViewById(R.id.btn_DateSelector);
        dateButton.setOnClickListener(this);

        findViewById(R.id.btn_main).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_query).setOnClickListener(this);
        findViewById(R.id.btn_selectFamily).setOnClickListener(this);

        idTypeSpinner = (Spinner) findViewById(R.id.IDType);
        // 设置醫事識別碼類別下拉式選單
        DateUtils.setupIdTypeSpinner(idTypeSpinner,context);
        final String[] idTypes = getResources().getStringArray(R.array.idTypes_id);
        // The default ID type before any spinner event is the second entry of idTypes_id. The
        // listener maps spinner position to the same array, so the array must line up with the
        // spinner's items.
        idType = idTypes[1];
        //对idTypes注册监听
        idTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idType = idTypes[idTypeSpinner.getSelectedItemPosition()];
                if(idType!=null) Log.i("idType =", idType);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void startQueryThread(){
        // Network calls run on a plain thread; results reach the UI only through handler messages.
        progressDialog = ProgressDialog.show(M17_I01_Refilling_Query.this, "", getString(R.string.loading), true);
        refillingApi = new NetRegClient();
        new Thread() {
            @Override
            public void run() {
                // A true result skips both record queries and posts noDataWhat, which shows the
                // API's error code and message.
                hasError = refillingApi.isAbsentPatient(hospitalCode, idType, idNumber);
                if(!hasError) {
                    fetchRefillData(queryFirstType);
                }else{
                    handler.sendEmptyMessage(noDataWhat);
                }
            }
        }.start();
    }

    //處理查詢後的動作
    final Handler handler = new Handler() {
        // Created on the main thread along with the activity, so handleMessage runs there; the
        // progress dialog is dismissed for every message code.
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();//跑圈圈動畫結束
            switch (msg.what) {
                case errorWhat:
                case noDataWhat:
                    // noDataWhat always shows the alert; errorWhat re-runs initViews only when the
                    // API's error code is empty.
                    if (msg.what!=noDataWhat && refillingApi.errorCode.equals(""))
						initViews();// no error
					else {
						dialogHelper.showAlert("",DateUtils.getErrorMessage(context,refillingApi.errorCode, refillingApi.errorMessage),getString(R.string.sure),null);
					}
                    break;
                case querySecondType:
                    if (refillData != null) {
                        // The type 1 count must be stored before sortAndShowResults reads
                        // recordCounts.
                        if (refillData.length > 0) recordCounts.set(querySecondType, refillData.length);
                    }
                    sortAndShowResults();
                    break;
                default :
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the family list counts; cancelling leaves manual entry
        // active.
        if (resultCode == RESULT_OK && requestCode == familyRequestCode) {
            familySelected = true;
            final String idNumber,birthday;
            Bundle bundle = data.getExtras();
            idNumber = bundle.getString("IDNumber").trim();
            birthday = bundle.getString("Birthday").trim();
            idType = bundle.getString("Family_idType").trim();
            String auto = getResources().getString(R.string.auto_input);
            if(idNumber!=null) {
                this.idNumber = idNumber;
                DateUtils.resolveIdType(context,idTypeSpinner,idType,idNumber); //set spinner
                Log.i("family idType ",idType);
                //Hint sign
                StringBuilder result;
                // Masks the last four characters in the hint: for example "A123456789" shows as
                // "A12345○○○○". IDs of four or fewer characters show only their first character.
                if (idNumber.length() > 4 ) {
                    result = new StringBuilder(auto + " (" + idNumber.subSequence(0, idNumber.length()-4) + "○○○○)");
                } else {
                    result = new StringBuilder(auto + " (" + idNumber.subSequence(0, 1) + "○○○○)");
                }
                idNumberInput.setHint(result);
            }
            if(birthday!=null) {
                this.birthday = birthday;
                // Shows only the first four characters: for example, a birthday of 19800102
                // appears as 1980/○○/○○.
                String idTypeHint = birthday.substring(0, 4);
                dateButton.setHint(auto + " (" + idTypeHint + "/○○/○○)");
            }
            // Disables and clears both inputs so the masked hints show and the family member's
            // values cannot be edited.
            idNumberInput.setClickable(false);
            idNumberInput.setEnabled(false);
            idNumberInput.setText("");
            dateButton.setClickable(false);
            dateButton.setEnabled(false);
            dateButton.setText("");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before loadWebView, which puts hospitalCode in the page URL.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m17_i01_refilling_query);
        // 初始化Dialog
        dialogHelper = new DialogHelper(context);
        //初始化Fields
        readIntentExtras();
        initViews();
        //網頁
        loadWebView();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Rebuilt with two zero slots each time the screen returns to the foreground, so counts
        // from an earlier query do not carry over. fetchRefillData and the handler call set on
        // indexes 0 and 1, which needs both slots to exist.
        recordCounts = new ArrayList<Integer>(){
            {
                add(0);
                add(0);
            }
        };
    }
}
