/*
 * Shows the details of one outpatient registration passed in through the launching intent's
 * extras, lets the user cancel it with the server, and manages one reminder for it. The reminder
 * is kept in two places that must stay in step: a row in the local SQLite Notification table keyed
 * by hospital ID and registration code, and an AlarmManager broadcast whose number is that row's
 * alarmsn. onCreate looks up the row before showing the details, so the notify toggle matches it,
 * then fills the reminder time either from the row or as one hour before the session starts.
 * Switching the toggle on or picking a time saves the row and sets the alarm; switching it off, or
 * a successful server cancel, deletes the row and cancels the alarm. The cancel request runs on a
 * worker thread and reports back through a Handler.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import picker.DatePickCallback;

import tw.org.zalbeto.app.android.dataclass.CCancelReg;

/**
 * One activity acts as the click listener for every button; onClick dispatches on the view id.
 */
public class M04_i25_Reg_Query_Detail extends ActivityParent implements View.OnClickListener {

    /**
     * Registration data copied from the intent extras in onCreate; opdDate is an 8-digit yyyyMMdd
     * string and opdTimeId a numeric session code, both sliced or parsed by position later.
     */
    private String hospitalId, hospitalName, idType, idNumber, birthday, roomId;
    private String opdDate, opdTimeId, opdTimeName, calledNumber, regCode, regNumber, doctorName, roomName;

    private TextView dateView, noonView, seqView, currentSeqView, idTypeView, idNumberView, doctorView, consultTypeView;

    private LinearLayout alarmDatetimeLayout;
    private Button dateButton, backButton, okButton, cancelRegisterButton;

    private String notificationDate; // 消息時間
    private String displayDate; // 顯示消息時間用

    /**
     * Written by the worker thread in cancelRegistration and read by the Handler only after that
     * thread has sent its message.
     */
    private CCancelReg cancelResult;

    private ToggleButton notifyToggle;

    /**
     * "0" means no reminder row exists; otherwise it holds the row's alarmsn, which is also the
     * number used to build and cancel the matching PendingIntent.
     */
    private String alarmId;

    private SQLiteDatabase database;

    private ProgressDialog progressDialog;

