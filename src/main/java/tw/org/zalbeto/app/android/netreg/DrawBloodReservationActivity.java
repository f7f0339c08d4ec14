/*
 * Books a blood-draw slot for an ID number and shows the outcome. onCreate receives the slot's
 * section id, start and end times and date as intent extras, shows the date with its weekday and
 * the time range, and wires one click listener for the buttons and the birthday field. The
 * reservation button runs submitReservation, which calls the booking web service on a background
 * thread and passes the raw JSON through a one-slot array to a main-thread Handler.
 * handleReservationResult then opens DrawBloodFinishActivity on success or shows the service's
 * remark in a dialog. The ID and birthday can be typed, picked from a date picker, or filled from
 * a family list returned for request code 101.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.zalbeto.app.android.dataclass.WebService;

public class DrawBloodReservationActivity extends AppCompatActivity {
    Button reservationButton;
    Button backButton;
    Button familyButton;
    Button mainButton;
    /**
     * These four slot fields come from the launching intent; date must be in yyyy/MM/dd form,
     * since onCreate and submitReservation both parse it that way.
     */
    String sectionId = "";
    String startTime = "";
    String endTime = "";
    String date = "";
    EditText idNoEditText;
    EditText birthdayEditText;
    TextView dateTextView;
    TextView timeTextView;
    /**
     * Birthday calendar shared with DrawBloodReservationDateListener; it is separate from the
     * local calendars used to format the slot date.
     */
    Calendar calendar;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Shown in submitReservation and dismissed in handleReservationResult.
     */
    ProgressDialog progressDialog;

    /**
     * 執行預約動作
     */
    private void submitReservation() {
        //加入讀取進度條
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        final WebService webService = new WebService();
        /**
         * 設定參數
         */
        String[] resultArray = {""};
        ArrayList areaNameList = new ArrayList();
        ArrayList dateList = new ArrayList();
        ArrayList dateTWList = new ArrayList();
        ArrayList dwList = new ArrayList();
        ArrayList timeList = new ArrayList();
        ArrayList sidList = new ArrayList();
        ArrayList sDateList = new ArrayList();
        /**
         * 設定更新資料的Handler
         */
        Handler handler = new Handler(msg -> handleReservationResult(resultArray, msg));

        Thread thread = new Thread() {
            public void run() {
                /**
                 * Call web service
                 */
                DateFormat srcDf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
                DateFormat destDf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                Calendar calendar = Calendar.getInstance();
                try {
                    // The slot date is reformatted for the service, e.g. 1990/05/15 becomes
                    // 19900515; if parsing fails, the current date is sent instead.
                    Date date = srcDf.parse(DrawBloodReservationActivity.this.date);
                    calendar.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String strDate = destDf.format(calendar.getTime());
                Log.d("demo",idNoEditText.getText().toString() + " " + strDate + " " + sectionId);
                // The ID is read from its field at call time on the background thread; the
                // birthday field is not sent.
                String jsonString = webService.addBloodBookingJsonWithPost("KMHK", idNoEditText.getText().toString(), strDate, sectionId, Md5Util.getAuthKey());
                resultArray[0] = jsonString;
                Log.d("demo", resultArray[0]);
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * 開啟M12 我的家人清單列表, 供user選取家人身分證號碼及預設生日
     */
    private void openFamilyList() {
        Bundle arguments = new Bundle();
        arguments.putString("fun", "drawBlood");
        Intent intent = new Intent(this, M12_I02_My_Family_List.class);
        intent.putExtras(arguments);
        startActivityForResult(intent, 101);
    }

    /**
     * 比對預約結果回傳值並判斷應要採取的動作
     * @param resultArray  抽血預約回傳值
     * @param msg  Message
     */
    private boolean handleReservationResult(String[] resultArray,
                                         Message msg) {
        // Closed first so the dialog goes away whether or not the JSON parses.
        progressDialog.dismiss();
        try{
            JSONObject jsonObject = new JSONObject(resultArray[0]);
            // Expects AddBloodBookingJsonWithPostResult holding a Remark string and a ReturnT
            // boolean; a missing key or a non-JSON response falls to the catch block and its
            // generic message.
            jsonObject = jsonObject.getJSONObject("AddBloodBookingJsonWithPostResult");
            String remark  = jsonObject.getString("Remark");
            // On success the shown date and time text are forwarded so the finish screen can
            // repeat them; on failure the service's remark becomes the dialog text.
            if(jsonObject.getBoolean("ReturnT")){
                Intent intent = new Intent(this,DrawBloodFinishActivity.class);
                intent.putExtra("txvTime",timeTextView.getText().toString());
                intent.putExtra("txvDate",dateTextView.getText().toString());
                startActivity(intent);
            }else{
                showMessage(remark);
            }
        }catch (JSONException e) {
            Log.e("error", "GetBloodTimeList: " + e.toString());
            showMessage("無法確認預約結果，請稍後再查詢");
        }
        return true;
    }

    private void onButtonClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.btnReservation:
                submitReservation();
                break;
            case R.id.btnBack:
                super.onBackPressed();
                break;
            case R.id.btnFamily:
                openFamilyList();
                break;
            case R.id.btnMain:
                Bundle arguments = new Bundle();
                arguments.putString("hospitalID", "KMHK");
                intent = new Intent(this, M01_I03_HospitalMain.class);
                intent.putExtras(arguments);
                startActivity(intent);
                break;
            // Opens the picker at the calendar's current value, so it starts at 1990/05/15 until a
            // date is chosen or a family member is picked.
            case R.id.editTextBirthday:
                DatePickerDialog dialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DrawBloodReservationDateListener(this), calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                break;
        }
    }

    /**
     * 顯示訊息
     * @param msg 訊息字串
     */
    private void showMessage(String msg) {
        // The confirm button's listener is empty, since pressing the button already closes the
        // dialog; because the dialog is not cancelable, that button is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 設定Dialog的訊息內容
        builder.setMessage(msg)
                // 設定按鈕的顯示文字以及點下按鈕的動作
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                // 設定是否可以用按下Dialog區域以外的地方或返回鍵來關閉Dialog
                .setCancelable(false);
        // 建立，並顯示AlertDialog
        builder.create().show();
    }

    /**
     * 設定button click事件
     */
    View.OnClickListener clickListener = v -> onButtonClick(v);

    /**
     * 接收user選取的家人身分證號碼及預設生日並設定至對應的欄位
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the family-list result for request code 101 with RESULT_OK updates the fields;
        // cancelling leaves them unchanged.
        if(requestCode == 101 && resultCode == RESULT_OK){
            Bundle arguments = data.getExtras();
            String selectedIDNumber = arguments.getString("IDNumber");
            String selectedBirthday = arguments.getString("Birthday");
            idNoEditText.setText(selectedIDNumber);

            DateFormat srcDf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            try {
                // The birthday arrives as yyyyMMdd, e.g. 19900515, and is shown as 1990/05/15; on
                // a ParseException the calendar keeps its prior date, which is then shown.
                Date date = srcDf.parse(selectedBirthday);
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String birthday = dateFormat.format(calendar.getTime());
            birthdayEditText.setText(birthday);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_blood_reservation);
        /**
         * 預設日期為1990/05/15
         */
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1990);
        calendar.set(Calendar.MONTH, 4);
        // Calendar months start at zero, so 4 means May.
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        /**
         * 取得傳入參數
         */
        Intent intent = getIntent();
        sectionId = intent.getStringExtra("Sectionid");
        // The keys must match the sender exactly as written here; an absent key yields null.
        startTime = intent.getStringExtra("SrartTime");
        endTime = intent.getStringExtra("EndTime");
        date = intent.getStringExtra("Date");
        /**
         * 設定button
         */
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(clickListener);
        reservationButton = (Button) findViewById(R.id.btnReservation);
        reservationButton.setOnClickListener(clickListener);
        familyButton = (Button) findViewById(R.id.btnFamily);
        familyButton.setOnClickListener(clickListener);
        mainButton = (Button) findViewById(R.id.btnMain);
        mainButton.setOnClickListener(clickListener);
        /**
         * 找到相關的editText
         */
        idNoEditText = (EditText) findViewById(R.id.editTextIdNo);
        birthdayEditText = (EditText) findViewById(R.id.editTextBirthday);
        birthdayEditText.setOnClickListener(clickListener);
        /**
         * 顯示日期時段
         */
        DateFormat srcDf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        DateFormat destDf = new SimpleDateFormat("yyyy/MM/dd (EEEE)", Locale.TAIWAN);
        // This local calendar shadows the birthday field, so formatting the slot date leaves the
        // birthday untouched.
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = srcDf.parse(this.date);
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // For a Date of 1990/05/15 this shows the date followed by its weekday name for the Taiwan
        // locale, in parentheses.
        String time = destDf.format(calendar.getTime());
        dateTextView = (TextView) findViewById(R.id.txvDate);
        dateTextView.setText(time);
        timeTextView = (TextView) findViewById(R.id.txvTime);
        // Shown as start~end; handleReservationResult forwards this text to the finish screen.
        timeTextView.setText(startTime + "~" + endTime);
    }
}
