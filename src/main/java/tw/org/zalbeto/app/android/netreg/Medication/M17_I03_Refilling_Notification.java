/*
 * Schedules or cancels a local reminder for one medicine refill pick-up, using details passed in
 * through the launching Intent. loadIntentData reads the extras, opens the local database and
 * builds the record key, the default alarm time and the message. onCreate then either enables the
 * reminder or disables the screen when those values are unusable. Enabling and disabling each run
 * on a worker thread that writes the Notification table and the AlarmManager, then posts a result
 * code to a Handler created on the UI thread, which updates the toggle and the date-time row. The
 * alarm serial number from the table doubles as the PendingIntent request code, which ties the
 * stored row to its scheduled broadcast.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;

import picker.DatePickCallback;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.NotifyHelper;
import tw.org.zalbeto.app.android.netreg.R;

public class M17_I03_Refilling_Notification extends ActivityParent implements View.OnClickListener {
    /**
     * Message codes sent by the worker threads: 99 and 100 go to CancelResultHandler, and 101 and
     * 102 go to SetAlarmResultHandler, whose switch cases use the same literal values.
     */
    private final int cancelFailCode = 99;
    private final int cancelOkCode = 100;
    private Button dateButton;
    /**
     * Picker result text shown on the date button; SetAlarmResultHandler overwrites the button
     * text after a successful save.
     */
    private String displayTime;
    /**
     * Opened in loadIntentData, shared by the worker threads, and closed in onDestroy.
     */
    private SQLiteDatabase db;
    private String idNumber;
    private String userIDType;
    private LinearLayout linearDateTimeRow;
    private ImageView mImageLine;
    private ToggleButton notifySwitch;
    private TextView opdDate;
    private String pickUpDate;
    private String pickUpDEPT;
    private String pickUpNoonNo;
    private String pickUpPXCode;
    private String pickUpTimes;
    private String pickUpDeptID;
    /**
     * Concatenated key that, together with hospitalID, finds this refill's row in the Notification
     * table.
     */
    private String regCode;
    /**
     * Reminder moment as twelve digits, yyyyMMddHHmm; setAlarm and SetAlarmResultHandler slice it
     * at fixed offsets, so it must stay 12 characters long.
     */
    private String alarmTime;
    private String notifyMessage;
    /**
     * Written by the disable thread from queryAlarmSn and parsed there as the request code to
     * cancel.
     */
    private String alarmSn;
    private String hospitalID;
    private String registerDate;
    private TextView reDate;
    private TextView regNumber;
    private final int setFailCode = 102;
    private final int setOkCode = 101;
    private TextView time;
    private TextView reDept;
    private ProgressDialog progressDialog;
    private String medNo;
    private String hospitalName;

    /**
     * Runs on the UI thread that created it and reacts to the disable thread's outcome; it
     * dismisses the progress dialog first in every case.
     */
    class CancelResultHandler extends Handler {
        CancelResultHandler() {
        }

        public void handleMessage(Message msg) {
            M17_I03_Refilling_Notification.this.progressDialog.dismiss();
            switch (msg.what) {
                case 99:
                    // On failure the toggle is flipped back so it again shows the reminder as on,
                    // matching the unchanged table and alarm.
                    M17_I03_Refilling_Notification.this.notifySwitch.setChecked(!M17_I03_Refilling_Notification.this.notifySwitch.isChecked());
                    new DialogHelper(M17_I03_Refilling_Notification.this.context).showAlert("", M17_I03_Refilling_Notification.this.getString(R.string.RefillingList_CancelNotifyFail), M17_I03_Refilling_Notification.this.getString(R.string.sure), null);
                    return;
                case 100:
                    // On success the date-time row and its divider are hidden, since no reminder
                    // remains.
                    M17_I03_Refilling_Notification.this.linearDateTimeRow.setVisibility(View.GONE);
                    M17_I03_Refilling_Notification.this.mImageLine.setVisibility(View.GONE);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Left empty so the back key does nothing; through onClick, the OK button is the way out of
     * this screen.
     */
    public void onBackPressed() {
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.db != null) {
            this.db.close();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m17_i03_refilling_notification);
        loadIntentData();
        bindViews();
        // The default time is the pick-up date plus "0730", so an eight-digit date gives exactly
        // 12 characters; a null date gives "null0730", only 8, and lands here. Without a usable
        // time or key the reminder cannot be set, so the toggle is turned off and locked and a
        // failure alert is shown.
        if (this.alarmTime == null || this.alarmTime.length() != 12 || this.regCode == null || this.regCode.equals("")) {
            this.linearDateTimeRow.setVisibility(View.GONE);
            this.mImageLine.setVisibility(View.GONE);
            this.notifySwitch.setChecked(false);
            this.notifySwitch.setEnabled(false);
            new DialogHelper(this.context).showAlert("", getString(R.string.RefillingList_SettingNotifyFail), getString(R.string.sure), null);
        } else {
            // Otherwise a reminder is saved and scheduled at once for the default 07:30 time.
            enableNotification();
        }
    }

    private void bindViews() {
        this.dateButton = (Button) findViewById(R.id.btn_date);
        this.dateButton.setOnClickListener(this);
        this.linearDateTimeRow = (LinearLayout) findViewById(R.id.tbr_alarm_datetime);
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(this);
        this.mImageLine = (ImageView) findViewById(R.id.image_line);
        this.notifySwitch = (ToggleButton) findViewById(R.id.tb_notifity);
        // The toggle's state after the click decides the action: checked schedules the reminder
        // and unchecked removes it; each result handler flips the toggle back if the work fails.
        this.notifySwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (M17_I03_Refilling_Notification.this.notifySwitch.isChecked()) {
                    M17_I03_Refilling_Notification.this.enableNotification();
                } else {
                    M17_I03_Refilling_Notification.this.disableNotification();
                }
            }
        });
        this.reDate = (TextView) findViewById(R.id.txt_ReDate);
        this.reDate.setText(DateUtils.convertDateString(this.pickUpDate, 2, 1));
        this.opdDate = (TextView) findViewById(R.id.txt_OPDDate);
        this.opdDate.setText(DateUtils.convertDateString(this.registerDate, 1, 1));
        this.reDept = (TextView) findViewById(R.id.txt_Dept);
        this.reDept.setText(this.pickUpDEPT);
        this.time = (TextView) findViewById(R.id.txt_Times);
        this.time.setText(getString(R.string.RefillingList_TimesStr_01) + this.pickUpTimes + getString(R.string.RefillingList_TimesStr_02));
        this.regNumber = (TextView) findViewById(R.id.txt_Number);
        this.regNumber.setText(this.pickUpPXCode);
    }

    private void loadIntentData() {
        // The database is opened here, at a fixed app-private path, before any worker thread can
        // use it.
        this.db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
        Bundle b = getIntent().getExtras();
        this.hospitalID = b.getString("hospital");
        this.hospitalName = b.getString("hospitalName");
        this.idNumber = b.getString("idNumber");
        this.userIDType = b.getString("userIDType");
        this.pickUpDate = b.getString("PickUpDate");
        this.pickUpDEPT = b.getString("PickUpDEPT");
        this.pickUpNoonNo = b.getString("PickUpNoonNo");
        this.pickUpPXCode = b.getString("PickUpPXCode");
        this.pickUpTimes = b.getString("PickUpTimes");
        this.pickUpDeptID = b.getString("PickUpDeptID");
        this.registerDate = b.getString("RegisterDate");
        this.medNo = b.getString("MedNo");
        // Key that identifies this refill in the Notification table
        this.regCode = this.hospitalID + this.pickUpDate + this.pickUpPXCode + this.pickUpTimes + this.pickUpNoonNo + this.pickUpDeptID + DateUtils.convertDateString(this.registerDate, 1, 2);
        // Default reminder: 07:30 on the pick-up date
        this.alarmTime = this.pickUpDate + "0730";
        // Built once here; setAlarm stores this text in the table and also puts it in the
        // broadcast extras as "msg".
        this.notifyMessage = getString(R.string.RefillingList_Hospital) + "：" + this.hospitalName + "\n" + getString(R.string.RefillingList_ReDate) + ":" + DateUtils.convertDateString(this.pickUpDate, 2, 1) + "\n" + getString(R.string.RefillingList_Dept) + ":" + this.pickUpDEPT + "\n" + getString(R.string.RefillingList_R_Number) + ":" + this.pickUpPXCode + "\n";
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_date:
                pickDateTime();
                return;
            case R.id.btn_ok:
                // -1 is Activity.RESULT_OK, telling the refill list that this screen closed
                // normally.
                setResult(-1, new Intent(this, M17_I02_Refilling_List.class));
                finish();
                return;
            default:
                return;
        }
    }

    private void disableNotification() {
        // The modal progress dialog stays until CancelResultHandler dismisses it, which blocks
        // repeat toggles while the thread runs.
        this.progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        final Handler uiHandler = new CancelResultHandler();
        new Thread() {
            public void run() {
                // Looks up the serial number of this refill's row; when no row matches,
                // queryAlarmSn yields "0".
                M17_I03_Refilling_Notification.this.alarmSn = M17_I03_Refilling_Notification.this.queryAlarmSn(M17_I03_Refilling_Notification.this.hospitalID, M17_I03_Refilling_Notification.this.regCode);
                if (M17_I03_Refilling_Notification.this.deleteAlarmRecord(M17_I03_Refilling_Notification.this.alarmSn)) {
                    // The cancel intent repeats the action, package and request code used in
                    // setAlarm, so it refers to the same scheduled broadcast; extras are left out
                    // because they take no part in PendingIntent matching.
                    Intent intent = new Intent();
                    intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
                    intent.setPackage(M17_I03_Refilling_Notification.this.getPackageName());
                    AlarmManager am = (AlarmManager) M17_I03_Refilling_Notification.this.getSystemService("alarm");
                    PendingIntent pi = NotifyHelper.getBroadcastPendingIntent(M17_I03_Refilling_Notification.this.context, Integer.valueOf(Integer.parseInt(M17_I03_Refilling_Notification.this.alarmSn)), intent, 0);
                    if (am != null) {
                        am.cancel(pi);
                    }
                    // Posted only after both the row delete and the alarm cancel have run; the
                    // handler then hides the time row.
                    uiHandler.sendEmptyMessage(M17_I03_Refilling_Notification.this.cancelOkCode);
                    return;
                }
                uiHandler.sendEmptyMessage(M17_I03_Refilling_Notification.this.cancelFailCode);
            }
        }.start();
    }

    /**
     * Returns false only when execSQL throws; deleting zero rows still counts as success.
     */
    private boolean deleteAlarmRecord(String alarmsn) {
        boolean isOk = true;
        String command = "delete from Notification where alarmsn=? ";
        try {
            this.db.execSQL(command, new Object[]{alarmsn});
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }
        return isOk;
    }

    private void pickDateTime() {
        DateUtils.DialogHelper.showDateTimePicker(this, this.alarmTime, new DatePickCallback() {
            @Override
            public void onDatePicked(int index, int dialogButton, String dateTime) {
                // Only a non-empty result with button code -1 continues; any other button, or an
                // empty result, leaves the current time and alarm untouched.
                if (dialogButton != -1 || dateTime == null || dateTime.equals("")) {
                    return;
                }
                // The picker returns "yyyy/MM/dd/HH/mm"; it is re-rendered here for display and,
                // on the next line, compacted into the twelve-digit form that setAlarm parses.
                M17_I03_Refilling_Notification.this.displayTime = DateUtils.formatDateWithPattern(M17_I03_Refilling_Notification.this.context, dateTime, "yyyy/MM/dd/HH/mm", "yyyy/MM/dd", 5) + " " + DateUtils.formatDateWithPattern(M17_I03_Refilling_Notification.this.context, dateTime, "yyyy/MM/dd/HH/mm", "HH:mm", 99);
                M17_I03_Refilling_Notification.this.alarmTime = DateUtils.formatDateWithPattern(M17_I03_Refilling_Notification.this.context, dateTime, "yyyy/MM/dd/HH/mm", "yyyyMMddHHmm", 99);
                M17_I03_Refilling_Notification.this.dateButton.setText(M17_I03_Refilling_Notification.this.displayTime);
                // Saves and schedules again with the new time; saveAlarmRecord updates the
                // existing row, so the serial number, and with it the request code, stays the
                // same.
                M17_I03_Refilling_Notification.this.enableNotification();
            }
        });
    }

    /**
     * Returns the matching row's serial number as text: "0" when no row matches and "" when the
     * query yields no cursor; the finally block closes the cursor on both return paths.
     */
    private String queryAlarmSn(String hospitalID, String regCode) {
        String command = "select alarmsn from Notification where  hospitalID = ?  and  regCode= ? ";
        Cursor cursor = this.db.rawQuery(command, new String[]{String.valueOf(hospitalID), regCode});
        if (cursor == null) {
            return "";
        }
        try {
            if (cursor.moveToFirst()) {
                return Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")));
            }
            return "0";
        } finally {
            cursor.close();
        }
    }

    // Updates the existing record for this refill or inserts a new one; returns its alarm number, or "" on failure
    private String saveAlarmRecord(String hospitalID, String regCode, String dateNotification, String msg) {
        // For a matching row only date_notification is updated, so its serial number and message
        // are kept.
        String command = "select alarmsn from Notification where  hospitalID = ?  and  regCode= ? ";
        Cursor cursor = this.db.rawQuery(command, new String[]{String.valueOf(hospitalID), regCode});
        String alarmsn = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarmsn = Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")));
                cursor.close();
                command = "update Notification set date_notification=? where alarmsn=? and hospitalid=? ";
                try {
                    this.db.execSQL(command, new Object[]{dateNotification, alarmsn, String.valueOf(hospitalID)});
                    return alarmsn;
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            cursor.close();
            // New rows take the current maximum plus one, so a max of 7 gives "8"; on an empty
            // table max is NULL, which getInt reads as 0, giving "1".
            cursor = this.db.rawQuery("select max(alarmsn) as alarmsn from Notification", null);
            if (cursor.moveToFirst()) {
                alarmsn = Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")) + 1);
            } else {
                alarmsn = "1";
            }
            cursor.close();
            // If the insert throws, the serial number is cleared to "", which setAlarm treats as
            // failure.
            command = "insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg,Notify_TYPE) values(?,?,?,?,? ,'LONGPX' )";
            try {
                this.db.execSQL(command, new Object[]{alarmsn, String.valueOf(hospitalID), regCode, dateNotification, msg});
            } catch (Exception e2) {
                e2.printStackTrace();
                alarmsn = "";
            }
        }
        return alarmsn;
    }

    private void enableNotification() {
        this.progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        // The handler is built here on the UI thread, so its handleMessage runs there even though
        // the worker thread posts to it.
        final Handler uiHandler = new SetAlarmResultHandler();
        new Thread() {
            public void run() {
                if (M17_I03_Refilling_Notification.this.setAlarm()) {
                    uiHandler.sendEmptyMessage(M17_I03_Refilling_Notification.this.setOkCode);
                } else {
                    uiHandler.sendEmptyMessage(M17_I03_Refilling_Notification.this.setFailCode);
                }
            }
        }.start();
    }

    /**
     * Reacts to the enable thread's outcome on the UI thread; like CancelResultHandler, it
     * dismisses the progress dialog first.
     */
    class SetAlarmResultHandler extends Handler {
        SetAlarmResultHandler() {
        }

        public void handleMessage(Message msg) {
            M17_I03_Refilling_Notification.this.progressDialog.dismiss();
            switch (msg.what) {
                case 101:
                    M17_I03_Refilling_Notification.this.linearDateTimeRow.setVisibility(View.VISIBLE);
                    M17_I03_Refilling_Notification.this.mImageLine.setVisibility(View.VISIBLE);
                    // Shows the saved time: the first eight digits become a date with its weekday,
                    // then hours and minutes come from offsets 8–10 and 10–12, so a time ending in
                    // "0730" shows "07:30".
                    M17_I03_Refilling_Notification.this.dateButton.setText(DateUtils.formatDateWithWeekday(M17_I03_Refilling_Notification.this.context, M17_I03_Refilling_Notification.this.alarmTime.substring(0, 8), "yyyy/MM/dd", 1) + " " + String.format("%2s", M17_I03_Refilling_Notification.this.alarmTime.substring(8, 10)) + ":" + String.format("%2s", M17_I03_Refilling_Notification.this.alarmTime.substring(10, 12)));
                    return;
                case 102:
                    // On failure the toggle is flipped back and the time row is hidden, so the
                    // screen shows the reminder as off.
                    M17_I03_Refilling_Notification.this.notifySwitch.setChecked(!M17_I03_Refilling_Notification.this.notifySwitch.isChecked());
                    M17_I03_Refilling_Notification.this.linearDateTimeRow.setVisibility(View.GONE);
                    M17_I03_Refilling_Notification.this.mImageLine.setVisibility(View.GONE);
                    new DialogHelper(M17_I03_Refilling_Notification.this.context).showAlert("", M17_I03_Refilling_Notification.this.getString(R.string.RefillingList_SettingNotifyFail), M17_I03_Refilling_Notification.this.getString(R.string.sure), null);
                    return;
                default:
                    return;
            }
        }
    }

    // Stores the reminder and schedules a broadcast at the chosen time
    private boolean setAlarm() {
        // The row is saved first; an empty serial number means the database step failed, and
        // nothing is scheduled.
        String msg = this.notifyMessage;
        String pid = saveAlarmRecord(this.hospitalID, this.regCode, this.alarmTime, msg);
        if (pid == null || pid.equals("")) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar field constants 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH,
        // HOUR_OF_DAY, MINUTE and SECOND. MONTH is zero-based, hence the minus one, so digits "03"
        // at offsets 4–6 become 2. Seconds are zeroed, so a trailing "0730" becomes 07:30:00 local
        // time.
        calendar.set(1, Integer.valueOf(this.alarmTime.substring(0, 4)).intValue());
        calendar.set(2, Integer.valueOf(this.alarmTime.substring(4, 6)).intValue() - 1);
        calendar.set(5, Integer.valueOf(this.alarmTime.substring(6, 8)).intValue());
        calendar.set(11, Integer.valueOf(this.alarmTime.substring(8, 10)).intValue());
        calendar.set(12, Integer.valueOf(this.alarmTime.substring(10, 12)).intValue());
        calendar.set(13, 0);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("msg", msg);
        b.putString("pid", pid);
        intent.putExtras(b);
        intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
        intent.setPackage(getPackageName());
        // The serial number is the request code, and FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent with that code, so the new extras and time take effect.
        PendingIntent pi = NotifyHelper.getBroadcastPendingIntent(this.context, Integer.valueOf(pid), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService("alarm");
        if (am != null) {
            // Type 0 is AlarmManager.RTC_WAKEUP, a wall-clock time that wakes the device. The
            // method returns true even without an AlarmManager, since the row is already saved.
            am.set(0, calendar.getTimeInMillis(), pi);
        }
        return true;
    }
}