    /**
     * The steps run in a fixed order: open the database, read extras, bind views, load the alarm
     * id, then show details, which set the toggle from that id, then fill the reminder time, then
     * show or hide the reminder row from the toggle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m04_i25_qry_reg_detail);

        Bundle bundle = getIntent().getExtras();

        // Must be opened before queryAlarmId and initNotifyDate run below; it stays open for the
        // activity's life and is closed in onDestroy.
        database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);

        // 初始化欄位
        hospitalId = bundle.getString("hospitalID");
        hospitalName = bundle.getString("hospitalName");
        idType = bundle.getString("IDType");
        idNumber = bundle.getString("IDNumber");
        birthday = bundle.getString("Birthday");
        calledNumber = bundle.getString("calledNumber");
        regCode = bundle.getString("regCode");
        regNumber = bundle.getString("regNumber");
        opdDate = bundle.getString("OPDDate");
        opdTimeId = bundle.getString("OPDTimeID");
        opdTimeName = bundle.getString("OPDTimeName");
        opdDate = bundle.getString("OPDDate");
        doctorName = bundle.getString("doctorCName");
        roomName = bundle.getString("roomCName");
        roomId = bundle.getString("roomID");

        dateView = ((TextView) findViewById(R.id.txt_m04i25_consult_date)); // 看診日期
        noonView = ((TextView) findViewById(R.id.txt_m04i25_consult_noon)); // 上／下午
        doctorView = ((TextView) findViewById(R.id.txt_m04i25_doctor)); // 醫師
        consultTypeView = ((TextView) findViewById(R.id.txt_m04i25_consult_type)); // 看診科別
        seqView = ((TextView) findViewById(R.id.txt_m04i25_seq)); // 掛號序號
        currentSeqView = ((TextView) findViewById(R.id.txt_m04i25_currentSeq)); // 目前看號序號
        idTypeView = ((TextView) findViewById(R.id.txt_m04i25_idtype)); // ID類型
        idNumberView = ((TextView) findViewById(R.id.txt_m04i25_idnumber)); // ID號碼

        // 初始化ID類型TextView
        String[] idTypes, idTypesId;
        idTypes = getResources().getStringArray(R.array.idTypes);
        idTypesId = getResources().getStringArray(R.array.idTypes_id);
        // idTypes and idTypes_id are parallel arrays, so the label at the matching index is shown;
        // if no code matches, the view keeps its layout text.
        for (int i = 0; i < idTypesId.length; i++) {
            if (idTypesId[i].equals(idType)) {
                idTypeView.setText(idTypes[i]);
            }
        }
        // 初始化ID號碼TextView
        idNumberView.setText(idNumber);

        cancelRegisterButton = ((Button) findViewById(R.id.btn_m04i2_cancel_register)); // 取消掛號按鈕
        cancelRegisterButton.setOnClickListener(this);
        dateButton = ((Button) findViewById(R.id.btn_m04i25_date));
        dateButton.setOnClickListener(this);
        notifyToggle = (ToggleButton) findViewById(R.id.tb_m04i25_notifity);
        notifyToggle.setOnClickListener(this);
        backButton = ((Button) findViewById(R.id.btn_m04i25_back));
        backButton.setOnClickListener(this);
        okButton = ((Button) findViewById(R.id.btn_m04i25_ok));
        okButton.setOnClickListener(this);
        ((Button) findViewById(R.id.btn_m04i25_main)).setOnClickListener(this);

        // 確認此掛號是否已設定消息
        alarmId = queryAlarmId(hospitalId, regCode);

        // Reads alarmId, which must already be set by queryAlarmId, to set the toggle that
        // updateAlarmVisibility checks afterwards.
        showRegisterInfo();

        // 設定通知顯示時間
        initNotifyDate();

        // 初始化充鬧顯示
        updateAlarmVisibility();
    }

    @Override
    protected void onDestroy() {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * 確認此掛號是否已設定消息
     *
     * @return String
     */
    private String queryAlarmId(String hospitalId, String regCode) {
        // Returned unchanged when no row exists; showRegisterInfo treats only values above zero as
        // an existing reminder.
        String strAlarmId = "0";

        String query = "select alarmsn from Notification where  hospitalID = ?  and  regCode= ? ";

        Cursor cursor = database.rawQuery(query,
                new String[]{String.valueOf(hospitalId), String.valueOf(regCode)});

        if (cursor.moveToFirst()) {
            // Only the first row is read; saveNotification updates an existing hospital and code
            // pair instead of adding one, so one row per pair is expected.
            strAlarmId = Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")));
        }
        cursor.close();

        return strAlarmId;
    }

    /**
     * Expects at least 12 characters in yyyyMMddHHmm order, e.g. YYYYMMDDhhmm becomes YYYY/MM/DD
     * hh:mm; a shorter string throws StringIndexOutOfBoundsException.
     */
    private String formatDateTime(String strDate) {
        String rtnDate = "";
        // 格式化日期
        rtnDate = strDate.substring(0, 4) + "/" + strDate.substring(4, 6) + "/"
                + strDate.substring(6, 8) + " " + strDate.substring(8, 10) + ":"
                + strDate.substring(10, 12);
        return rtnDate;
    }

