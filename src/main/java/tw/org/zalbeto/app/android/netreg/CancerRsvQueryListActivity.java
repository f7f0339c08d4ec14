/*
 * Shows a patient's cancer reservation records in a list, taken either from the device store
 * (CancerRsvStore) or from a web service. onResume picks the path from the isLocal extra. The
 * local path fills a ReservationEditAdapter from storage.getRecords(). The remote path runs the
 * service call on a worker thread and parses the JSON rows into parallel lists. It saves rows not
 * already stored, then hands control to a main-thread Handler that builds a ReservationAdapter and
 * opens CancerRsvQueryListDetailActivity for a tapped row. btnEdit re-runs the local listing, and
 * the parity of toggleCount switches the adapter between view and edit modes.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.zalbeto.app.android.dataclass.WebService;

public class CancerRsvQueryListActivity extends AppCompatActivity {
    Button btnMain;
    Button btnBack;
    Button btnEdit;
    TextView txvTitle;
    TextView txvRecord;
    TextView txvPatientName;
    ListView listView;
    /**
     * Counts every showLocalList call, including the ones from onResume. Example: at 0 the adapter
     * is in view mode and the button reads "編輯". After that call it is 1, so the next call gives
     * edit mode with "儲存", and the one after returns to view mode.
     */
    int toggleCount = 0;

    /**
     * These four and isLocal are read from the launching Intent in onCreate; a missing string
     * extra becomes "" and a missing isLocal becomes false.
     */
    String hospitalId;
    String hospitalName;
    String idNumber;
    String birthday;
    boolean isLocal;

    CancerRsvStore storage;
    ProgressDialog progressDialog;

    /**
     * The seven lists are parallel, so index i in each one describes the same stored record.
     */
    private void showLocalList() {
        ArrayList<String>
                idNumberList = new ArrayList<>(),
                chartNoList = new ArrayList<>(),
                classifyList = new ArrayList<>(),
                descList = new ArrayList<>(),
                dateList = new ArrayList<>(),
                hopsListList = new ArrayList<>(),
                alertTimeList = new ArrayList<>();

        // The number of preference entries is both the guard for reading records and the count
        // shown in txvRecord. With no entries the lists stay empty and the text reports 0.
        Map<String, ?> preNames = storage.getPrefs().getAll();


        if (preNames.size() > 0) {
            List<CancerRsvStore> records = storage.getRecords();
            for (CancerRsvStore record : records) {
                idNumberList.add(record.getIdNo());
                chartNoList.add(record.getChartNo());
                classifyList.add(record.getClassify());
                descList.add(record.getDesc());
                dateList.add(record.getSchedulingDate());
                hopsListList.add(record.getHospitalName());
                alertTimeList.add(record.getAlertTime());
            }
        }

        // The adapter also receives txvRecord, so it can reach the count label directly.
        final ReservationEditAdapter reservationEditAdapter = new ReservationEditAdapter(CancerRsvQueryListActivity.this, toggleCount % 2 != 0, txvRecord, idNumberList, chartNoList, dateList, hopsListList, classifyList, descList, alertTimeList);

        listView.setAdapter(reservationEditAdapter);
        txvRecord.setText(" 您共有" + preNames.size() + "筆癌症約床 : ");
        btnEdit.setText(toggleCount % 2 == 0 ? "編輯" : "儲存");
        toggleCount++;
    }

    private void loadRemoteList() {
        // The field is overwritten below; dismissing first keeps an earlier dialog from staying on
        // screen with no reference left to close it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

        final WebService service = new WebService();

        // These lists are filled only by the worker thread and read by the handler only after the
        // worker's final sendEmptyMessage, so all writes come before any read.
        final ArrayList<String>
                idNumberList = new ArrayList<>(),
                chartNoList = new ArrayList<>(),
                classifyList = new ArrayList<>(),
                descList = new ArrayList<>(),
                patientNameList = new ArrayList<>(),
                dateList = new ArrayList<>(),
                hopsListList = new ArrayList<>(),
                birthdayList = new ArrayList<>(),
                idList= new ArrayList<>();

        // The Handler is built here on the main thread (loadRemoteList runs from onResume), so its
        // callback runs where views may be touched.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                progressDialog.dismiss();
                // 1 means JSON parsing threw; the list is still built from whatever rows were
                // parsed before the failure.
                if (msg.what == 1) {
                    Toast.makeText(CancerRsvQueryListActivity.this, "查詢失敗，請稍後再試", Toast.LENGTH_LONG).show();
                }

                // The first row's patient name is used as the page header, since all rows come
                // from one patient query.
                if (!patientNameList.isEmpty()) {
                    txvPatientName.setText(patientNameList.get(0));
                }
                txvRecord.setText( " 您共有" + idNumberList.size() + "筆癌症約床 : ");
                final ReservationAdapter reservationAdapter = new ReservationAdapter(
                        CancerRsvQueryListActivity.this ,"cancerRsv",
                        idNumberList,  chartNoList,
                        hopsListList,  classifyList,
                        dateList,      descList);
                listView.setAdapter(reservationAdapter);
                // The position indexes the parallel lists. The hospital name comes from
                // hopsListList, which holds this activity's hospitalName for every row.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle bundle = new Bundle();
                        bundle.putString("IDNumber", idNumber);
                        bundle.putString("Birthday", birthday);
                        bundle.putString("hospitalID", hospitalId);
                        bundle.putString("hospitalName",hopsListList.get(position));
                        bundle.putString("classify", classifyList.get(position));
                        bundle.putString("chartNo", chartNoList.get(position));
                        bundle.putString("schedulingDate", dateList.get(position));
                        bundle.putString("desc", descList.get(position));

                        // 換頁
                        Intent intent = new Intent();
                        intent.setClass(CancerRsvQueryListActivity.this, CancerRsvQueryListDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                return true;
            }
        });

        new Thread() {
            @Override
            public void run() {
                // The network call runs off the main thread. A JSON failure sends message 1, so
                // the rows parsed before it are shown with a failure message.
                int result = 0;
                String str = service.getCancerQueryList(hospitalId,idNumber,birthday,Md5Util.getAuthKey());

                // Starts empty so the check after the try block is false when parsing fails before
                // the array is assigned.
                JSONArray ary = new JSONArray();

                try {
                    // Expected shape: an object with GetPatientBedJsonWithPostResult holding a
                    // ReturnT array of rows with Chartno, Classify, Memo, PatientName and
                    // SchedulingDate. A missing key throws JSONException.
                    ary = new JSONObject(str).getJSONObject("GetPatientBedJsonWithPostResult").getJSONArray("ReturnT");

                    for (int i = 0; i < ary.length(); i++) {
                        String chartNo = ary.getJSONObject(i).getString("Chartno");
                        String classify = ary.getJSONObject(i).getString("Classify");
                        String memo = ary.getJSONObject(i).getString("Memo");
                        String patientName = ary.getJSONObject(i).getString("PatientName");
                        String schedulingDate = ary.getJSONObject(i).getString("SchedulingDate");

                        // The request values are repeated for each row so all nine lists keep the
                        // same length and can be saved by one shared index.
                        idNumberList.add(idNumber);         // 身分證號
                        idList.add(hospitalId);
                        hopsListList.add(hospitalName);
                        birthdayList.add(birthday);

                        chartNoList.add(chartNo);
                        classifyList.add(classify);
                        descList.add(memo);
                        patientNameList.add(patientName);
                        dateList.add(schedulingDate);

                        // For each parsed row, this loads every stored key and logs its value;
                        // nothing from it reaches the lists.
                        Map<String, ?> keys = storage.getPrefs().getAll();

                        for(Map.Entry<String, ?> entry : keys.entrySet()) {

                            storage.load(entry.getKey());
                            Log.d("demo", entry.getValue().toString());
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = 1;
                }

                // The loops below are bounded by idNumberList.size(), so after a partial parse
                // only the rows actually parsed are saved.
                if(ary.length()>0) {
                    List<CancerRsvStore> records = storage.getRecords();
                    if (records.size() > 0) {
                        // 以身分證號+病歷號+約床日期當作key重複判斷
                        for (int indexCheckKey = 0; indexCheckKey < idNumberList.size(); indexCheckKey++) {
                            // The record key is ID number + chart number + scheduling date
                            // concatenated. The same concatenation is the storage key used by the
                            // detail screen.
                            String key = idNumberList.get(indexCheckKey) + chartNoList.get(indexCheckKey) + dateList.get(indexCheckKey);
                            // A row is saved only when the scan reaches the last stored record
                            // with no match. Example: with 3 records and no match, it saves at
                            // indexRecord 2; a match at any index breaks out first, so it is not
                            // saved again.
                            for (int indexRecord = 0; indexRecord < records.size(); indexRecord++) {
                                String demoKey = records.get(indexRecord).getIdNo() + records.get(indexRecord).getChartNo() + records.get(indexRecord).getSchedulingDate();
                                if (!demoKey.equals(key)) {
                                    if (indexRecord == (records.size() - 1)) { // 到最後一個key都不一樣就存起來
                                        // New rows get a default alert time of 07:30 on their
                                        // scheduling day and isNotify "0", so the reminder starts
                                        // off.
                                        storage.saveRecord(idNumberList.get(indexCheckKey), patientNameList.get(indexCheckKey), birthdayList.get(indexCheckKey), idList.get(indexCheckKey), hopsListList.get(indexCheckKey), classifyList.get(indexCheckKey), dateList.get(indexCheckKey), descList.get(indexCheckKey), chartNoList.get(indexCheckKey), toDefaultDateTime(dateList.get(indexCheckKey)), "0");
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    } else {
                        // With nothing stored yet, every parsed row is saved without a duplicate
                        // check.
                        for (int indexStore = 0; indexStore < idNumberList.size(); indexStore++) {
                            storage.saveRecord(idNumberList.get(indexStore), patientNameList.get(indexStore), birthdayList.get(indexStore), idList.get(indexStore), hopsListList.get(indexStore), classifyList.get(indexStore), dateList.get(indexStore), descList.get(indexStore), chartNoList.get(indexStore), toDefaultDateTime(dateList.get(indexStore)), "0");
                        }
                    }
                }

                // Sent only after saving, so the handler sees complete lists; 0 means parsing
                // succeeded.
                handler.sendEmptyMessage(result);
            }
        }.start();
    }

    /**
     * Parses a "yyyy/MM/dd" date, sets 07:30:00, and formats it as "yyyy-MM-dd HH:mm:ss", the
     * pattern the detail screen parses back. If parsing fails, the calendar keeps the current
     * date, so the result is today at 07:30:00.
     */
    private String toDefaultDateTime(String nowDate) {
        Calendar calendar = Calendar.getInstance();
        DateFormat fromFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        try {
            calendar.setTime(fromFormat.parse(nowDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        return sdf.format(calendar.getTime());
    }

    private void openHospitalMain() {
        // Only the hospital ID is passed to the hospital main screen.
        Bundle b = new Bundle();
        b.putString("hospitalID", hospitalId);
        // Intent is used to switch from one activity to another.
        Intent drawBloodMain = new Intent(this, M01_I03_HospitalMain.class);
        // add info for next Activity
        drawBloodMain.putExtras(b);
        // opens next Activity
        startActivity(drawBloodMain);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancer_rsv_query_list);

        // getExtras() is dereferenced directly, so this activity must be started with extras.
        Bundle bundle = getIntent().getExtras();
        hospitalId      = bundle.getString("hospitalID", "");
        hospitalName    = bundle.getString("hospitalName", "");
        idNumber        = bundle.getString("IDNumber", "");
        birthday        = bundle.getString("Birthday", "");
        isLocal         = bundle.getBoolean("isLocal", false);

        storage = new CancerRsvStore(this);

        btnMain = findViewById(R.id.btnMain);
        btnBack = findViewById(R.id.btnBack);
        btnEdit = findViewById(R.id.btnEdit);

        txvTitle = findViewById(R.id.txvTitle);
        txvRecord = findViewById(R.id.txvRecord);
        txvPatientName = findViewById(R.id.txvPatientName);

        listView = findViewById(R.id.listView);

        btnMain.setOnClickListener(buttonClickListener);
        btnBack.setOnClickListener(buttonClickListener);
        btnEdit.setOnClickListener(buttonClickListener);
    }

    /**
     * Runs each time the screen returns, so the list is rebuilt after the detail screen. In remote
     * mode that means a new service call and dialog on every return. Because showLocalList also
     * advances toggleCount, each return flips the local edit mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isLocal) {
            showLocalList();
            // Local mode sets no item click listener; the transparent selector hides tap
            // highlighting.
            listView.setSelector(android.R.color.transparent);
            btnEdit.setVisibility(View.VISIBLE);
        } else {
            loadRemoteList();
        }

    }

    @Override
    protected void onDestroy() {
        // A fetch still running finds its dialog already gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnMain:
                    openHospitalMain();
                    break;
                case R.id.btnBack:
                    onBackPressed();
                    break;
                case R.id.btnEdit:
                    // Each tap re-creates the adapter in the other mode, driven by toggleCount.
                    showLocalList();
                    break;
            }
        }
    };

}
