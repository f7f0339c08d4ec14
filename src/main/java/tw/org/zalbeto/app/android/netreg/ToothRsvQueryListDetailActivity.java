/*
 * Shows one dental appointment passed in the intent and lets the user turn its reminder on or off
 * and choose the reminder's date and time. The record's store key is the ID number, chart number
 * and scheduling date joined together. onCreate loads that record, sets the calendar to 07:30 on
 * the appointment day or to the stored alert time when the reminder is on, and then sets the
 * toggle. Toggling or choosing a time writes alertTime and isNotify at once and asks
 * ToothAlarmHelper to schedule or cancel alarms. The shared calendar holds the pending time
 * between the date and time dialogs.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ToothRsvQueryListDetailActivity extends AppCompatActivity{
	Button backButton;
	Button noteButton;
	Button dateTimeButton;
	Button confirmButton;

	ToggleButton notifyToggle;

	LinearLayout notePanel;
	LinearLayout notifyPanel;
	
	String hospitalId;
	String hospitalName;
	String idNumber;
	String birthday;
	String classify;
	String schedulingDate;
	String desc;
	String chartNo;

	/**
	 * The alert time being edited; the pickers change it in place, and sdf formats it for storage.
	 */
	Calendar calendar;
	ToothRsvStore db;

	TextView hospitalNameText;
	TextView classifyText;
	TextView dateText;
	TextView descText;
	TextView noteText;
	Button mainButton;

	/**
	 * Starts at 1, so the first toggleNote raises it to 2 and hides the note.
	 */
	int noteToggleCount = 1;

	/**
	 * Format of stored alertTime values, used both to write them and, through this.sdf in
	 * onCreate, to parse them back past the local yyyy/MM/dd format there.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

	/**
	 * Confirm leaves just like back, because each change is stored the moment it is made.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			switch(v.getId()){
				case R.id.btnMain:
					openHospitalMain();
					break;

				case R.id.btnBack:
					onBackPressed();
					break;

				case R.id.btnShowNote:
					toggleNote();
					break;

				case R.id.btnDateTime:
					showDatePicker();
					break;

				case R.id.btnConfirm:
					onBackPressed();
					break;
			}
		}
	};

	CompoundButton.OnCheckedChangeListener notifyCheckListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked){
			switch (btn.getId()){
				case R.id.tbNotify:
					// Turning the toggle on stores the calendar's current time as alertTime, sets
					// isNotify to "1", reschedules alarms and shows that time on the button.
					if(isChecked){
						notifyPanel.setVisibility(View.VISIBLE);
						String schDateAlert = sdf.format(calendar.getTime());
						db.updateField(idNumber + chartNo + schedulingDate,"alertTime", schDateAlert);
						db.updateField(idNumber + chartNo + schedulingDate,"isNotify", "1");
						ToothAlarmHelper.scheduleAlarms(ToothRsvQueryListDetailActivity.this);
						dateTimeButton.setText(formatDisplayDate(calendar.getTime()));

						// The store dump runs only when the demo tag is loggable at DEBUG level.
						if(Log.isLoggable("demo", Log.DEBUG)) {
							Map<String, ?> rsvMap = db.getPrefs().getAll();
							for(Map.Entry<String, ?> entry : rsvMap.entrySet()) {
								String key = entry.getKey();
								db.load(key);
								Log.d("demo",entry.getValue().toString());
							}
						}
					}
					else{
						// Turning the toggle off sets isNotify to "0" and cancels this record's
						// alarm; alertTime stays stored.
						notifyPanel.setVisibility(View.GONE);
						db.updateField(idNumber + chartNo + schedulingDate,"isNotify", "0");
						ToothAlarmHelper.cancelAlarm(ToothRsvQueryListDetailActivity.this,
								idNumber + chartNo + schedulingDate);

						if(Log.isLoggable("demo", Log.DEBUG)) {
							Map<String, ?> rsvMap = db.getPrefs().getAll();
							for(Map.Entry<String, ?> entry : rsvMap.entrySet()) {
								String key = entry.getKey();
								db.load(key);
								Log.d("demo",entry.getValue().toString());
							}
						}
					}
					break;
			}
		}
	};

	/**
	 * Sets only the day and keeps the calendar's time, then opens a 24-hour time picker seeded
	 * with that time; nothing is stored until a time is chosen.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int y, int m, int d) {
			calendar.set(y, m, d);
			TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					calendar.set(Calendar.HOUR_OF_DAY, hour);
					calendar.set(Calendar.MINUTE, minute);
					// Seconds are zeroed, so the stored value is exactly hour:minute:00.
					calendar.set(Calendar.SECOND, 0);
					String schDateAlert = sdf.format(calendar.getTime());
					db.updateField(idNumber + chartNo + schedulingDate,"alertTime", schDateAlert);
					// Choosing a time also sets isNotify to "1" in the store; the toggle itself is
					// not changed here.
					db.updateField(idNumber + chartNo + schedulingDate,"isNotify", "1");
					ToothAlarmHelper.scheduleAlarms(ToothRsvQueryListDetailActivity.this);

					if(Log.isLoggable("demo", Log.DEBUG)) {
						Map<String, ?> rsvMap = db.getPrefs().getAll();
						for(Map.Entry<String, ?> entry : rsvMap.entrySet()) {
							String key = entry.getKey();
							db.load(key);
							Log.d("demo",entry.getValue().toString());
						}
					}
					dateTimeButton.setText(formatDisplayDate(calendar.getTime()));
				}
			};
			TimePickerDialog dialog = new TimePickerDialog(ToothRsvQueryListDetailActivity.this,
					timeSetListener,
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
					true);
			dialog.show();
		}
	};

	private void toggleNote(){
		noteToggleCount++;
		// Even counts hide the panel with the down arrow, and odd counts show it with the up
		// arrow.
		if(noteToggleCount%2 == 0){
			notePanel.setVisibility(View.GONE);
			noteButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_gray_down,0);
		}
		else{
			notePanel.setVisibility(View.VISIBLE);
			noteButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_gray_up,0);
		}
	}

	/**
	 * Removes 星期 from the Taiwan-locale weekday name, so the parentheses hold the day without that
	 * prefix.
	 */
	private String formatDisplayDate(Date date) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd(EEEE) HH:mm", Locale.TAIWAN);
		String dateString = dateformat.format(date);
		return dateString.replace("星期", "");
	}

	private void openHospitalMain(){
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		Intent intent = new Intent();
		intent.setClass(this, M01_I03_HospitalMain.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Shows a DatePickerDialog for the alert date; dates before today
	 * cannot be selected.
	 */
	private void showDatePicker() {
		// Opens on the calendar's day, which is the appointment day or the stored alert day.
		android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(
				this,
				dateSetListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);
		// Prevent users from selecting a date in the past
		dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tooth_rsv_query_list_detail);
		Bundle bundle = this.getIntent().getExtras();
		hospitalId = bundle.getString("hospitalID", "");
		hospitalName = bundle.getString("hospitalName", "");
		idNumber = bundle.getString("IDNumber", "");
		birthday = bundle.getString("Birthday", "");
		classify = bundle.getString("classify", "");
		schedulingDate = bundle.getString("schedulingDate", "");
		desc = bundle.getString("desc", "");
		chartNo = bundle.getString("chartNo", "");

		db = new ToothRsvStore(this);
		calendar = Calendar.getInstance();
		// This local yyyy/MM/dd format parses the scheduling date; on failure the calendar stays
		// at the current date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
		try{
			calendar.setTime(sdf.parse(schedulingDate));
		}catch (ParseException e){
			e.printStackTrace();
		}
		// The default alert time is 07:30:00 on the appointment day, matching formatSchedulingDate
		// in the list screen.
		calendar.set(Calendar.HOUR_OF_DAY, 7);
		calendar.set(Calendar.MINUTE, 30);
		calendar.set(Calendar.SECOND, 0);
		// A stored reminder that is on keeps its own time; one that is off stays off below.
		db.load(idNumber + chartNo + schedulingDate);
		if ("1".equals(db.getIsNotify())) {
			// If the stored alertTime fails to parse, the 07:30 default is kept.
			try {
				calendar.setTime(this.sdf.parse(db.getAlertTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		hospitalNameText = findViewById(R.id.txvHosName);
		classifyText = findViewById(R.id.txvClassify);
		dateText = findViewById(R.id.txvDate);
		descText = findViewById(R.id.txvDesc);
		noteText = findViewById(R.id.txvNote);

		mainButton = findViewById(R.id.btnMain);
		backButton = findViewById(R.id.btnBack);
		noteButton = findViewById(R.id.btnShowNote);
		dateTimeButton = findViewById(R.id.btnDateTime);
		notifyToggle = findViewById(R.id.tbNotify);
		notePanel = findViewById(R.id.lynNote);
		notifyPanel = findViewById(R.id.lynNotify);
		confirmButton = findViewById(R.id.btnConfirm);

		mainButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		dateTimeButton.setOnClickListener(clickListener);
		noteButton.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		notePanel.setOnClickListener(clickListener);
		// The listener is attached before setChecked. If the layout leaves the toggle unchecked,
		// opening this screen fires it and enables the reminder at the current calendar time,
		// unless the record is stored with isNotify "0".
		notifyToggle.setOnCheckedChangeListener(notifyCheckListener);

		// Any stored value other than "0", including null, checks the toggle.
		notifyToggle.setChecked(!"0".equals(db.getIsNotify()));

		hospitalNameText.setText(hospitalName);
		classifyText.setText(classify);
		dateText.setText(schedulingDate);
		descText.setText(desc);
		// The note panel shows desc, the same text as the description field.
		noteText.setText(desc);
	}
}
