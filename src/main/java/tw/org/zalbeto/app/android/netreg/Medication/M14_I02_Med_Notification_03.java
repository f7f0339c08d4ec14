/*
 * Shows one prescribed drug's dosing details and lets the user manage its reminder times.
 * loadExtras reads the prescription from the launching Intent and builds the SQLite filter,
 * initViews fills the screen from those values, and loadAlarms then reads the matching rows. It
 * must run in that order because each step uses what the one before it set. The times and
 * enabledFlags lists stay parallel to records by index. Every edit (master toggle, per-row toggle,
 * time picker, ringtone pick) ends in saveAlarms. saveAlarms copies each row with the new values
 * and hands the copies to SaveThread. After the database update, TableListener calls
 * scheduleAlarms, and handler then reloads records and redraws the list on the main thread.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;

import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.Model.CommonDate;
import tw.org.zalbeto.app.android.netreg.Model.MyListener;
import tw.org.zalbeto.app.android.netreg.Model.SingleLineTextView;
import tw.org.zalbeto.app.android.netreg.R;

/**
 * 投藥通知
 */
public class M14_I02_Med_Notification_03 extends ActivityParent implements OnClickListener {
    /**
     * Used by SaveThread and TableListener to update rows and to find related alarms, so it is
     * package-visible.
     */
    DB_MedNotify_Helper dbHelper;
    private RingtonePicker ringtonePicker;

    /**
     * HHmm strings, one per row of records at the same index; the time picker and applyAlarmTime
     * edit these before saving.
     */
    private ArrayList times;
    /**
     * Per-slot "Y"/"N" flags, kept parallel to times and records.
     */
    private ArrayList enabledFlags;
    /**
     * Rows returned by queryJoined; each save copies row i from here, so these lists must keep the
     * same length and order.
     */
    private ArrayList records;

    /**
     * Shared with SaveThread, which passes it to the update, and with handler, which reloads from
     * it.
     */
    SQLiteDatabase database;
    private String whereClause;
    private String[] whereArgs;
    private ListView listView;

    private RelativeLayout layoutNotify;
    private LinearLayout ringLayout;

    private ToggleButton notifyToggle;
    private TextView ringNameView;

    /**
     * Null until a ringtone pick returns; index 0 holds the URI and index 1 the title, as
     * saveAlarms and onActivityResult read them.
     */
    private String[] ringtoneData = null;

    protected AlertDialog timeDialog;
    private View dialogView;

    String hospitalId;
    private String deptId;
    private String deptName;
    private String userName;
    private String mmoNo;
    private String mmoDate;
    private String endDate;
    private String medCode;
    private String productName;
    private String chineseName;
    private String dosageForm;
    private String usageAndDosage;
    private String usage;
    private String day;
    private String time;

    private TextView titleView;

