/*
 * Shows one exam appointment passed in through the launching Intent's extras and lets the user
 * set, move or remove a reminder alarm for it. onCreate reads the extras, opens the local SQLite
 * database, looks for an EXAM row in the Notification table for this hospital and order to decide
 * the toggle state, then fills the views and works out the reminder time. The reminder time lives
 * in notifityDate as a twelve-digit yyyyMMddHHmm string, shared by findAlarmDateTime, the date
 * picker callback and CreateAlarm. On OK, a checked toggle saves the row and schedules an
 * AlarmManager broadcast keyed by its alarmsn; an unchecked toggle deletes the row and cancels
 * that broadcast; either way the screen then closes.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import picker.DatePickCallback;

public  class M10_I05_Exam_Detail extends ActivityParent implements View.OnClickListener {
	

	// Intent傳遞參數
	private String hospitalID ="";
	private String hospitalName="";
	private String IDType="";
	private String IDNumber="";
	private String Birthday="";
	private String strisFirst="";
	private String ChartNo="";
	private String CheckTimeAndNote="";
	private String DeptTel="";
	private String DoctorName="";
	private String ExamDate="";
	private String ExamDeptCode="";
	private String ExamDeptName="";
	private String ExamFromType="";
	private String ExamLocation="";
	private String OrderName="";
	private String OrderNumber="";
	private String PatientName="";
	/**
	 * Expected as yyyyMMdd: findAlarmDateTime reads characters 0-4, 4-6 and 6-8 as year, month and
	 * day, while DisplayData and CreateAlarm reformat it only when it is exactly 8 characters
	 * long.
	 */
	private String ExamDay="";
	/**
	 * The first four characters are read as hour and minute; display code turns it into HH:mm only
	 * when it has at least six characters, so "093000" shows as "09:30" and anything shorter is
	 * shown unchanged.
	 */
	private String ExamTime="";
		
	
	private Button ButtonShowMemo;
	/**
	 * Starts false in onCreate, so the memo panel opens collapsed; each tap on the memo button
	 * flips it.
	 */
	private boolean memoVisible;
	
	private Button OKButton;
	private ToggleButton NotifityToggleButton;
	/**
	 * The alarmsn of this exam's Notification row as a string, "0" when none exists; set by
	 * onCreate, replaced by CreateAlarm, and used by Cancel_Alarm both as the row key and as the
	 * PendingIntent request code.
	 */
	private String alarmID;
	private LinearLayout tblAlarmDateTime;
	private Button btnDate;

	/**
	 * Reminder time as yyyyMMddHHmm; every reader slices it by fixed offsets, so it must hold at
	 * least 12 characters before formatDateStr or CreateAlarm run.
	 */
	private String notifityDate;
	/**
	 * Text shown on btnDate, in the form yyyy/MM/dd HH:mm.
	 */
	private String notifityDateDisp;
	
    /**
     * Opened in onCreate and closed in onDestroy; every query method assumes it is open.
     */
    private SQLiteDatabase Database;
    
    
	/**
	 * Returns the alarmsn of the first EXAM row matching hospitalid and the OrderNumber field, or
	 * "0" when no row matches.
	 */
	private String   findAlarmsn(String hospitalid,String regCode ) {
        String alarmsns ="0";
        String sql ="";

        sql=  "select alarmsn from Notification where  hospitalID = ?  and  regCode= ?  and Notify_TYPE ='EXAM' ";
        
        Cursor c=Database.rawQuery(sql, new String[] { String.valueOf(hospitalid), String.valueOf(OrderNumber) });
        if (c.moveToFirst()) {
          alarmsns= Integer.toString( c.getInt(c.getColumnIndex("alarmsn" )));
        }           
        c.close();
        
        return alarmsns;        
	}
	
	/**
	 * Inserts separators into a yyyyMMddHHmm string, turning "yyyyMMddHHmm" into "yyyy/MM/dd
	 * HH:mm"; fewer than 12 characters throws StringIndexOutOfBoundsException.
	 */
	private String formatDateStr(String strDate){
		return strDate.substring(0, 4) + "/" + strDate.substring(4, 6) + "/" + strDate.substring(6, 8) + " " + strDate.substring(8, 10) + ":" + strDate.substring(10, 12);
	}
	
	/**
	 * Loads the saved reminder time for this exam or, when none is saved, defaults to one hour
	 * before the exam, then shows it on btnDate; needs Database and btnDate set up first.
	 */
	private void findAlarmDateTime() {
		
		notifityDate = "";
	
		String cmdSql = "select date_notification from Notification where  hospitalID = ?  and  regCode= ?  and Notify_TYPE ='EXAM' ";
		
		Cursor c=Database.rawQuery(cmdSql, new String[] { String.valueOf(hospitalID), String.valueOf(OrderNumber) });
		
		if (c.moveToFirst()) {
			notifityDate = c.getString(c.getColumnIndex("date_notification"));
		}
		c.close();
		
		// Reached both when no row exists and when the stored value is empty.
		if(notifityDate.equals("")){
			
			// The calendar starts at the current instant, so seconds carry over, but the format
			// below drops them.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.valueOf( ExamDay.substring(0, 4)).intValue());
			cal.set(Calendar.MONTH, Integer.valueOf( ExamDay.substring(4, 6)).intValue() - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf( ExamDay.substring(6, 8)).intValue());
			
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf( ExamTime.substring(0, 2)).intValue());
			cal.set(Calendar.MINUTE, Integer.valueOf( ExamTime.substring(2, 4)).intValue());
			
			//提前一小時
			cal.add(Calendar.HOUR_OF_DAY, -1);
			
			// After the one-hour subtraction, which rolls back across midnight (an exam at 00:30
			// gives 23:30 of the previous day), the time is re-encoded in the same fixed-offset
			// form CreateAlarm parses.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			notifityDate  = dateFormat.format(cal.getTime());
		}
		
		notifityDateDisp = formatDateStr(notifityDate);
		btnDate.setText(notifityDateDisp);
	}	
	
	/**
	 * Opens the hospital main screen with the hospital ID under key "hospital"; this screen stays
	 * on the back stack.
	 */
	private void btnMain_onClick(){
		//回首頁
		Bundle bunParam = new Bundle();
		bunParam.putString("hospital", hospitalID);

		Intent intentHospitalMain = new Intent(M10_I05_Exam_Detail.this,M01_I03_HospitalMain.class);
		intentHospitalMain.putExtras(bunParam);
		startActivity(intentHospitalMain);
		
	}
	
	private void DisplayData(){
		TextView txt_hospital_name = (TextView) findViewById(R.id.txt_m10i05_consult_hospital_area);
		txt_hospital_name.setText(hospitalName);
		
		TextView txt_m10i05_item = (TextView) findViewById(R.id.txt_m10i05_item);
		txt_m10i05_item.setText(OrderName);
		
		TextView txt_m10i05_Date = (TextView) findViewById(R.id.txt_m10i05_Date);
		if (ExamDay.length()==8) {
			// Only an eight-character date gets the weekday form; any other length is shown raw.
			String strFormatDate = DateUtils.formatDateWithWeekday(getApplicationContext(), ExamDay , "yyyy/MM/dd", 1);
			txt_m10i05_Date.setText(strFormatDate);
			
		}else {
			txt_m10i05_Date.setText(ExamDay);
		}
		
		
		TextView txt_m10i05_Time = (TextView) findViewById(R.id.txt_m10i05_Time);
		if (ExamTime.length()>=6) {
			txt_m10i05_Time.setText(ExamTime.substring(0,2) + ":" + ExamTime.substring(2,4));
		}else {
			txt_m10i05_Time.setText(ExamTime);
		}
		
				

		TextView txt_m10i05_position = (TextView) findViewById(R.id.txt_m10i05_position);
		txt_m10i05_position.setText(ExamLocation);
		
		
		TextView txt_m10i05_memo = (TextView) findViewById(R.id.txt_m10i05_memo);
		txt_m10i05_memo.setText(CheckTimeAndNote);
		
	}
	
	/**
	 * Only shows or hides the time row; nothing is saved or cancelled until OK is pressed.
	 */
	private void tb_m10i05_notifity_onClick(){
		
		SetVisibility();
	}

	/**
	 * Inserts or updates the EXAM row for hospitalid and regCode and returns its alarmsn. SQL
	 * exceptions are printed and swallowed, so the returned number is handed back even if the
	 * write failed.
	 */
	private String SaveNotification(String hospitalid,String regCode,String notifityDate,String Notification_msg ) {

        String alarmsns ="0";
        String sql ="";  

        sql=  "select alarmsn from Notification where  hospitalID = ?  and  regCode= ?  and Notify_TYPE ='EXAM' ";
        
        Cursor c=Database.rawQuery(sql, new String[] { String.valueOf(hospitalid), String.valueOf(regCode) });
        if (c.moveToFirst()) {
          alarmsns= Integer.toString( c.getInt(c.getColumnIndex("alarmsn" ))); 
          //已存在 ,則 update
          sql= "update Notification set date_notification=? where alarmsn=?  and Notify_TYPE ='EXAM' and hospitalid=? ";
          c.close();

          try {   
              Database.execSQL(sql, new Object[] { String.valueOf(notifityDate), alarmsns, String.valueOf(hospitalid) });
          } catch (Exception e) {
	              e.printStackTrace();
          }    
          
        }else { 
         
              alarmsns = "1";
              c.close();
              // The maximum is taken over every Notification row of any type, so serial numbers
              // are shared between reminder kinds: with rows holding 1, 2 and 5 the new row gets
              // 6.
              c=Database.rawQuery("select max(alarmsn) as alarmsn from Notification", null);
              if (c.moveToFirst()) {
                alarmsns= Integer.toString( c.getInt(c.getColumnIndex("alarmsn" ))+1); 
              }           
         
              c.close();
          //不存在, 則新增
         sql="insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg,Notify_TYPE) values(?,?,?,?,? ,'EXAM' )";
        
          try {   
              Database.execSQL(sql, new Object[] { alarmsns, String.valueOf(hospitalid), String.valueOf(regCode), String.valueOf(notifityDate), String.valueOf(Notification_msg) });
          } catch (Exception e) {
	              e.printStackTrace();
          }    
        	
        } 
        
        return alarmsns;        
	} 		
	
	/**
	 * Builds the reminder text, saves it through SaveNotification, then schedules a wake-up
	 * broadcast at notifityDate. Because the PendingIntent uses the alarmsn as request code,
	 * calling this again for the same exam replaces the earlier alarm and its extras instead of
	 * adding a second one.
	 */
	private void  CreateAlarm(){

		String noticeMsg;
		String showOrderDateTime;
		String showOrderTime;
		if (ExamDay.length()==8) {
			showOrderDateTime = DateUtils.formatDateWithWeekday(getApplicationContext(), ExamDay , "yyyy/MM/dd" , 1);
		}else {
			showOrderDateTime = ExamDay;
		}
		
		if (ExamTime.length()>=6) {
			showOrderTime = ExamTime.substring(0,2) + ":" + ExamTime.substring(2,4);
		}else {
			showOrderTime = ExamTime;
		}		
		
		// Uses the same date and time formatting rules as DisplayData, so the notification matches
		// the screen.
		noticeMsg = "院區 : " + hospitalName + "\n" + "項目 : " + OrderName + "\n" + "日期 : " + showOrderDateTime + "\n" + "時間 : " + showOrderTime + "\n" + "地點 : " + ExamLocation;
		
		
		// ####### 先取得通知時間的字串 #######
		String strDateTime = notifityDate;		
		
		//儲存通知
		String notifyID =  SaveNotification(hospitalID, OrderNumber, strDateTime, noticeMsg);		
		alarmID = notifyID; 
	
		// ################ 準備 AlarmManager的參數 ################
		
		// 設定通知時間 
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.YEAR, Integer.valueOf( notifityDate.substring(0, 4)).intValue());
		cal.set(Calendar.MONTH, Integer.valueOf( notifityDate.substring(4, 6)).intValue() - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf( notifityDate.substring(6, 8)).intValue());
		
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf( notifityDate.substring(8, 10)).intValue());
		cal.set(Calendar.MINUTE, Integer.valueOf( notifityDate.substring(10, 12)).intValue());
		// Seconds are zeroed; milliseconds keep the value from the current instant.
		cal.set(Calendar.SECOND, 0);				
		
		// 創建一個 push 的 Intent			
		Intent intent = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("msg",noticeMsg);
		bundle.putString("pid",notifyID);
		intent.putExtras(bundle);
		
		intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
		// The action plus the package limit delivery to this app's receiver; Cancel_Alarm must
		// build an Intent with the same action and package for cancel to match.
		intent.setPackage(getPackageName());
		
		
		// 包裝 intent 至 pendingIntent
		PendingIntent pi = NotifyHelper.getBroadcastPendingIntent(this,Integer.valueOf(notifyID) ,intent,PendingIntent.FLAG_UPDATE_CURRENT);        
		
		//產生 AlarmManager 並註冊 pendingIntent
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (am!=null) {
			// RTC_WAKEUP uses wall-clock time and wakes the device; a time already in the past
			// fires at once.
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}
	}
	
	/**
	 * Applies the toggle's final state, even if the date picker already scheduled an alarm, then
	 * closes the screen.
	 */
	private void OKButton_onClick(){

		// 如為開啟, 則需要設定鬧鐘
		if (NotifityToggleButton.isChecked() == true) {
			CreateAlarm();
		} else {
			Cancel_Alarm();
		}
		this.finish();
	}
	

	/**
	 * With alarmID "0" (nothing saved) the delete matches no row and the cancel targets request
	 * code 0. Extras are not part of PendingIntent matching, so this bare Intent still matches the
	 * one CreateAlarm registered.
	 */
	private void Cancel_Alarm() {
		String pid;// alarmId
		pid = alarmID;

		// 刪除 Database 的資料
		DeleteNotification(pid);

		// 取消 notification
		Intent intent = new Intent();
		intent.setPackage(getPackageName());
		intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");

		// 取得 alarm manager
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent sender = NotifyHelper.getBroadcastPendingIntent(this,
				Integer.valueOf(pid), intent, 0);

		if (alarmManager != null) {
			alarmManager.cancel(sender);
		}
	}
	
	/**
	 * Deletes by alarmsn alone, across every Notify_TYPE; exceptions are printed and swallowed.
	 */
	private void DeleteNotification(String alarmsn) {
		
		String cmdSql ="";
		
		cmdSql=  "delete from Notification where alarmsn='" + alarmsn + "' ";
		
		
		try {   
			Database.execSQL(cmdSql);
		} catch (Exception e) {
		    e.printStackTrace();
		}       

		return;		
		
	}
		
		
	/**
	 * Looks the row up again on each call and mirrors the toggle: checked shows the time row,
	 * unchecked removes it from layout.
	 */
	private void SetVisibility()	{//檢查  Notification_menu的勾選狀況(展開/折疊)

		if(NotifityToggleButton.isChecked() == true){
			tblAlarmDateTime = (LinearLayout) findViewById(R.id.tbr_m10i05_alarm_datetime);
			tblAlarmDateTime.setVisibility(View.VISIBLE);
		}else{
			tblAlarmDateTime = (LinearLayout) findViewById(R.id.tbr_m10i05_alarm_datetime);
			tblAlarmDateTime.setVisibility(View.GONE);
		}
	}


	private void btnShowMemo_onClick(){
		//顯示或隱藏備註欄
		memoVisible = !memoVisible;
		showHideMemo();
	}
	
		
	/**
	 * Also swaps the button's right-hand arrow between up and down to match the panel state.
	 */
	private void showHideMemo()	{//依 memoVisible 展開或折疊備註欄

		LinearLayout ldrug_content;

		if(memoVisible == true)
		{
			ldrug_content = (LinearLayout) findViewById(R.id.l_m10i05_memo);
			ldrug_content.setVisibility(View.VISIBLE);
			ButtonShowMemo.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.arrow_gray_up, 0);
		}
		else
		{
			ldrug_content = (LinearLayout) findViewById(R.id.l_m10i05_memo);
			ldrug_content.setVisibility(View.GONE);
			ButtonShowMemo.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.arrow_gray_down, 0);
		}
	}
	
	/**
	 * Opens the picker seeded with the current reminder time. A confirmed, non-empty pick arrives
	 * as yyyy/MM/dd/HH/mm, is converted to the display and storage forms, and CreateAlarm runs at
	 * once, so the new time is saved and scheduled before OK, whatever the toggle state.
	 */
	private void btnDate_onClick( ) {

		DateUtils.DialogHelper.showDateTimePicker(this, notifityDate, new DatePickCallback() {
			
			@Override
			public void onDatePicked(int requestCode, int resultCode, String dateTime) {
				
				if (resultCode == RESULT_OK && dateTime != null && !dateTime.equals("")) {
					notifityDateDisp = DateUtils.formatDateWithPattern(context, dateTime, "yyyy/MM/dd/HH/mm", "yyyy/MM/dd", 5) + 
							" " + DateUtils.formatDateWithPattern(context, dateTime, "yyyy/MM/dd/HH/mm", "HH:mm", 99);

						notifityDate = DateUtils.formatDateWithPattern(context, dateTime, "yyyy/MM/dd/HH/mm", "yyyyMMddHHmm", 99);
						btnDate.setText(notifityDateDisp);

						CreateAlarm();					
				}
				
			}
		});
	
		
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m10_i05_exam_detail);
		
		// Assumes the launching Intent carries extras; each field is overwritten with whatever the
		// Bundle holds for its key.
		Bundle bunParam = getIntent().getExtras();

		hospitalID = bunParam.getString("hospitalID");
		hospitalName = bunParam.getString("hospitalName");
		IDType = bunParam.getString("IDType");
		IDNumber = bunParam.getString("IDNumber");
		Birthday = bunParam.getString("Birthday");
		strisFirst = bunParam.getString("strisFirst");
		hospitalID = bunParam.getString("hospitalID");
		ChartNo = bunParam.getString("ChartNo");
		CheckTimeAndNote = bunParam.getString("CheckTimeAndNote");
		DeptTel = bunParam.getString("DeptTel");
		DoctorName = bunParam.getString("DoctorName");
		ExamDate = bunParam.getString("ExamDate");
		ExamDeptCode = bunParam.getString("ExamDeptCode");
		ExamDeptName = bunParam.getString("ExamDeptName");
		ExamFromType = bunParam.getString("ExamFromType");
		ExamLocation = bunParam.getString("ExamLocation");
		OrderName = bunParam.getString("OrderName");
		OrderNumber = bunParam.getString("OrderNumber");
		PatientName = bunParam.getString("PatientName");
		ExamDay = bunParam.getString("ExamDay");
		ExamTime = bunParam.getString("ExamTime");
		
		
		ButtonShowMemo = (Button) findViewById(R.id.btn_m10i05_show_memo);
		ButtonShowMemo.setOnClickListener(this);

		btnDate = (Button) findViewById(R.id.btn_m10i05_date);
		btnDate.setOnClickListener(this);
		
		NotifityToggleButton = (ToggleButton) findViewById(R.id.tb_m10i05_notifity);
		NotifityToggleButton.setOnClickListener(this);
		
		OKButton = (Button) findViewById(R.id.btn_m10i05_OK);
		OKButton.setOnClickListener(this);
		
		Button btnBack = (Button) findViewById(R.id.btn_m10i05_back);
		btnBack.setOnClickListener(this);
				
		// 首頁 button
		Button btnMain = (Button) findViewById(R.id.btn_m10i05_Main);
		btnMain.setOnClickListener(this);
		
		
		memoVisible = false;

        // Fixed path inside the app's private data directory; the file is created if absent.
        String strDatabasePath = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";
       	Database = SQLiteDatabase.openOrCreateDatabase(strDatabasePath, null);
        
    	// #############################################
    	// 收尋 alarmID 是否已經存在, 如不存在回傳 0 ，則設為 0 
    	// 如 alarmID 設為 0， 則同時取消 Toggle Button 狀態
    	// #############################################
       	alarmID = findAlarmsn(hospitalID, OrderNumber);
        
        // Checked when findAlarmsn returned a positive alarmsn, unchecked for "0".
        if (Integer.valueOf( alarmID) > 0 ){
        	NotifityToggleButton.setChecked(true);
        }
        else{
        	NotifityToggleButton.setChecked(false);
        }
		
        // Order matters: findAlarmDateTime needs btnDate and Database, and SetVisibility reads the
        // toggle state set just above.
        DisplayData();
        showHideMemo();
        findAlarmDateTime();
        SetVisibility();
	}

	@Override
	public void onDestroy() {
		Database.close();
		super.onDestroy();
	}

	
	/**
	 * Routes every registered button to its handler; back only closes the screen without touching
	 * the alarm.
	 */
	@Override
	public void onClick(final View v) {	
		
		switch (v.getId()) {
		case R.id.btn_m10i05_back:
			this.finish();
			break;
		case R.id.tb_m10i05_notifity:
			tb_m10i05_notifity_onClick();
			break;
		case R.id.btn_m10i05_OK:
			OKButton_onClick();
			break;
		case R.id.btn_m10i05_Main:
			btnMain_onClick();
			break;
		case R.id.btn_m10i05_show_memo:
			btnShowMemo_onClick();
			break;
		case R.id.btn_m10i05_date:
			btnDate_onClick();
			break;
		default:
			break;
		}
	}
}
