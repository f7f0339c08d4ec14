/*
 * Shows one reservation passed in Intent extras and lets the user turn a reminder on or off and
 * pick its date and time. The record is keyed in CancerRsvStore by
 * idNumber+chartNo+schedulingDate. onCreate loads it and seeds calendar with the stored alert time
 * when isNotify is "1", otherwise with the scheduling day at 07:30. It then sets the toggle, whose
 * listener writes isNotify and alertTime and asks CancerAlarmHelper to schedule or cancel alarms.
 * The date picker chains into a time picker that saves the chosen moment the same way. calendar is
 * the state shared by the pickers, the toggle listener and the date button label.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CancerRsvQueryListDetailActivity extends AppCompatActivity{
    Button btnMain;
    Button btnBack;
    Button btnShowNote;
    Button btnDateTime;
    Button btnConfirm;
    ToggleButton notifyToggle;
    TextView hosNameView;
    TextView classifyView;
    TextView dateView;
    TextView descView;
    TextView noteView;
    LinearLayout noteLayout;
    LinearLayout notifyLayout;

    String hospitalId;
    String hospitalName;
    String idNumber;
    String birthday;
    String classify;
    String schedulingDate;
    String description;
    String chartNo;

    /**
     * Starts at 1, so the first tap makes it even and hides the note with a down arrow; the next
     * tap shows it again with an up arrow.
     */
    int noteToggleCount = 1;
    Calendar calendar;
    CancerRsvStore storage;

    private void toggleNote() {
        noteToggleCount++;
        if (noteToggleCount % 2 == 0) {
            noteLayout.setVisibility(View.GONE);
            btnShowNote.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_gray_down, 0);
        } else {
            noteLayout.setVisibility(View.VISIBLE);
            btnShowNote.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_gray_up, 0);
        }

    }

    /**
     * In the Taiwan locale EEEE gives the weekday with a "星期" prefix. Removing it leaves the
     * single day character in the parentheses, for a result of the form "yyyy/MM/dd(一) HH:mm".
     */
    private String formatDisplayDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd(EEEE) HH:mm", Locale.TAIWAN);
        String formattedDate = sdf.format(date);
        return formattedDate.replace("星期", "");
    }

    private void openHospitalMain() {
        Bundle b = new Bundle();
        b.putString("hospitalID", hospitalId);
        // Intent is used to switch from one activity to another.
        Intent drawBloodMain = new Intent(this, M01_I03_HospitalMain.class);
        // add info for next Activity
        drawBloodMain.putExtras(b);
        // opens next Activity
        startActivity(drawBloodMain);
    }

    private void showDatePicker() {

        // The dialog opens on the calendar's current date, which is the saved alert day or the
        // scheduling day.
        DatePickerDialog datePickerDlg = new DatePickerDialog(this,dateSetListener, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        // Earlier days cannot be chosen, while today stays selectable.
        datePickerDlg.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDlg.show();
    }


    /**
     * btnConfirm and btnBack both just go back, since each change is written to storage as it is
     * made. noteLayout is registered too, but its id matches no case, so tapping it does nothing.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnMain:
                    openHospitalMain();
                    break;
                case R.id.btnDateTime:
                    showDatePicker();
                    break;
                case R.id.btnShowNote:
                    toggleNote();
                    break;
                case R.id.btnConfirm:
                case R.id.btnBack:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Both branches address the record with the same idNumber+chartNo+schedulingDate key used by
     * the list screen when saving.
     */
    CompoundButton.OnCheckedChangeListener notifyCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.tbNotify) {
                if (isChecked) {
                    notifyLayout.setVisibility(View.VISIBLE);
                    // Turning the reminder on saves whatever the calendar holds: the stored alert
                    // time, the 07:30 default from onCreate, or a time picked earlier.
                    String timeText = dateTimeFormat.format(calendar.getTime());
                    storage.updateField(idNumber+chartNo+schedulingDate, "alertTime", timeText);
                    storage.updateField(idNumber+chartNo+schedulingDate, "isNotify", "1");
                    // Called after both fields are written to the record.
                    CancerAlarmHelper.scheduleAlarms(CancerRsvQueryListDetailActivity.this);
                    btnDateTime.setText(formatDisplayDate(calendar.getTime()));

                    Map<String, ?> keys = storage.getPrefs().getAll();
                    for(Map.Entry<String, ?> entry : keys.entrySet()) {
                        storage.load(entry.getKey());
                        Log.d("demo", entry.getValue().toString());
                    }
                } else {
                    notifyLayout.setVisibility(View.GONE);
                    storage.updateField(idNumber+chartNo+schedulingDate, "isNotify", "0");
                    // Cancels by the same record key used for storage.
                    CancerAlarmHelper.cancelAlarm(CancerRsvQueryListDetailActivity.this, idNumber+chartNo+schedulingDate);
                    Map<String, ?> keys = storage.getPrefs().getAll();
                    for(Map.Entry<String, ?> entry : keys.entrySet()) {
                        storage.load(entry.getKey());
                        Log.d("demo", entry.getValue().toString());
                    }
                }
            }
        }
    };

    /**
     * Same pattern as the list screen's default alert time, so stored alertTime values parse here.
     * As a field initializer it exists before onCreate uses it.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Only the date is changed; hour and minute keep their previous values until a time is
            // picked. If the time dialog is dismissed, the calendar holds the new date but nothing
            // is saved and the label is unchanged.
            calendar.set(year, month, day);
            // time picker dialog
            TimePickerDialog timePickerDlg = new TimePickerDialog(CancerRsvQueryListDetailActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    String timeText = dateTimeFormat.format(calendar.getTime());
                    storage.updateField(idNumber+chartNo+schedulingDate, "alertTime", timeText);
                    // Picking a time both saves it and marks the reminder on, then reschedules
                    // alarms.
                    storage.updateField(idNumber+chartNo+schedulingDate, "isNotify", "1");
                    CancerAlarmHelper.scheduleAlarms(CancerRsvQueryListDetailActivity.this);
                    Map<String, ?> keys = storage.getPrefs().getAll();
                    for(Map.Entry<String, ?> entry : keys.entrySet()) {
                        storage.load(entry.getKey());
                        Log.d("demo", entry.getValue().toString());
                    }
                    btnDateTime.setText(formatDisplayDate(calendar.getTime()));
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            timePickerDlg.show();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancer_rsv_query_list_detail);

        // getExtras() is dereferenced directly; missing keys fall back to "".
        Bundle bundle = getIntent().getExtras();
        hospitalId    = bundle.getString("hospitalID", "");
        hospitalName  = bundle.getString("hospitalName", "");
        idNumber      = bundle.getString("IDNumber", "");
        birthday      = bundle.getString("Birthday", "");
        classify      = bundle.getString("classify", "");
        schedulingDate= bundle.getString("schedulingDate", "");
        description   = bundle.getString("desc", "");
        chartNo       = bundle.getString("chartNo", "");

        storage = new CancerRsvStore(this);


        // Default reminder time: the scheduling day at 07:30:00. If schedulingDate fails to parse,
        // the calendar keeps the current day and still gets 07:30.
        calendar = Calendar.getInstance();
        DateFormat fromFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);

            try {
            calendar.setTime(fromFormat.parse(schedulingDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        // A stored reminder that is on keeps its own time; one that is off stays off below.
        storage.load(idNumber+chartNo+schedulingDate);
        if ("1".equals(storage.getIsNotify())) {
            try {
                // Replaces the default with the saved alertTime; if that fails to parse, the 07:30
                // default stays.
                calendar.setTime(dateTimeFormat.parse(storage.getAlertTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        hosNameView = findViewById(R.id.txvHosName);
        classifyView = findViewById(R.id.txvClassify);
        dateView = findViewById(R.id.txvDate);
        descView = findViewById(R.id.txvDesc);
        noteView = findViewById(R.id.txvNote);
        btnMain = findViewById(R.id.btnMain);
        btnBack = findViewById(R.id.btnBack);
        btnShowNote = findViewById(R.id.btnShowNote);
        btnDateTime = findViewById(R.id.btnDateTime);
        notifyToggle = findViewById(R.id.tbNotify);
        noteLayout = findViewById(R.id.lynNote);
        notifyLayout = findViewById(R.id.lynNotify);
        btnConfirm = findViewById(R.id.btnConfirm);

        btnMain.setOnClickListener(buttonClickListener);
        btnBack.setOnClickListener(buttonClickListener);
        btnDateTime.setOnClickListener(buttonClickListener);
        btnShowNote.setOnClickListener(buttonClickListener);
        btnConfirm.setOnClickListener(buttonClickListener);
        noteLayout.setOnClickListener(buttonClickListener);
        notifyToggle.setOnCheckedChangeListener(notifyCheckListener);

        // The listener is attached first, so if this call changes the toggle to checked, the
        // listener runs. It then saves the current calendar time as alertTime and schedules
        // alarms. A record stored with isNotify "0" stays off.
        notifyToggle.setChecked(!"0".equals(storage.getIsNotify()));

        hosNameView .setText(hospitalName);
        classifyView.setText(classify);
        dateView    .setText(schedulingDate);
        descView    .setText(description);
        // The note area shows the same description text as descView.
        noteView    .setText(description);

    }
}
