/*
 * Shows one long-term prescription order passed in through the launching Intent's extras and lets
 * the user set, move or remove a reminder alarm for it. onCreate reads the extras, opens the local
 * SQLite database, looks for a LONGPX row in the Notification table for this hospital and order to
 * set the toggle, then fills the views and works out the reminder time. The reminder time lives in
 * notifityDate as a twelve-digit yyyyMMddHHmm string shared by findAlarmDateTime, the date picker
 * callback and CreateAlarm. On OK, a checked toggle saves the row and schedules an AlarmManager
 * broadcast keyed by its alarmsn, an unchecked toggle deletes the row and cancels it, and the
 * screen closes.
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

public  class M10_I06_LongPX_Detail extends ActivityParent implements View.OnClickListener {
	

	// Intent傳遞參數
	private String hospitalID ="";
	private String hospitalName="";
	private String IDType="";
	private String IDNumber="";
	private String Birthday="";
	private String strisFirst="";
	private String ChartNo="";
	private String PatientName="";
	private String DeptTel="";
	private String DoctorName="";
	/**
	 * Read by fixed offsets 0-4, 5-7, 8-10, 11-13 and 14-16 as year, month, day, hour and minute,
	 * so it needs one-character separators and at least 16 characters for the default reminder
	 * time.
	 */
	private String StartDate="";
	/**
	 * Only the date part at offsets 0-4, 5-7 and 8-10 is read, so at least 10 characters are
	 * needed.
	 */
	private String EndDate="";
	private String Frequency="";
	private String Memo="";
	private String OrderDeptCode="";
	private String OrderDeptName="";
	private String OrderNumber="";
	private String RegDate="";
	
	
	private Button ButtonShowMemo;
	private boolean memoVisible;
	
	private Button OKButton;
	private ToggleButton NotifityToggleButton;
	/**
	 * The alarmsn of this order's row as a string, "0" when none exists; Cancel_Alarm uses it as
	 * both the row key and the PendingIntent request code.
	 */
	private String alarmID;
	private LinearLayout tblAlarmDateTime;

	private Button btnDate;
	
    /**
     * Opened in onCreate and closed in onDestroy when non-null; every query method assumes it is
     * open.
     */
    private SQLiteDatabase Database;	
    
	/**
	 * Returns the alarmsn of the first LONGPX row matching hospitalid and the OrderNumber field,
	 * or "0" when no row matches.
	 */
	private String   findAlarmsn(String hospitalid,String regCode ) {
        String alarmsns ="0";
        String sql ="";

        sql=  "select alarmsn from Notification where  hospitalID = ?  and  regCode= ?  and Notify_TYPE ='LONGPX' ";
        
        Cursor c=Database.rawQuery(sql, new String[] { String.valueOf(hospitalid), String.valueOf(OrderNumber) });
        if (c.moveToFirst()) {
          alarmsns= Integer.toString( c.getInt(c.getColumnIndex("alarmsn" )));
        }           
        c.close();
        
        return alarmsns;        
	}	    
    
	/**
	 * Reminder time as yyyyMMddHHmm; formatDateStr and CreateAlarm slice it by fixed offsets, so
	 * it must hold at least 12 characters.
	 */
	private String notifityDate;
	private String notifityDateDisp;	

	/**
	 * Turns "yyyyMMddHHmm" into "yyyy/MM/dd HH:mm" for btnDate; shorter input throws.
	 */
	private String formatDateStr(String strDate){
		return strDate.substring(0, 4) + "/" + strDate.substring(4, 6) + "/" + strDate.substring(6, 8) + " " + strDate.substring(8, 10) + ":" + strDate.substring(10, 12);
	}	
	
	/**
	 * Loads the saved reminder time or, when none or an empty one is stored, defaults to one hour
	 * before the hour and minute in StartDate; needs Database and btnDate set up first.
	 */
	private void findAlarmDateTime() {
		
		notifityDate = "";
		
		String cmdSql = "select date_notification from Notification where  hospitalID = ?  and  regCode= ?  and Notify_TYPE ='LONGPX' ";
		
		Cursor c=Database.rawQuery(cmdSql, new String[] { String.valueOf(hospitalID), String.valueOf(OrderNumber) });
		
		if (c.moveToFirst()) {
			notifityDate = c.getString(c.getColumnIndex("date_notification"));
		}
		c.close();
		
		if(notifityDate.equals("")){
					
			
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.valueOf( StartDate.substring(0, 4)).intValue());
			cal.set(Calendar.MONTH, Integer.valueOf( StartDate.substring(5, 7)).intValue() - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf( StartDate.substring(8, 10)).intValue());
			
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf( StartDate.substring(11, 13)).intValue());
			cal.set(Calendar.MINUTE, Integer.valueOf( StartDate.substring(14, 16)).intValue());
			
			//提前一小時
			cal.add(Calendar.HOUR_OF_DAY, -1);
			
			// The one-hour subtraction rolls back across midnight, so a start at 00:30 gives 23:30
			// of the previous day before it is re-encoded.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			notifityDate  = dateFormat.format(cal.getTime());
		}
		
		notifityDateDisp = formatDateStr(notifityDate);
		btnDate.setText(notifityDateDisp);
	}	    


	/**
	 * Opens the hospital main screen with the hospital ID under key "hospital"; this screen is not
	 * finished.
	 */
	private void btnMain_onClick(){
		//回首頁
		Bundle bunParam = new Bundle();
		bunParam.putString("hospital", hospitalID);

		Intent intentHospitalMain = new Intent(M10_I06_LongPX_Detail.this,M01_I03_HospitalMain.class);
		intentHospitalMain.putExtras(bunParam);
		startActivity(intentHospitalMain);
		
	}
		
	private void DisplayData(){
		

		TextView txt_dept = (TextView) findViewById(R.id.txt_m10i06_dept);
		txt_dept.setText(OrderDeptName);
		
		
		TextView txt_m10i06_StartDate = (TextView) findViewById(R.id.txt_m10i06_StartDate);
		// Rebuilds the start and end dates as yyyy/MM/dd from their fixed offsets, dropping any
		// time part.
		txt_m10i06_StartDate.setText( StartDate.substring(0, 4) + "/" + StartDate.substring(5, 7) + "/" + StartDate.substring(8, 10) );		
		
		TextView txt_m10i06_EndDate = (TextView) findViewById(R.id.txt_m10i06_EndDate);
		txt_m10i06_EndDate.setText(  EndDate.substring(0, 4) + "/" + EndDate.substring(5, 7) + "/" + EndDate.substring(8, 10) );	
		
		
		TextView txt_m10i06_Number = (TextView) findViewById(R.id.txt_m10i06_number);
		txt_m10i06_Number.setText( Frequency);		
		
		
		TextView txt_m10i06_OrderNumber = (TextView) findViewById(R.id.txt_m10i06_OrderNumber);
		txt_m10i06_OrderNumber.setText( OrderNumber);		

	
		TextView txt_memo = (TextView) findViewById(R.id.txt_m10i06_memo);
		txt_memo.setText( Memo);		

		
	}
	
	/**
	 * Only shows or hides the time row; the database and alarm change only on OK or a picked date.
	 */
	private void tb_m10i06_notifity_onClick(){
		
		SetVisibility();
	}	
	


	/**
	 * Inserts or updates the LONGPX row for hospitalid and regCode and returns its alarmsn. The
	 * update path rewrites only date_notification, keeping the old msg; SQL exceptions are printed
	 * and swallowed, so the number is returned even if the write failed.
	 */
	private String SaveNotification(String hospitalid,String regCode,String notifityDate,String Notification_msg ) {
	
	        String alarmsns ="0";
	        String sql ="";  
	
	        sql=  "select alarmsn from Notification where  hospitalID = ?  and  regCode= ?  and Notify_TYPE ='LONGPX' ";
	        
	        Cursor c=Database.rawQuery(sql, new String[] { String.valueOf(hospitalid), String.valueOf(regCode) });
	        if (c.moveToFirst()) {
	          alarmsns= Integer.toString( c.getInt(c.getColumnIndex("alarmsn" ))); 
	          c.close();
	          //已存在 ,則 update
	          sql= "update Notification set date_notification=? where alarmsn=?  and Notify_TYPE ='LONGPX' and hospitalid=? ";
	
	          try {   
	              Database.execSQL(sql, new Object[] { String.valueOf(notifityDate), alarmsns, String.valueOf(hospitalid) });
	          } catch (Exception e) {
		              e.printStackTrace();
	          }    
	          
	        }else { 
	         
	              alarmsns = "1";
	              c.close();
	              // The maximum spans rows of every type, so serial numbers are shared with other
	              // reminder kinds: rows holding 1, 2 and 5 give the new row 6.
	              c=Database.rawQuery("select max(alarmsn) as alarmsn from Notification", null);
	              if (c.moveToFirst()) {
	                alarmsns= Integer.toString( c.getInt(c.getColumnIndex("alarmsn" ))+1); 
	              }           
	         
	          c.close();
	          //不存在, 則新增
	         sql="insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg,Notify_TYPE) values(?,?,?,?,? ,'LONGPX' )";
	        
	          try {   
	              Database.execSQL(sql, new Object[] { alarmsns, String.valueOf(hospitalid), String.valueOf(regCode), String.valueOf(notifityDate), String.valueOf(Notification_msg) });
	          } catch (Exception e) {
		              e.printStackTrace();
	          }    
	        	
	        } 
	        
	        return alarmsns;        
	} 		
	

	/**
	 * Builds the reminder text, saves it, and schedules a wake-up broadcast at notifityDate. The
	 * alarmsn is the request code, so a repeat call for the same order replaces the earlier alarm
	 * and extras rather than adding one.
	 */
	private void  CreateAlarm(){

		String noticeMsg;

		noticeMsg = "科別 : " + OrderDeptName + "\n" + "次數 : " + Frequency + "\n" +
				    "開始日期 : " + StartDate.substring(0, 4) + "/" + StartDate.substring(5, 7) + "/" + StartDate.substring(8, 10) + "\n" +
				    "結束日期 : " + EndDate.substring(0, 4) + "/" + EndDate.substring(5, 7) + "/" + EndDate.substring(8, 10) + "\n" +
				    "單號 : " +OrderNumber;
		
		// ####### 先取得通知時間的字串 #######
		String strDateTime = notifityDate;	
		
		

		//儲存通知
		String notifyID =  SaveNotification(hospitalID, OrderNumber, strDateTime, noticeMsg);		
		alarmID = notifyID;
		
		// #### 準備 AlarmManager 的參數 ####
		
		// ##################### 設定通知時間 #####################
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.valueOf( notifityDate.substring(0, 4)).intValue());
		cal.set(Calendar.MONTH, Integer.valueOf( notifityDate.substring(4, 6)).intValue() - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf( notifityDate.substring(6, 8)).intValue());
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf( notifityDate.substring(8, 10)).intValue());
		cal.set(Calendar.MINUTE, Integer.valueOf( notifityDate.substring(10, 12)).intValue());
		// Seconds are zeroed; milliseconds keep the value from the current instant.
		cal.set(Calendar.SECOND, 0);				
		
		// ##################### 創建一個 push 的 Intent #####################
		Intent intent = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("msg",noticeMsg);
		bundle.putString("pid",notifyID);
		intent.putExtras(bundle);				
		
		intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
		// Action and package must match those in Cancel_Alarm for cancellation to find this
		// PendingIntent.
		intent.setPackage(getPackageName());
		
		// ##################### 包裝 intent 至 pendingIntent
		PendingIntent pi = NotifyHelper.getBroadcastPendingIntent(this,Integer.valueOf(notifyID) ,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		// ##################### 產生 AlarmManager 並註冊 pendingIntent #####################
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (am!=null) {
			// Wall-clock wake-up alarm; a time already past fires at once.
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
	 * With alarmID "0" nothing is deleted and the cancel targets request code 0. Extras do not
	 * count in PendingIntent matching, so the bare Intent matches the one CreateAlarm registered.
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
	 * Deletes by alarmsn alone, whatever its Notify_TYPE; exceptions are printed and swallowed.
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
	 * Mirrors the toggle: checked shows the time row, unchecked removes it from layout.
	 */
	private void SetVisibility()	{//檢查  Notification_menu的勾選狀況(展開/折疊)

		if(NotifityToggleButton.isChecked() == true){
			tblAlarmDateTime = (LinearLayout) findViewById(R.id.tbr_m10i06_alarm_datetime);
			tblAlarmDateTime.setVisibility(View.VISIBLE);
		}else{
			tblAlarmDateTime = (LinearLayout) findViewById(R.id.tbr_m10i06_alarm_datetime);
			tblAlarmDateTime.setVisibility(View.GONE);
		}
	}	
	
	
	
	private void btnShowMemo_onClick(){
		//顯示或隱藏備註欄
		memoVisible = !memoVisible;
		showHideMemo();
	}

		
	/**
	 * Also swaps the button's arrow icon between up and down to match the panel.
	 */
	private void showHideMemo()	{//依 memoVisible 展開或折疊備註欄

		LinearLayout ldrug_content;

		if(memoVisible == true)
		{
			ldrug_content = (LinearLayout) findViewById(R.id.l_m10i06_memo);
			ldrug_content.setVisibility(View.VISIBLE);
			ButtonShowMemo.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.arrow_gray_up, 0);
		}
		else
		{
			ldrug_content = (LinearLayout) findViewById(R.id.l_m10i06_memo);
			ldrug_content.setVisibility(View.GONE);
			ButtonShowMemo.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.arrow_gray_down, 0);
		}
	}	
	
	/**
	 * A confirmed, non-empty pick arrives as yyyy/MM/dd/HH/mm, is converted into the display and
	 * storage forms, and CreateAlarm runs at once, saving and scheduling before OK whatever the
	 * toggle says.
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
		
		setContentView(R.layout.m10_i06_long_px_detail);
		
		// Assumes the launching Intent carries extras; each field takes whatever the Bundle holds
		// for its key.
		Bundle bunParam = getIntent().getExtras();

		hospitalID = bunParam.getString("hospitalID");
		hospitalName = bunParam.getString("hospitalName");
		IDType = bunParam.getString("IDType");
		IDNumber = bunParam.getString("IDNumber");
		Birthday = bunParam.getString("Birthday");
		strisFirst = bunParam.getString("strisFirst");
		ChartNo = bunParam.getString("ChartNo");
		PatientName = bunParam.getString("PatientName");
		DeptTel = bunParam.getString("DeptTel");
		DoctorName = bunParam.getString("DoctorName");
		StartDate = bunParam.getString("StartDate");
		EndDate = bunParam.getString("EndDate");
		Frequency = bunParam.getString("Frequency");
		Memo = bunParam.getString("Memo");
		OrderDeptCode = bunParam.getString("OrderDeptCode");
		OrderDeptName = bunParam.getString("OrderDeptName");
		OrderNumber = bunParam.getString("OrderNumber");
		RegDate = bunParam.getString("RegDate");

		
		ButtonShowMemo = (Button) findViewById(R.id.btn_m10i06_show_memo);
		ButtonShowMemo.setOnClickListener(this);

		btnDate = (Button) findViewById(R.id.btn_m10i06_date);
		btnDate.setOnClickListener(this);
		
		NotifityToggleButton = (ToggleButton) findViewById(R.id.tb_m10i06_notifity);
		NotifityToggleButton.setOnClickListener(this);
		
		OKButton = (Button) findViewById(R.id.btn_m10i06_OK);
		OKButton.setOnClickListener(this);
		
		Button btnBack = (Button) findViewById(R.id.btn_m10i06_back);
		btnBack.setOnClickListener(this);
		
		// 首頁 button
		Button btnMain = (Button) findViewById(R.id.btn_m10i06_Main);
		btnMain.setOnClickListener(this);
		
		
		memoVisible = false;
		
        String strDatabasePath = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";
       	// The file is opened at a fixed path in the app's data directory and created if absent.
       	Database = SQLiteDatabase.openOrCreateDatabase(strDatabasePath, null);
		
    	// #############################################
    	// 收尋 alarmID 是否已經存在, 如不存在回傳 0 ，則設為 0 
    	// 如 alarmID 設為 0， 則同時取消 Toggle Button 狀態
    	// #############################################
		alarmID = findAlarmsn(hospitalID, OrderNumber);
        
	       // Checked only when a positive alarmsn was found.
	       if (Integer.valueOf( alarmID) > 0 ){
	        	NotifityToggleButton.setChecked(true);
	        }
	        else{
	        	NotifityToggleButton.setChecked(false);
	        }		
		
		
		// findAlarmDateTime needs btnDate and Database, and SetVisibility reads the toggle set
		// above, so this order must hold.
		DisplayData();
		showHideMemo();
		findAlarmDateTime();
		SetVisibility();
	}

	
	/**
	 * Routes every registered button to its handler; back closes without touching the alarm.
	 */
	@Override
	public void onClick(final View v) {	
		
		switch (v.getId()) {
		case R.id.btn_m10i06_back:
			this.finish();
			break;
		case R.id.tb_m10i06_notifity:
			tb_m10i06_notifity_onClick();
			break;
		case R.id.btn_m10i06_OK:
			OKButton_onClick();
			break;
		case R.id.btn_m10i06_Main:
			btnMain_onClick();
			break;
		case R.id.btn_m10i06_show_memo:
			btnShowMemo_onClick();
			break;
		case R.id.btn_m10i06_date:
			btnDate_onClick();
			break;			
		default:
			break;
		}
	}

	/**
	 * The null check covers a destroy that happens before onCreate opened the database.
	 */
	@Override
	public void onDestroy() {
		if (Database != null) {
			Database.close();
		}
		super.onDestroy();
	}
}
