/*
 * Shows the bookable blood-draw slots for one hospital code, fetched from a web service and
 * filtered by a date spinner. loadBloodTimes opens a progress dialog, creates fresh lists and a
 * one-element reply holder, and runs the network call on a worker thread. The worker stores the
 * reply and signals a Handler bound to the main thread. handleBloodTimes then reads the dates,
 * fills the spinner with distinct dates and attaches a DateSelectListener that shares the same
 * reply and lists to build the slot list. The update button repeats the whole load.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.zalbeto.app.android.dataclass.WebService;

/**
 * Shows the bookable blood-draw time slots, grouped by date.
 */
public class DrawBloodTimeListActivity extends AppCompatActivity {
    /**
     * Created in loadBloodTimes and closed in handleBloodTimes, so the dialog stays up until the
     * worker's message arrives.
     */
    ProgressDialog progressDialog;
    Button backButton;
    Button updateButton;
    Button mainButton;
    TextView timeText;
    /**
     * Package-private so DateSelectListener can set its adapter.
     */
    ListView listView;
    Spinner dateSpinner;
    View.OnClickListener clickListener;

    /**
     * Made once per instance and shared by all three buttons, which onViewClicked tells apart by
     * view id.
     */
    public DrawBloodTimeListActivity() {
        clickListener = view -> onViewClicked(view);
    }

    private String formatCurrentTime() {
        final Calendar calendar = Calendar.getInstance();
        final Date date = calendar.getTime();
        // Pinned to Asia/Taipei, so the label shows that zone's clock whatever the device zone, in
        // 24-hour form: half past two in the afternoon prints as 14:30:00 after the date.
        final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));

        return sdFormat.format(date);
    }

    /**
     * Runs on the thread that created the Handler, which is the main thread, after the worker has
     * stored the reply in response[0]. If the JSON cannot be parsed, the failure is shown and the
     * spinner gets whatever dates were read before it, possibly none.
     */
    private boolean handleBloodTimes(String[] response, ArrayList dateList, ArrayList uniDateList, ArrayList startTimeList, ArrayList areaList, ArrayList endTimeList, ArrayList idArrayList, ArrayList leftQuotaList, Message msg) {
        // Dismissed before parsing so the dialog also closes when the reply cannot be read.
        progressDialog.dismiss();
        timeText.setText("查詢時間 : " + formatCurrentTime());
        try {
            JSONObject root = new JSONObject(response[0]);
            JSONArray child = root.getJSONObject("GetBloodCanBookingJsonWithPostResult").getJSONArray("ReturnT");
            for (int index = 0; index < child.length(); index++) {
                dateList.add(child.getJSONObject(index).getString("Date"));
            }
        } catch (JSONException err) {
            Log.e("error", "GetBloodTimeList: " + err.toString());
            Toast.makeText(this, "查詢失敗，請稍後再試", Toast.LENGTH_LONG).show();
        }
        // Removes only consecutive repeats, so it relies on the reply listing entries grouped by
        // date: A, A, B, A yields A, B, A.
        String pre_date = "";
        for (Object o : dateList) {
            String obj = (String) o;
            if (!pre_date.equals(obj)) {
                uniDateList.add(obj);
                pre_date = obj;
            }
        }
        final ArrayAdapter dateAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, uniDateList);
        dateSpinner.setAdapter(dateAdapter);
        // The listener gets the same reply holder and lists, so it re-parses the reply on each
        // selection instead of receiving parsed rows.
        dateSpinner.setOnItemSelectedListener(new DateSelectListener(this, startTimeList, areaList, dateList, endTimeList, idArrayList, leftQuotaList, uniDateList, response));
        // Returning true tells the Handler the message is handled.
        return true;
    }

    private void onViewClicked(View view) {
        switch (view.getId()) {
            // btnMain opens the hospital main screen with hospital ID KMHK; btnUpdate reloads
            // everything from scratch.
            case R.id.btnBack:
                super.onBackPressed();
                break;
            case R.id.btnMain:
                Bundle bundle = new Bundle();
                bundle.putString("hospitalID", "KMHK");
                Intent intent = new Intent(DrawBloodTimeListActivity.this, M01_I03_HospitalMain.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.btnUpdate:
                loadBloodTimes();
                break;
            default:
        }
    }

    private void loadBloodTimes() {
        progressDialog = ProgressDialog.show(this, "", this.getString(R.string.loading), true);
        final WebService webservice = new WebService();
        // A one-element array so the worker thread can write the reply and the handler can read
        // it. Each load gets new lists, so a refresh never appends to the previous load's rows.
        final String[] response = {""};
        final ArrayList<String> uniDateList = new ArrayList<>(); //unique date
        final ArrayList<String> AreaList = new ArrayList<>(); //area
        final ArrayList<String> StartTimeList = new ArrayList<>(); //start time
        final ArrayList<String> dateList = new ArrayList<>(); //source date
        final ArrayList<String> EndTimeList = new ArrayList<>(); //end time
        final ArrayList<String> IdArrayList = new ArrayList<>(); //Id
        final ArrayList<String> RemainCountList = new ArrayList<>(); //left count
        //UI related work will be done by main thread
        final Handler handler = new Handler(msg -> handleBloodTimes(response, dateList, uniDateList, StartTimeList, AreaList, EndTimeList, IdArrayList, RemainCountList, msg));
        // The handler above is created on this main thread, so its callback runs there and may
        // touch views; the message's what value is never read. The network call runs off the main
        // thread, and the reply is stored before the message is sent, so the handler sees it.
        Thread t1 = new Thread() {
            public void run() {
                String hospitalCode = "KMHK";
                final String auth = Md5Util.getAuthKey();
                response[0] = webservice.getBloodCanBook(hospitalCode, auth);
                Log.d("demo", "getBloodCanBook: " + response[0]);
                handler.sendEmptyMessage(0);
            }
        };
        t1.start();
    }

    /**
     * The OnCreate method inflates the layout.
     *
     * @param savedInstanceState Recent instance from system.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*get layout resource*/
        setContentView(R.layout.activity_draw_blood_time_list);
        // Views are looked up after setContentView; the handler scheduled by loadBloodTimes later
        // uses timeText, dateSpinner and listView.
        updateButton = (Button) findViewById(R.id.btnUpdate);
        updateButton.setOnClickListener(clickListener);
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(clickListener);
        mainButton = (Button) findViewById(R.id.btnMain);
        mainButton.setOnClickListener(clickListener);
        timeText = (TextView) findViewById(R.id.txvTime);
        dateSpinner = (Spinner) findViewById(R.id.spnDate);
        listView = (ListView) findViewById(R.id.listView);
        loadBloodTimes();
    }
}