    /**
     * Fills notificationDate (12-digit form) and displayDate (slashed form) and shows the latter
     * on the date button, using the stored reminder time when one exists.
     */
    private void initNotifyDate() {

        notificationDate = "";
        String query = "select date_notification from Notification where  hospitalID = ?  and  regCode= ? ";

        Cursor cursor = database.rawQuery(query,
                new String[]{String.valueOf(hospitalId), String.valueOf(regCode)});

        if (cursor.moveToFirst()) {
            // If no row exists, notificationDate stays empty and a default time is derived below.
            notificationDate = cursor.getString(cursor.getColumnIndex("date_notification"));
        }
        cursor.close();

        // 若未設定訊息時間則自動抓取資料設定一個訊息時間
        if (notificationDate.equals("")) {

            // 抓取hospital id 列舉
            String s[] = getResources().getStringArray(R.array.hospital_id);
            String noonTimeStart[] = {};
            // 抓取各醫院及時間訊息

            for (int i = 0; i < s.length; i++) {
                // The position of hospitalId in the hospital_id array picks its session start
                // table: positions 0 to 2 have their own, all later ones share the default. If the
                // id is not listed, the table stays empty and the lookup by opdTimeId cannot
                // succeed.
                if (s[i].equals(hospitalId)) {
                    if (i == 0) {
                        noonTimeStart = getResources().getStringArray(
                                R.array.noon_time_start_0);

                    } else if (i == 1) {
                        noonTimeStart = getResources().getStringArray(
                                R.array.noon_time_start_1);

                    } else if (i == 2) {
                        noonTimeStart = getResources().getStringArray(
                                R.array.noon_time_start_2);

                    } else {
                        noonTimeStart = getResources().getStringArray(
                                R.array.noon_time_start_default);

                    }
                }

            }

            // 取得上/下午時間
            String tmpTime = noonTimeStart[Integer.valueOf(opdTimeId)];
            // The start time is expected to be four digits hhmm, so the joined string has 12
            // characters, e.g. the 8-digit date plus 0830 gives hour 08 and minute 30.
            String strDate = opdDate + tmpTime;
            // Calendar.getInstance starts at the current moment; only the fields set below are
            // replaced, so seconds carry over from now.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.valueOf(strDate.substring(0, 4)));
            cal.set(Calendar.MONTH, Integer.valueOf(strDate.substring(4, 6)) - 1);
            cal.set(Calendar.DATE, Integer.valueOf(strDate.substring(6, 8)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strDate.substring(8, 10)));
            cal.set(Calendar.MINUTE, Integer.valueOf(strDate.substring(10, 12)));
            // The default reminder is one hour before the session: 0830 becomes 0730, and 0030
            // becomes 2330 on the previous day because add carries into the date fields.
            cal.add(Calendar.HOUR_OF_DAY, -1);
            // 格式化日期

            Date d = cal.getTime();
            // Formatting back to yyyyMMddHHmm keeps the value in the layout that formatDateTime
            // and scheduleAlarm slice by position.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            notificationDate = sdf.format(d);

        }

        // 格式化日期
        displayDate = formatDateTime(notificationDate);

        // 顯示訊息時間
        dateButton.setText(displayDate);

    }

    @Override
    public void onClick(View v) {
        // Views whose ids are not listed here fall through and do nothing.
        switch (v.getId()) {
            //「取消掛號」按鈕///////////////////////////////////////////////////
            case R.id.btn_m04i2_cancel_register:
                showCancelConfirm();
                break;

            //「日期」按鈕//////////////////////////////////////////////////////
            case R.id.btn_m04i25_date:
                pickDate();
                break;

            //「通知」開關///////////////////////////////////////////////////////
            case R.id.tb_m04i25_notifity:
                // 開始通知
                toggleNotify();
                break;

            //「返回」按鈕/////////////////////////////////////////////////////
            case R.id.btn_m04i25_back:
                // 返回掛號資料查詢頁
                closeActivity();
                break;

//「確定」按鈕///////////////////////////////////////////////////////
            case R.id.btn_m04i25_ok:
                closeActivity();
                break;

//「回到主選單」按鈕///////////////////////////////////////////////////////
            case R.id.btn_m04i25_main:
                // 回到主選單
                goToMain();
                break;
        }

    }