    /**
     * Replaced on each save; SaveThread attaches a TableListener to it before the update runs.
     */
    MyListener listener;
    AlarmAdapter alarmAdapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m14_i02_med_notification_03);

        dbHelper = new DB_MedNotify_Helper(this.context);

        this.loadExtras();
        this.initViews();
        this.loadAlarms();
    }

    /**
     * The values are read only from the extras, so the Intent must carry these keys; Day must
     * parse as an integer, since Integer.valueOf throws on null or non-numeric text.
     */
    private void loadExtras() {
        Bundle bundle = getIntent().getExtras();

        hospitalId = bundle.getString("hospitalID");
        medCode = bundle.getString("MedCode");
        productName = bundle.getString("ProductName");
        chineseName = bundle.getString("ChineseName");
        dosageForm = bundle.getString("DosageForm");
        usageAndDosage = bundle.getString("UsageAndDosage");
        usage = bundle.getString("Usage");
        day = bundle.getString("Day");
        time = bundle.getString("Time");
        deptName = bundle.getString("DEPT_NAME");
        deptId = bundle.getString("DEPT_ID");

        userName = bundle.getString("userName");
        mmoNo = bundle.getString("MMO_NO");
        mmoDate = bundle.getString("MMODate");

        // The last dosing day is derived from the order date and the day count; later checks
        // compare chosen times against this date.
        endDate = CommonDate.getEndDate(mmoDate, Integer.valueOf(day));

        database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
        // The five placeholders are bound by whereArgs in the same order, so one drug line at one
        // dosing time selects its set of reminder slots.
        whereClause = "HOSPITALID = ? and MMODate = ? and MMO_NO = ? and MEDCODE = ? and TIME = ? ";
        whereArgs = new String[]{hospitalId, mmoDate, mmoNo, medCode, time};

    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(chineseName);

        ringNameView = (TextView) findViewById(R.id.ring_name);
        listView = (ListView) findViewById(R.id.list_view);
        ringLayout = (LinearLayout) findViewById(R.id.layout_ring);
        ringLayout.setOnClickListener(this);

        layoutNotify = (RelativeLayout) findViewById(R.id.layout_notifyAndRing);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        SingleLineTextView hnView = (SingleLineTextView) findViewById(R.id.ChineseName);
        hnView.setText(chineseName);

        SingleLineTextView patientNameView = (SingleLineTextView) findViewById(R.id.ProDuctName);
        patientNameView.setText(productName);

        SingleLineTextView medStartView = (SingleLineTextView) findViewById(R.id.MedStart);
        medStartView.setText(DateUtils.formatDateWithWeekday(context, mmoDate, "yyyy/MM/dd", 1));

        SingleLineTextView medEndView = (SingleLineTextView) findViewById(R.id.MedEnd);
        medEndView.setText(DateUtils.formatDateWithWeekday(context, endDate, "yyyy/MM/dd", 1));

        SingleLineTextView dosageFormView = (SingleLineTextView) findViewById(R.id.DosageForm);
        dosageFormView.setText(dosageForm);

        TextView usageView = (TextView) findViewById(R.id.UsageAndDosage);
        usageView.setText(usageAndDosage);

        notifyToggle = (ToggleButton) findViewById(R.id.toggle_notifity);
        notifyToggle.setOnClickListener(this);

        // When compareDate returns false for the start and end dates, the reminder controls are
        // hidden and the master toggle is disabled, so no save can start from here.
        if (!CommonDate.compareDate(mmoDate, endDate)) {
            layoutNotify.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            notifyToggle.setEnabled(false);
        } else {
            layoutNotify.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * textView and toggleView belong to the list row at position; after validation the new time
     * goes through applyAlarmTime, which saves the whole set.
     */
    private void showTimePicker(final TextView textView, int hour, int minute, final ToggleButton toggleView, final int position) {

        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
        timeDialog = new AlertDialog.Builder(this).create();
        timeDialog.setView(dialogView);

        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.tp_time);

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        Button btnOk = (Button) dialogView.findViewById(R.id.btn_date_time_ok);
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing focus commits any value still typed into the picker's fields before
                // they are read.
                timePicker.clearFocus();

                String tHour = String.format("%02d", timePicker.getCurrentHour());
                String tMin = String.format("%02d", timePicker.getCurrentMinute());

                // Joins the end date with HHmm so compareDateTime can judge the chosen time on the
                // last dosing day; if that check fails, the dialog stays open and an alert shows
                // the current time.
                String tStrDateTime = endDate + tHour + tMin;

                if (!CommonDate.compareDateTime(tStrDateTime)) {
                    String tip01 = getString(R.string.MedNotify_SetTimeTip01);
                    String tip02 = getString(R.string.MedNotify_SetTimeTip02);
                    String nowTime = DateUtils.formatNow("yyyy/MM/d HH:mm");

                    DialogHelper dialog = new DialogHelper(context);
                    dialog.showAlert("", tip01 + " " + nowTime + " " + tip02, getString(R.string.sure), null);

                    return;
                }

                String tNewTime = tHour + tMin;

                // Rejects a time already used by another slot. Example: if slot 0 is "0800" and
                // slot 1 is set to 08:00, the alert shows and nothing is saved. The row's own
                // index is skipped, so picking its current time again is allowed.
                for (int i = 0; i < times.size(); i++) {
                    if (i != position) {
                        if (((String) times.get(i)).equals(tNewTime)) {
                            DialogHelper dialog = new DialogHelper(context);
                            dialog.showAlert("", getString(R.string.MedNotify_SetTimeTip03), getString(R.string.sure), null);
                            return;
                        }
                    }
                }

                textView.setText(tHour + ":" + tMin);
                applyAlarmTime(toggleView, textView, position);
                timeDialog.dismiss();

            }

        });

        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_date_time_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                timeDialog.dismiss();
            }

        });

        timeDialog.show();

    }

    /**
     * 開啟鈴聲選取器
     */
    private void openRingtonePicker() {
        ringtonePicker = new RingtonePicker(this);
        ringtonePicker.openRingtonePicker();
    }

    /**
     * 讀取設定資料
     */
    private void loadAlarms() {
        // The ringtone title and the master flag are read from row 0 only, so every row is treated
        // as sharing them.
        records = DB_MedNotify_Helper.queryJoined(database, whereClause, whereArgs);
        times = new ArrayList();
        enabledFlags = new ArrayList();

        if (records != null && records.size() > 0) {
            String ringtoneTitle = ((ContentValues) records.get(0)).getAsString("RINGTITLE");

            // An empty or null title hides the ringtone name instead of showing an empty label.
            if (ringtoneTitle == null || ringtoneTitle.equals("")) {
                ringNameView.setText(getString(R.string.MedNotify_none));
                ringNameView.setVisibility(View.GONE);
            } else {
                ringNameView.setText(ringtoneTitle);
                ringNameView.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < records.size(); i++) {
                // 時間補足四碼 (HHmm)
                String tTimes = String.format("%-4s", ((ContentValues) records.get(i)).getAsString("SETTIME"));
                // Right-pads the stored time to four characters with zeros, e.g. "12" becomes "12
                // " and then "1200"; getView slices it as HH and mm.
                tTimes = tTimes.replace(' ', '0');

                times.add(tTimes);
                enabledFlags.add(((ContentValues) records.get(i)).getAsString("ENABLE_C"));
            }

            // Throws if ENABLE_P is null, since equals is called on the stored value.
            notifyToggle.setChecked(((ContentValues) records.get(0)).getAsString("ENABLE_P").equals("Y"));

            refreshAlarmList();
        } else {

            // With no matching rows there is nothing to edit, so the controls are hidden just as
            // for a past prescription.
            layoutNotify.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            notifyToggle.setEnabled(false);
        }

    }

    /**
     * 更新設定列表
     */
    private void refreshAlarmList() {

        alarmAdapter = new AlarmAdapter(context);
        if (records != null && records.size() > 0) {
            if (((ContentValues) records.get(0)).getAsString("ENABLE_P").equals("Y")) {
                if (times.size() > 0) {
                    listView.setAdapter(alarmAdapter);
                } else {
                    listView.setAdapter(null);
                }
            } else {

                listView.setAdapter(null);
            }
        } else {

            listView.setAdapter(null);
        }

        // The ringtone row is hidden after each refresh, whatever the branch.
        ringLayout.setVisibility(View.GONE);
        alarmAdapter.notifyDataSetChanged();

    }

    /**
     * 儲存設定
     */
    private void saveAlarms(String notifyEnable) {
        ArrayList valuesList = new ArrayList();

        // Copies every column of each loaded row and overrides only the edited ones, so the update
        // receives complete rows in the same order as records.
        for (int i = 0; i < records.size(); i++) {

            ContentValues values = new ContentValues();

            values.put("_ID", ((ContentValues) records.get(i)).getAsInteger("_ID"));
            values.put("HOSPITALID", ((ContentValues) records.get(i)).getAsString("HOSPITALID"));
            values.put("DEPT_NAME", ((ContentValues) records.get(i)).getAsString("DEPT_NAME"));
            values.put("DEPT_ID", ((ContentValues) records.get(i)).getAsString("DEPT_ID"));
            values.put("ID_NUMBER", ((ContentValues) records.get(i)).getAsString("ID_NUMBER"));
            values.put("USER_NAME", ((ContentValues) records.get(i)).getAsString("USER_NAME"));

            values.put("MEDCODE", ((ContentValues) records.get(i)).getAsString("MEDCODE"));
            values.put("PRODUCTNAME", ((ContentValues) records.get(i)).getAsString("PRODUCTNAME"));
            values.put("CHINESENAME", ((ContentValues) records.get(i)).getAsString("CHINESENAME"));
            values.put("DOSAGEFORM", ((ContentValues) records.get(i)).getAsString("DOSAGEFORM"));
            values.put("USAGEANDDOSAGE", ((ContentValues) records.get(i)).getAsString("USAGEANDDOSAGE"));
            values.put("USAGE", ((ContentValues) records.get(i)).getAsString("USAGE"));
            values.put("DAY", ((ContentValues) records.get(i)).getAsString("DAY"));
            values.put("TIME", ((ContentValues) records.get(i)).getAsString("TIME"));
            values.put("STARTTIME", ((ContentValues) records.get(i)).getAsString("STARTTIME"));
            values.put("ENDTIME", ((ContentValues) records.get(i)).getAsString("ENDTIME"));
            values.put("MMO_NO", ((ContentValues) records.get(i)).getAsString("MMO_NO"));
            values.put("MMODATE", ((ContentValues) records.get(i)).getAsString("MMODATE"));

            values.put("ENABLE_P", notifyEnable);

            // Every save rewrites the ringtone columns. If no ringtone has been picked in this
            // activity instance, the stored RINGURI and RINGTITLE are written back.
            String toneUri = ((ContentValues) records.get(i)).getAsString("RINGURI");
            String toneTitle = ((ContentValues) records.get(i)).getAsString("RINGTITLE");
            if (ringtoneData != null) {
                toneUri = ringtoneData[0].toString();
                toneTitle = ringtoneData[1].toString();
            }
            values.put("RINGURI", toneUri);
            values.put("RINGTITLE", toneTitle);
            values.put("PARENT_KEY", ((ContentValues) records.get(i)).getAsInteger("PARENT_KEY"));
            values.put("CHILD_ID", ((ContentValues) records.get(i)).getAsInteger("CHILD_ID"));
            values.put("SETTIME", (String) times.get(i));

            // OLDSETTIME is added only when the slot's time changed, e.g. stored "0800" with new
            // "0830" puts OLDSETTIME "0800"; unchanged slots carry no such key.
            if (!((String) times.get(i)).equals(((ContentValues) records.get(i)).getAsString("SETTIME"))) {
                values.put("OLDSETTIME", ((ContentValues) records.get(i)).getAsString("SETTIME"));
            }

            values.put("ENABLE_C", (String) enabledFlags.get(i));

            valuesList.add(values);

        }

        // The dialog blocks further input until handler dismisses it after the save succeeds or
        // fails.
        progressDialog = ProgressDialog
                .show(this, "", getString(R.string.MedNotify_Loading), true);

        listener = new MyListener();

        // The update runs on a separate thread; its result returns through TableListener and then
        // handler.
        SaveThread thread = new SaveThread(this, valuesList);
        thread.start();

    }

    /**
     * Receives 0 on a failed update and 1 after alarms are scheduled. It reloads records in both
     * cases, so the list reflects what was actually stored.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();

            records = DB_MedNotify_Helper.queryJoined(database, whereClause, whereArgs);

            switch (msg.what) {
                case 0: {
                    DialogHelper dialog = new DialogHelper(context);
                    dialog.showAlert("", getString(R.string.MedNotify_SettingFail), getString(R.string.sure), null);

                }
                break;
                case 1: {
                    // The master toggle is reset from the stored flag, so it matches the saved
                    // state rather than the last tap.
                    notifyToggle.setChecked(((ContentValues) records.get(0)).getAsString("ENABLE_P").equals("Y"));
                    refreshAlarmList();

                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * 排程設定列表
     */
    final void scheduleAlarms(ArrayList valuesList, ArrayList alarmRecords) {
        if (valuesList != null && valuesList.size() > 0) {
            MyAlarmListener listener = new MyAlarmListener();
            listener.setOnAlarmListener(new MyAlarmListener.OnAlarmListener() {

                @Override
                public void onComplete() {
                    Log.v("OnAlarmSetComplete ", "OK");
                    // Posting to handler moves the UI refresh onto the main thread.
                    handler.sendEmptyMessage(1);

                }

            });

            AlarmScheduler scheduler = new AlarmScheduler(context, alarmRecords, listener);
            // The saved rows are handed to the scheduler together with the related rows it was
            // built with.
            scheduler.setAlarms(valuesList, null, false);

        }
    }

    /**
     * 編輯排程時間
     */
    private void editAlarmTime(TextView textView, ToggleButton toggleView, int position) {
        // Parses the "HH:mm" shown in the row, e.g. "08:30" gives hour 8 and minute 30. Text
        // without exactly one colon falls back to the current time of day.
        String time = textView.getText().toString().trim();
        String[] strArrayTimes = time.split(":");

        int hour;
        int min;
        Calendar ca;

        if (strArrayTimes != null && strArrayTimes.length == 2) {

            hour = Integer.valueOf(strArrayTimes[0]);
            min = Integer.valueOf(strArrayTimes[1]);
        } else {
            ca = Calendar.getInstance();
            hour = ca.get(Calendar.HOUR_OF_DAY);
            min = ca.get(Calendar.MINUTE);
        }

        showTimePicker(textView, hour, min, toggleView, position);

    }

    /**
     * 開啟或關閉投藥提醒
     */
    private void onNotifyToggled() {
        // The toggle has already flipped when the click arrives, so its new state is what gets
        // saved.
        String enable = notifyToggle.isChecked() ? "Y" : "N";
        saveAlarms(enable);
    }

    /**
     * 套用排程設定
     */
    public void applyAlarmTime(ToggleButton toggleView, TextView txtTime, int position) {
        String newTime = txtTime.getText().toString().replace(":", "").trim();
        times.set(position, newTime);

        enabledFlags.set(position, toggleView.isChecked() ? "Y" : "N");

        String enable = notifyToggle.isChecked() ? "Y" : "N";
        saveAlarms(enable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_ring:
                openRingtonePicker();
                break;
            case R.id.toggle_notifity:
                onNotifyToggled();
                break;

            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ringtoneData is replaced by whatever the picker parses, even when the result is not OK.
        String[] retVal = ringtonePicker.parseRingtoneResult(
                requestCode,
                resultCode,
                data);
        ringtoneData = retVal;


        // A confirmed pick is saved with the master flag forced to "Y", and the chosen title is
        // shown.
        if (resultCode == RESULT_OK) {
            String enable = "Y";
            saveAlarms(enable);

            ringNameView.setText(ringtoneData[1]);
            ringNameView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds one row per entry in times, with position used as the index into times, records and
     * enabledFlags; getItem and getItemId are not meaningful here.
     */
    private class AlarmAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AlarmAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return times.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final AlarmViewHolder holder;
            // Recycled rows reuse their holder, and the click listeners are set again on each bind
            // so they capture the current position.
            if (view == null) {
                view = inflater.inflate(R.layout.layout_alarm, null);
                holder = new AlarmViewHolder();
                holder.timeView = (TextView) view.findViewById(R.id.tv_time);
                holder.toggleView = (ToggleButton) view.findViewById(R.id.tb_notifity);
                view.setTag(holder);
            } else {
                holder = (AlarmViewHolder) view.getTag();
            }

            String time = (String) times.get(position);

            // Assumes the four-character HHmm form produced by loadAlarms, e.g. "0830" is shown as
            // "08:30".
            String hour = time.substring(0, 2);
            String min = time.substring(2, 4);

            time = hour + ":" + min;
            // Row state comes from records, which handler reloads after each save, not from
            // enabledFlags.
            boolean enabled = (((ContentValues) records.get(position)).getAsString("ENABLE_C")).equals("Y");

            holder.timeView.setText(time);
            holder.toggleView.setChecked(enabled);

            holder.toggleView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Checks the slot's time on the end date, as the time picker does; if the
                    // check fails, the toggle's automatic flip is undone and nothing is saved.
                    if (!CommonDate.compareDateTime(endDate + (String) times.get(position))) {
                        String tip01 = getString(R.string.MedNotify_SetTimeTip01);
                        String tip02 = getString(R.string.MedNotify_SetTimeTip02);
                        String nowTime = DateUtils.formatNow("yyyy/MM/d HH:mm");

                        ((ToggleButton) v).setChecked(!((ToggleButton) v).isChecked());

                        DialogHelper dialog = new DialogHelper(context);
                        dialog.showAlert("", tip01 + " " + nowTime + " " + tip02, getString(R.string.sure), null);

                        return;
                    }

                    // Passes the holder's views so applyAlarmTime reads this row's current text
                    // and toggle state.
                    applyAlarmTime(holder.toggleView, holder.timeView, position);
                }

            });

            holder.timeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    editAlarmTime((TextView) v, holder.toggleView, position);
                }

            });

            return view;
        }

    }

    public final class AlarmViewHolder {
        TextView timeView;
        ToggleButton toggleView;
    }

}
