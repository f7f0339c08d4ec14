/*
 * Fetches a person's blood-draw booking records from a web service and lists them. onCreate reads
 * the idNo extra and calls loadBloodRecords, which shows a progress dialog and runs the web call
 * on a background thread. That thread stores the raw JSON in a one-slot array and signals a
 * Handler created on the main thread. The Handler calls parseRecords there, which dismisses the
 * dialog, fills parallel lists from the JSON and binds them to a BloodBookingCancelAdapter.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.zalbeto.app.android.dataclass.WebService;

public class DrawBloodQueryResultActivity extends AppCompatActivity {
    Button mainButton;
    Button backButton;
    ListView resultListView;
    /**
     * Set from the incoming intent in onCreate and read by both the background call and
     * parseRecords, so every row carries the same ID.
     */
    String idNo = "";
    /**
     * Created in loadBloodRecords and dismissed in parseRecords, so parseRecords only runs after a
     * load has started.
     */
    ProgressDialog progressDialog;

    /**
     * 以idNo查詢目前狀態
     */
    private void loadBloodRecords() {
        //加入讀取進度條
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        final WebService webService = new WebService();
        /**
         * 設定參數
         */
        String[] resultArray = {""};
        ArrayList areaNameList   = new ArrayList();
        ArrayList dateList  = new ArrayList();
        ArrayList dateTWList  = new ArrayList();
        ArrayList startList = new ArrayList();
        ArrayList endList = new ArrayList();
        ArrayList sidList = new ArrayList();
        ArrayList timeList  = new ArrayList();
        ArrayList idNoList  = new ArrayList();
        /**
         * 設定更新資料的Handler
         */
        Handler handler = new Handler(msg -> parseRecords(resultArray, areaNameList, dateTWList, dateList, startList, endList, sidList, timeList, idNoList, msg));

        Thread thread = new Thread() {
            public void run() {
                /**
                 * Call web service
                 */
                String jsonString = webService.getBloodRecordJsonWithPost("KMHK", idNo, Md5Util.getAuthKey());
                resultArray[0] = jsonString;
                Log.d("demo", resultArray[0]);
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * 解析回傳json資料
     */
    private boolean parseRecords(String[] resultArray,
                                 ArrayList areaNameList,
                                 ArrayList dateTWList,
                                 ArrayList dateList,
                                 ArrayList startList,
                                 ArrayList endList,
                                 ArrayList sidList,
                                 ArrayList dateTimeList,
                                 ArrayList idNoList,
                                 Message msg) {
        // The dialog is closed before parsing, so it goes away on success and on JSON failure
        // alike.
        progressDialog.dismiss();
        try{
            JSONObject jsonObject = new JSONObject(resultArray[0]);
            // Expects an object whose GetBloodRecordJsonWithPostResult member holds a ReturnT
            // array of records with Date, AreaName, StartTime, EndTime and SectionId strings; any
            // missing key jumps to the catch block.
            JSONArray jsonArray = jsonObject.getJSONObject("GetBloodRecordJsonWithPostResult").getJSONArray("ReturnT");
            for (int i = 0; i < jsonArray.length(); i++) {
                String dateRawData = jsonArray.getJSONObject(i).getString("Date");
                String areaName = jsonArray.getJSONObject(i).getString("AreaName");
                String startTime = jsonArray.getJSONObject(i).getString("StartTime");
                String endTime = jsonArray.getJSONObject(i).getString("EndTime");
                String sectionID = jsonArray.getJSONObject(i).getString("SectionId");
                DateFormat srcDf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
                DateFormat destDf = new SimpleDateFormat("yyyy/MM/dd (EEEE)", Locale.TAIWAN);
                Calendar calendar = Calendar.getInstance();
                try {
                    // A Date of 1990/05/15 becomes that text followed by the weekday name for the
                    // Taiwan locale in parentheses; if it fails to parse, the calendar keeps the
                    // current date and that date is shown.
                    Date date = srcDf.parse(dateRawData);
                    calendar.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String dateTW = destDf.format(calendar.getTime());
                areaNameList.add(areaName);
                dateTWList.add(dateTW);
                // The adapter gets the compact form, so 1990/05/15 becomes 19900515.
                dateList.add(dateRawData.replace("/",""));
                startList.add(startTime);
                endList.add(endTime);
                sidList.add(sectionID);
                // The lists stay aligned by index because each record adds exactly one entry to
                // each of them.
                dateTimeList.add(startTime + "~" + endTime);
                idNoList.add(idNo);
            }
            /**
             * 建立adapter
             */
            BloodBookingCancelAdapter itemList = new BloodBookingCancelAdapter(this,dateTimeList,dateTWList,
                    idNoList,dateList,sidList);
            resultListView.setAdapter(itemList);
            /**
             * 設定itemClick事件
             */
            resultListView.setOnItemClickListener(new ItemClickListener(this));
        }catch (JSONException e) {
            Log.e("error", "GetBloodTimeList: " + e.toString());
            Toast.makeText(this, "查詢失敗，請稍後再試", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private void onButtonClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.btnBack:
                super.onBackPressed();
                break;
            case R.id.btnMain:
                Bundle arguments = new Bundle();
                arguments.putString("hospitalID", "KMHK");
                intent = new Intent(this, M01_I03_HospitalMain.class);
                intent.putExtras(arguments);
                startActivity(intent);
                break;
        }
    }

    View.OnClickListener clickListener = v -> onButtonClick(v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_blood_query_result);
        Intent intent = getIntent();
        idNo = intent.getStringExtra("idNo");
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(clickListener);
        mainButton = (Button) findViewById(R.id.btnMain);
        mainButton.setOnClickListener(clickListener);
        resultListView = (ListView) findViewById(R.id.listView);
        /**
         * 執行查詢動作
         */
        loadBloodRecords();   // call web service
    }
}