    /**
     * Asks for confirmation; only the positive button starts the network cancel, and the negative
     * one just closes the dialog.
     */
    private void showCancelConfirm() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.WantCancalRegister));
        builder.setPositiveButton(getResources().getString(R.string.sure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelRegistration();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.create();
        builder.show();

    }

    /**
     * Opens the picker at the current reminder time; a chosen value arrives as yyyy/MM/dd/HH/mm
     * and is converted into both stored forms.
     */
    private void pickDate() {
        DateUtils.DialogHelper.showDateTimePicker(this, notificationDate, new DatePickCallback() {

            @Override
            public void onDatePicked(int requestCode, int resultCode, String date) {
                // -1 is the value of Activity.RESULT_OK; a null or empty date leaves the reminder
                // unchanged.
                if (resultCode == -1 && date != null) {
                    if (!date.equals("")) {
                        // showing temp date
                        displayDate = DateUtils.formatDateWithPattern(context, date, "yyyy/MM/dd/HH/mm", "yyyy/MM/dd", 5);
                        String strDate = DateUtils.formatDateWithPattern(context, date, "yyyy/MM/dd/HH/mm", "HH:mm", 99);
                        displayDate = displayDate + " " + strDate;

                        // result temp date
                        notificationDate = DateUtils.formatDateWithPattern(context, date, "yyyy/MM/dd/HH/mm", "yyyyMMddHHmm", 99);

                        // 顯示訊息時間
                        dateButton.setText(displayDate);
                        // 預約提醒時間
                        scheduleAlarm();
                    }
                }
            }
        });
    }

    private void closeActivity() {
        this.finish();
    }

    /**
     * Starts the hospital main screen with the hospital ID and leaves this activity on the back
     * stack.
     */
    private void goToMain() {
        // 回到主選單
        Intent newIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);

        newIntent.putExtras(bundle);
        newIntent.setClass(M04_i25_Reg_Query_Detail.this,
                tw.org.zalbeto.app.android.netreg.M01_I03_HospitalMain.class);
        startActivity(newIntent);
    }

    /**
     * 顯示掛號詳細資訊
     */
    private void showRegisterInfo() {
        // 日期階層化
        String strOPDDateFormat = opdDate.substring(0, 4) + "/"
                + opdDate.substring(4, 6) + "/" + opdDate.substring(6,
                8);
        // On a parse failure a toast reports the bad value and guiqueDate keeps the current date,
        // so the weekday shown then comes from today.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Date guiqueDate = new Date();
        try {
            guiqueDate = dateFormat.parse(strOPDDateFormat);
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(
                    M04_i25_Reg_Query_Detail.this,
                    "OPDDate Error : "
                            + strOPDDateFormat +
                            "", Toast.LENGTH_LONG)
                    .show();
        }
        // 星期
        String[] weekDays = this.getResources().getStringArray(
                R.array.weekday_type3);
        // Date.getDay returns 0 for Sunday through 6 for Saturday, so weekday_type3 is indexed in
        // that order.
        String weekDay = weekDays[guiqueDate.getDay()];

        String newDate = opdDate.substring(0, 4) + "/"
                + opdDate.substring(4, 6) + "/" + opdDate.substring(6,
                8) + " (" + weekDay + ")";

        // 顯示日期
        dateView.setText(newDate);

        String[] noonTypes = getResources().getStringArray(R.array.noonTypes);
        String[] noonTypesCode = getResources().getStringArray(
                R.array.noonTypesCode);

        // noonTypesCode and noonTypes are parallel; the label for the code equal to opdTimeId is
        // shown.
        for (int i = 0; i < noonTypesCode.length; i++) {
            if (opdTimeId.equals(noonTypesCode[i])) {
                noonView.setText(noonTypes[i]);
            }
        }

        doctorView.setText(doctorName);
        consultTypeView.setText(roomName);
        seqView.setText(regNumber);
        currentSeqView.setText(calledNumber);
        // Integer.valueOf throws if alarmId is not numeric; queryAlarmId always returns digits.
        if (Integer.valueOf(alarmId)>0){
            notifyToggle.setChecked(true);
        }else{
            notifyToggle.setChecked(false);
        }
    }

    /**
     * A ToggleButton flips its checked state before its click listener runs, so isChecked here is
     * the new state the user asked for.
     */
    private void toggleNotify() {
        updateAlarmVisibility();
        if (notifyToggle.isChecked()) {
            scheduleAlarm();
        }
        else {
            cancelAlarm();
        }
    }

    /**
     * Deletes the row first, then cancels the broadcast; if alarmId is still "0", no row matches
     * and the cancel targets number 0.
     */
    private void cancelAlarm() {
        // 把訊息從sqlite中刪除
        deleteNotification(alarmId);
        // AlarmManager.cancel matches PendingIntents by number and by action, package and other
        // intent fields but not extras, so this extras-free intent still finds the one
        // scheduleAlarm set.
        Intent intent = new Intent();
        intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
        intent.setPackage(this.getPackageName());
        // 取出系統的AlarmManager
        AlarmManager mAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // 產生與提醒相同編號的PendingIntent
        PendingIntent sender = NotifyHelper.getBroadcastPendingIntent(this, Integer.valueOf(alarmId),
                intent, 0);
        // getSystemService may return null, so the cancel is skipped rather than throwing.
        if (mAlarmManager != null) {
            // 取消此對應的BroadCast
            mAlarmManager.cancel(sender);
        }
    }

    /**
     * Builds the reminder text, saves or updates the row to get its alarmsn, then sets a wake-up
     * alarm at notificationDate carrying that text and id.
     */
    private void scheduleAlarm() {
        // 產生訊息傳送需要的資料

        String doctor_current_name = doctorName;
        // Uses the text shown in dateView, so the message includes the weekday in parentheses.
        String consult_date = this.dateView.getText().toString();
        String consult_time = this.opdTimeName;
        String currentSeq = this.regNumber;
        String hs_name = this.hospitalName;

        String message = "院區 : " + hs_name + "\n" + "日期 : "
                + consult_date + "\n" + "午別 : " + consult_time + "\n"
                + "醫師 : " + doctor_current_name + "\n" + "診別 : "
                + roomName + "\n" + "序號 : " + currentSeq + "";

        // Saving first supplies the alarmsn used as the PendingIntent number; keeping it in
        // alarmId lets a later cancelAlarm rebuild the same PendingIntent.
        String alarmsn = saveNotification(hospitalId, regCode, notificationDate, message);
        alarmId = alarmsn;

        // 產生日期物件並依據設定改變其時間
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.valueOf(notificationDate.substring(0, 4)));
        // Java月份才0開始算
        cal.set(Calendar.MONTH,
                Integer.valueOf(notificationDate.substring(4, 6)) - 1);
        cal.set(Calendar.DATE, Integer.valueOf(notificationDate.substring(6, 8)));
        cal.set(Calendar.HOUR_OF_DAY,
                Integer.valueOf(notificationDate.substring(8, 10)));
        cal.set(Calendar.MINUTE,
                Integer.valueOf(notificationDate.substring(10, 12)));
        // Seconds are zeroed so the alarm fires at the start of the chosen minute.
        cal.set(Calendar.SECOND, 0);
        // 建立Intent，給PBI使用
        Intent intent = new Intent();

        // 將所傳遞的資料打包成Bundle
        Bundle bundle = new Bundle();
        bundle.putString("msg", message);
        // The id travels with the message so the receiving broadcast can tell reminders apart.
        bundle.putString("pid", alarmsn);
        intent.putExtras(bundle);
        // 設定BroadCast所要執行的方法, 指定所執行伺服器(Receiver)tw.org.zalbeto.app.android.netreg.action.BC_ACTION
        intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
        // 增加由那一個package傳送
        intent.setPackage(this.getPackageName());
        // 直接根據BroadCast(Intent)的資料產生PendingIntent, 已存在時更新其內容
        PendingIntent binder = NotifyHelper.getBroadcastPendingIntent(this, Integer.valueOf(alarmsn), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // 取得系統的AlarmManager
        AlarmManager mAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager根據PendingIntent啟動所對應的BroadCast
        // PendingIntent本身包含要傳遞的BroadCast,故可直接指定要執行的PendingIntent即可
        // AlarmManager.set指定將發生的時間及對應的PendingIntent
        if (mAlarmManager != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device; a time already past fires
            // right away.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), binder);
        }
    }

    /**
     * Returns the alarmsn for the hospital and code pair, reusing an existing row's number or
     * allocating the next one.
     */
    private String saveNotification(String hospitalId, String regCode, String date, String msg) {
        String alarmsn = "1";
        String query = "select alarmsn from Notification where  hospitalID = ?  and  regCode= ? ";

        Cursor cur1 = database.rawQuery(query,
                new String[]{String.valueOf(hospitalId), String.valueOf(regCode)});
        // With an existing row only date_notification is rewritten; the message stored at first
        // save stays as it was.
        if (cur1.moveToFirst()) { //已經有存過提醒也執行就更新內容
            alarmsn = Integer.toString(cur1.getInt(cur1.getColumnIndex("alarmsn")));
            cur1.close();
            String strSQL = "update Notification set date_notification=? where alarmsn=? and hospitalid=? ";
            try {
                // Failures are printed and ignored, so the returned alarmsn is used even if the
                // write did not happen.
                database.execSQL(strSQL, new Object[]{String.valueOf(date), alarmsn, String.valueOf(hospitalId)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {

            // New numbers are one more than the largest stored alarmsn, e.g. a largest value of 4
            // gives 5; the default "1" is kept only if this query yields no row.
            query = "select max(alarmsn) as alarmsn from Notification";
            cur1.close();
            cur1 = database.rawQuery(query, null);
            if (cur1.moveToFirst()) {
                alarmsn = Integer.toString(cur1.getInt(cur1.getColumnIndex("alarmsn")) + 1);
            }
            cur1.close();
            String strSQL = "insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg,Notify_TYPE) "
                    + "values(?,?,?,?,? ,'REG' )";
            try {
                database.execSQL(strSQL, new Object[]{alarmsn, String.valueOf(hospitalId),
                        String.valueOf(regCode), String.valueOf(date), String.valueOf(msg)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return alarmsn;
    }

    /**
     * Shows the reminder date and time row only while the toggle is checked; called on create and
     * on each toggle click.
     */
    private void updateAlarmVisibility() {
        if (notifyToggle.isChecked()) {
            alarmDatetimeLayout = (LinearLayout) findViewById(R.id.tbr_m04i25_alarm_datetime);
            alarmDatetimeLayout.setVisibility(View.VISIBLE);
        }
        else {
            alarmDatetimeLayout = (LinearLayout) findViewById(R.id.tbr_m04i25_alarm_datetime);
            alarmDatetimeLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Removes the row by alarmsn only; write errors are printed and ignored.
     */
    private void deleteNotification(String alarmsn) {
        String strSQL = "delete from Notification where alarmsn=? ";
        try {
            database.execSQL(strSQL, new Object[]{String.valueOf(alarmsn)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a blocking progress dialog, calls the server off the main thread, then handles the
     * result on the thread that created the Handler.
     */
    private void cancelRegistration() {

        progressDialog = ProgressDialog.show(M04_i25_Reg_Query_Detail.this,
                "", getString(R.string.loading), true);
        // Created here on the main thread, since this runs from a dialog click, so handleMessage
        // can touch views and show dialogs.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                progressDialog.dismiss();
                // "Y" means the server accepted the cancel; the local reminder is then removed and
                // the activity closes after the user confirms.
                if (cancelResult.isSuccess.equals("Y")) {
                    cancelAlarm();
                    AlertDialog.Builder builder = new AlertDialog.Builder(M04_i25_Reg_Query_Detail.this);
                    builder.setMessage(R.string.CancalRegisterFinished);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    closeActivity();
                                }
                            });
                    builder.create();
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(M04_i25_Reg_Query_Detail.this);
                    // Any other value shows the server's error text and keeps the activity open.
                    builder.setMessage(cancelResult.errorMessage);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            });
                    builder.create();
                    builder.show();
                }
            }
        };

        new Thread() {
            public void run() {
                // The session code is sent one lower than opdTimeId, e.g. "2" is sent as "1".
                cancelResult = NetRegClient.cancelRegistration(
                        hospitalId, regCode,
                        birthday,
                        opdDate,// 看診日期
                        Integer.toString(Integer
                                .valueOf(opdTimeId) - 1),// 看診時間
                        roomId,// 診別
                        idType, idNumber);
                // Sent only after cancelResult is assigned, so the Handler reads the finished
                // result.
                mHandler.sendEmptyMessage(0);
            }
        }.start();
    }
}
