/*
 * Shows the result of a finished registration from the launching intent's extras and offers a
 * reminder. It proposes a reminder time one hour before the session starts, and it saves the
 * booking locally when auto-save is on. onCreate opens the local database, reads the USERDATA
 * preferences, then calls showRegInfo, which fills the views and calls updateNoonTime to set
 * alarmDateTime; saveRegRecord runs last. alarmDateTime ("yyyyMMddHHmm") is shared state:
 * updateNoonTime and the date picker write it, and scheduleAlarm parses it. On OK, a checked
 * toggle makes scheduleAlarm store a Notification row and set a wake-up alarm before the hospital
 * main screen opens.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import picker.DatePickCallback;

public class M03_I18_Reg_Finished extends ActivityParent implements View.OnClickListener
{
	/**
	 * Registration details copied from the intent extras in onCreate; later code slices opdDate as
	 * yyyyMMdd and parses opdTimeId as an integer, so both must arrive in those forms.
	 */
	private String hospitalId;
	private String    hospitalArea;
	private String    divisionId;
	private String    divisionName;
	private String    doctorId;
	private String    doctorName;
	private String    opdDate;
	private String    opdTimeId;
	private String    roomName;
	private String    regCode;
	private String    regNumber;
	private String    statusMessage;
	private String    patNumber;
	private String    isFirst;
	private String    idType;
	private String    birthday;
	private String    patientName;
	private String    idNumber;
	private String    roomId;
   /**
    * Reminder time shown on the date button, in "yyyy/MM/dd HH:mm" form.
    */
   private String    displayDate;
	private Button dateButton;
	private TextView  consultDateView;
	private TextView  consultNoonView;
	private TextView  doctorView;
	private TextView  consultTypeView;
	private TextView  seqView;
	private TextView  statusMessageView;
	private Button    okButton;
	private ToggleButton    notifyToggle;
	/**
	 * Reminder time as 12 digits "yyyyMMddHHmm"; updateNoonTime sets it, the picker callback
	 * replaces it, and scheduleAlarm reads it.
	 */
	private String alarmDateTime;
	private LinearLayout alarmLayout;
	private SQLiteDatabase database;
	/**
	 * "Y"/"N" flags read from the USERDATA preferences, with defaults "N" for autoSave and "Y" for
	 * AutoNotify.
	 */
	private String autoSave;
	private String AutoNotify;
	
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m03_i18_reg_finished);
		Bundle extras = getIntent().getExtras();

		// One handle is shared by saveRegRecord and saveNotification and stays open until
		// onDestroy closes it.
		this.database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
		
		
		// Each key must match, including case, the key the sending screen used; a missing key
		// leaves the field null.
		hospitalId      = extras.getString("hospitalID");
		hospitalArea    = extras.getString("hospitalName");
		divisionId      = extras.getString("divID");
		divisionName    = extras.getString("divCName");
		doctorId        = extras.getString("doctorID");
		doctorName      = extras.getString("doctorCName");
		opdDate         = extras.getString("OPDDate");
		opdTimeId       = extras.getString("OPDTimeID");
		roomName        = extras.getString("roomCName");
		regCode         = extras.getString("regCode");
		regNumber       = extras.getString("regNumber");
		patNumber       = extras.getString("patNumber");
		isFirst         = extras.getString("isFirst");
		idType          = extras.getString("IDType");
		birthday        = extras.getString("Birthday");
		patientName     = extras.getString("Name");
		idNumber        = extras.getString("IDNO");
		roomId          = extras.getString("roomID");
		statusMessage   = extras.getString("StatusMessage");
		consultDateView = (TextView) findViewById(R.id.txt_m03i18_consult_date);
		consultNoonView = (TextView) findViewById(R.id.txt_m03i18_consult_noon);
		doctorView      = (TextView) findViewById(R.id.txt_m03i18_doctor);
		consultTypeView = (TextView) findViewById(R.id.txt_m03i18_consult_type);
		seqView         = (TextView) findViewById(R.id.txt_m03i18_seq);
		statusMessageView = (TextView) findViewById(R.id.txt_m03i18_status_message);
		okButton        = (Button)   findViewById(R.id.btn_m03i18_ok);
		okButton.setOnClickListener(this);
		dateButton      = (Button)   findViewById(R.id.btn_m03i18_date);
		dateButton.setOnClickListener(this);
		notifyToggle    = (ToggleButton)   findViewById(R.id.tb_m03i18_notifity);
		notifyToggle.setOnClickListener(this);

        // Mode 0 is MODE_PRIVATE.
        SharedPreferences pp = getSharedPreferences("USERDATA", 0);
        autoSave = pp.getString("regAutoSave", "N");
        AutoNotify = pp.getString("AutoNotify","Y");
		// showRegInfo must run before the user can press OK, because it sets alarmDateTime, which
		// scheduleAlarm parses; saveRegRecord runs once per creation of the screen.
		showRegInfo();
		saveRegRecord();
	}

	public void onDestroy()
	{
		if (this.database != null)
		{
			this.database.close();
		}
		super.onDestroy();
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btn_m03i18_ok:
				this.goToMain();
			break;
			case R.id.btn_m03i18_date:
			    this.pickDate();
			break;
			case R.id.tb_m03i18_notifity:
			    this.toggleAlarmVisibility();
			break;
		}
	}

	private void showRegInfo()
	{
		// This first copy of the date is built only to parse a Date for the weekday; characters
		// 0–3, 4–5 and 6–7 of opdDate become year, month and day.
		String showDate = opdDate.substring(0,4) + "/" +
			opdDate.substring(4,6)+ "/" +
			opdDate.substring(6,8);
		SimpleDateFormat df;
		Date d=new Date();
		df= new SimpleDateFormat("yyyy/MM/dd");
		try
		{
			// If parsing fails, d keeps the current time, so the weekday shown is today's.
			d = df.parse(showDate);
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		String weekday = "";
		
		// Date.getDay returns 0 for Sunday through 6 for Saturday; each value picks the matching
		// Chinese weekday character.
		switch (d.getDay())
		{
			case 0:
				weekday = "日";
			    break;
			case 1:
				weekday = "一";
				break;
			case 2:
				weekday = "二";
				break;
			case 3:
				weekday = "三";
				break;
			case 4:
				weekday = "四";
				break;
			case 5:
				weekday = "五";
				break;
			case 6:
				weekday = "六";
				break;
		}
		showDate = this.opdDate.substring(0,4) + "/" + 
		               this.opdDate.substring(4,6) + "/" +
		               this.opdDate.substring(6,8) ;
		showDate += " (星期"+ weekday +")";
		consultDateView.setText(showDate);

		Resources resource = getResources();
		String[] noonTypes = resource.getStringArray(R.array.noonTypes);

		// The array is read at opdTimeId + 1, so opdTimeId "0" shows element 1 and element 0 is
		// never shown here.
		consultNoonView.setText(noonTypes[Integer.valueOf(opdTimeId) + 1]);
		doctorView.setText(doctorName);
		consultTypeView.setText(roomName);
		this.seqView.setText(regNumber);
		this.statusMessageView.setText(this.statusMessage);
		TextView  H_area      = (TextView) findViewById(R.id.txt_m03i18_Hospital_Area);
		H_area.setText(this.hospitalArea);
		// This only turns the toggle on; otherwise it keeps its layout state. The next call then
		// shows or hides the alarm row to match that state.
		if ( "Y".equals(AutoNotify)) this.notifyToggle.setChecked(true);
		this.toggleAlarmVisibility();
		this.updateNoonTime();
	}
	
	
	/**
	 * Picks the session start-time table by the position of hospitalId in the hospital_id array:
	 * positions 0, 1 and 2 have their own arrays and every later position shares the default one.
	 * Without a match, noonTimes stays empty.
	 */
	private void updateNoonTime()
	{
		Resources resource    = getResources();
		String[] hospitalIds = resource.getStringArray(R.array.hospital_id);
		String[] noonTimes   = new String[] {};
		
		// The loop does not stop at a match, so if an id were listed twice, the last match would
		// decide.
		for ( int i=0;i < hospitalIds.length;i++)
		{
			if ( hospitalIds[i].equals(this.hospitalId))
			{
				if ( i == 0 )
				{
					noonTimes = resource.getStringArray(R.array.noon_time_start_0); 
				}
				else
				{
				    switch (i)
				    {
				    	case 1:
				    		noonTimes = resource.getStringArray(R.array.noon_time_start_1);
				    		break;
				    	case 2:
				    		noonTimes = resource.getStringArray(R.array.noon_time_start_2);
				    	break;	
				    	default:
				    		noonTimes = resource.getStringArray(R.array.noon_time_start_default);
				    	break;
				    }
				}
			}
		}
		// Entries are read as "HHmm", so appending one to the 8-digit date gives 12 digits; for
		// example, "0830" gives hour 08 and minute 30.
		String time   = noonTimes[Integer.valueOf(opdTimeId) + 1];
		String datetime = opdDate + time;
		
		// The calendar starts at the current time, so seconds and milliseconds stay at their
		// current values; MONTH is zero-based, hence the -1.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR,Integer.valueOf(datetime.substring(0,4)));
		cal.set(Calendar.MONTH,Integer.valueOf(datetime.substring(4,6))-1);
		cal.set(Calendar.DATE,Integer.valueOf(datetime.substring(6,8)));
		cal.set(Calendar.HOUR_OF_DAY,Integer.valueOf(datetime.substring(8,10)));
		cal.set(Calendar.MINUTE,Integer.valueOf(datetime.substring(10,12)));
		// default alarm one hour before the session starts
		cal.add(Calendar.HOUR_OF_DAY,-1); 
		// The subtraction rolls back across midnight, so a 00:30 session gives 23:30 on the
		// previous day and 08:30 gives 07:30.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		String dateString = sdf.format(cal.getTime());
		alarmDateTime = dateString;
		this.displayDate = formatDateTime(dateString);
		this.dateButton.setText(this.displayDate);
		
		
	}
	
	
	/**
	 * The layout is looked up on every call; GONE both hides the alarm row and removes its space
	 * from the layout.
	 */
	private void toggleAlarmVisibility()
	{
		int vv = View.GONE;

		if ( this.notifyToggle.isChecked())
		{
			vv = View.VISIBLE;
			alarmLayout = (LinearLayout) findViewById(R.id.tbr_m03i18_alarm_datetime);
		}
		else
		{
			alarmLayout = (LinearLayout) findViewById(R.id.tbr_m03i18_alarm_datetime);
		}
		alarmLayout.setVisibility(vv);
	}

	
	/**
	 * The alarm is scheduled only if the toggle is checked when OK is pressed; startActivity does
	 * not finish this activity.
	 */
	private void goToMain()
	{
		if ( this.notifyToggle.isChecked())
		{
			this.scheduleAlarm();
		}
		Bundle extras = new Bundle();
		extras.putString("hospital", this.hospitalId);
		Intent it = new Intent(this,M01_I03_HospitalMain.class);
		it.putExtras(extras);
		startActivity(it);
	}

	
	private void pickDate()
	{
		// The current alarmDateTime is passed as the starting value; on a cancelled or empty
		// result the callback changes nothing, so the earlier reminder time stays.
		DateUtils.DialogHelper.showDateTimePicker(this, alarmDateTime, new DatePickCallback(){
			@Override
			public void onDatePicked(int t, int resultCode, String date)
			{
				if((resultCode == android.app.Activity.RESULT_OK) && (date != null) && !date.equals(""))
				{
				    // The picker result is read in the "yyyy/MM/dd/HH/mm" form; the date part and
				    // the time part are formatted separately and joined with a space.
				    displayDate = DateUtils.formatDateWithPattern(context,date,"yyyy/MM/dd/HH/mm","yyyy/MM/dd", 5) + " " + DateUtils.formatDateWithPattern(context,date,"yyyy/MM/dd/HH/mm","HH:mm", 99);
				    // Re-encoded into the 12-digit form that scheduleAlarm slices.
				    alarmDateTime = DateUtils.formatDateWithPattern(context,date,"yyyy/MM/dd/HH/mm","yyyyMMddHHmm", 99);
					dateButton.setText(displayDate);
				}
			}
		});
	}
	
	
	/**
	 * Turns "yyyyMMddHHmm" into "yyyy/MM/dd HH:mm"; for example, a time part of "0730" becomes
	 * "07:30". The input must have at least 12 characters.
	 */
	private String formatDateTime(String stringDateTime)
	{
		String r = "";
		r = stringDateTime.substring(0,4) + "/" + stringDateTime.substring(4,6) + "/" + stringDateTime.substring(6,8)+ " " + stringDateTime.substring(8,10) + ":" + stringDateTime.substring(10,12);
		return r;
	}
	
	/**
	 * Inserts or updates a Notification row keyed by hospital and regCode, and returns its alarmsn
	 * as a string; scheduleAlarm uses that value as the pending-intent request code.
	 */
	private String  saveNotification(String hospital_id, String regCode,  String alertTime, String msg)
	{
		String r;
		Cursor cursor;
		
		cursor = this.database.rawQuery("select alarmsn from Notification where  hospitalID = ? " + " and  regCode= ? " ,
				new String[] { String.valueOf(hospital_id), String.valueOf(regCode) });
		
		// If a row exists, its alarmsn is reused and only date_notification changes; msg keeps its
		// earlier text.
		if ( cursor.moveToFirst())
		{
			r = Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")));
			String sql = "update Notification set date_notification=? where alarmsn=? and hospitalid=? ";
			try
			{
				this.database.execSQL(sql, new Object[] { String.valueOf(alertTime), r, String.valueOf(hospital_id) });
			}
			catch (Exception e)
			{
		    	e.printStackTrace();
			}
		}
		else
		{
			cursor.close();
			// max() without GROUP BY always returns exactly one row, so the new id is the largest
			// stored alarmsn plus one.
			cursor = this.database.rawQuery("select max(alarmsn) as alarmsn from Notification", null);
		
			if ( cursor.moveToFirst())
			{
				r = Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")) + 1 );
			}
			else
			{
			    r = "1";
			}
			// Notify_TYPE is fixed to 'REG' for rows written here.
			String sql = "insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg,Notify_TYPE) values("
							+ "?,"
							+ "?,"
							+ "?,"
							+ "?,"
							+ "? ,'REG' )";
			try
			{
				this.database.execSQL(sql, new Object[] {
						r,
						String.valueOf(hospital_id),
						String.valueOf(regCode),
						String.valueOf(alertTime),
						String.valueOf(msg) });
			}
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		}
		// Closes whichever cursor is current; the lookup cursor of the insert branch was already
		// closed before it was reassigned.
		cursor.close();
		
		return r;
	}	

	
	/**
	 * Builds the reminder text, stores it through saveNotification, then sets an RTC_WAKEUP alarm
	 * for alarmDateTime. The date line is read from consultDateView, so showRegInfo must have run
	 * first.
	 */
	private void scheduleAlarm()
	{
		Resources resource = getResources();
		String[] noonTypes = resource.getStringArray(R.array.noonTypes);
		String mesg    = "院區 : " + this.hospitalArea
        		         +"\n日期 : " + this.consultDateView.getText().toString() 
						 +"\n午別 : " + noonTypes[Integer.valueOf(this.opdTimeId) + 1]
						 +"\n醫師 : " + this.doctorName
						 +"\n診別 : " + this.roomName
        		         +"\n序號 : " + this.regNumber;
		String notifyId = saveNotification(this.hospitalId,this.regCode,this.alarmDateTime,mesg);
		Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,Integer.valueOf(this.alarmDateTime.substring(0,4)));
        cal.set(Calendar.MONTH,Integer.valueOf(this.alarmDateTime.substring(4,6)) - 1);
        cal.set(Calendar.DATE,Integer.valueOf(this.alarmDateTime.substring(6,8)));
        cal.set(Calendar.HOUR_OF_DAY,Integer.valueOf(this.alarmDateTime.substring(8,10)));
        cal.set(Calendar.MINUTE,Integer.valueOf(this.alarmDateTime.substring(10,12)));
        // Seconds are zeroed but milliseconds keep their current value, so the alarm falls within
        // the chosen minute.
        cal.set(Calendar.SECOND,0);
        
        Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("msg", mesg);
		extras.putString("pid",notifyId);
		intent.putExtras(extras);
	    // setPackage limits the broadcast to components inside this app's package.
	    intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
	    intent.setPackage(this.getPackageName());
	    PendingIntent pendingIntent = NotifyHelper.getBroadcastPendingIntent(this, Integer.valueOf(notifyId), intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // Without an alarm service, nothing is scheduled, but the Notification row has already
	    // been saved.
	    if ( am != null )
	    {
	    	long t = cal.getTimeInMillis();
		    am.set(AlarmManager.RTC_WAKEUP, t, pendingIntent);
	    }
	}
	
	

	/**
	 * Writes the booking to REG_RECORD only when autoSave is "Y". Deleting before inserting leaves
	 * one row for each hospital, division, date, doctor and user id.
	 */
	private void saveRegRecord()
	{
		if ("Y".equals(this.autoSave))
		{
			String sql;
			String userId;
			String idt;

			// Without a patient number, the upper-cased ID number and the chosen ID type identify
			// the user; with one, the patient number is used and the type is "C".
			if (this.patNumber.equals(""))
			{
				userId = this.idNumber.toUpperCase();
				idt = this.idType;
			}
			else
			{
				userId = this.patNumber;
				idt = "C";
			}
			sql = "DELETE "
				  + "FROM REG_RECORD "
				  + "WHERE HOSPITAL=? "
				  + "AND DEPTCODE=? "
				  + "AND DATE=? "
				  + "AND DOCTORID=? "
				  + "AND IDNAMBER=? ";
			this.database.execSQL(sql, new Object[] {
					String.valueOf(this.hospitalId),
					String.valueOf(this.divisionId),
					String.valueOf(this.opdDate),
					String.valueOf(this.doctorId),
					userId });
			// HH counts hours 0 to 23, so a record made at 00:05:09 gets the time part 000509.
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			Date d = new Date();
			sql = "INSERT INTO REG_RECORD "
				  + "(HOSPITAL,DEPTCODE,DEPTNAME,DATE,DOCTOR,DOCTORID,IDNAMBER,BIRTHDAY,OPDTIMEID,USERNAME,IDTYPE ,PATNUMBER ,ISFIRST ,REC_DATETIME ) "
				  + "VALUES "
			      + "(?,?,?,?,?,?,?,?,?,? ,? ,? ,? ,? ) ";
			// Only the statement text is logged, not the bound values.
			android.util.Log.v("SQL",sql);
			this.database.execSQL(sql, new Object[] {
			        String.valueOf(this.hospitalId),
			        String.valueOf(this.divisionId),
			        String.valueOf(this.divisionName),
			        String.valueOf(this.opdDate),
			        String.valueOf(this.doctorName),
			        String.valueOf(this.doctorId),
			        userId,
			        String.valueOf(this.birthday),
			        String.valueOf(this.opdTimeId),
			        String.valueOf(this.patientName),
			        String.valueOf(idt),
			        this.patNumber,
			        String.valueOf(this.isFirst),
			        df.format(d) });
		}
	}
	
}
