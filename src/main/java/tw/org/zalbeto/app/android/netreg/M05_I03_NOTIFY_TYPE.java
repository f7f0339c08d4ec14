/*
 * Menu screen that lists the notification categories, shows a count for each, and opens the
 * matching list when a row is tapped. The REG, EXAM and LONGPX counts come from Notification rows
 * dated after the current minute and are computed once in onCreate. The medication count comes
 * from a join over the enabled MED_NOTIFICATION rows for the hospital. The dental and cancer
 * counts are the number of entries in two SharedPreferences stores. The medication, dental and
 * cancer counts are recomputed in onResume, so they update when the user returns to this screen.
 * The database opened in onCreate is closed in onDestroy.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class M05_I03_NOTIFY_TYPE extends ActivityParent implements
		View.OnClickListener {
	private SQLiteDatabase DB;
	private TableRow trRow, trExam, trLongPx,trMed;
	/**
	 * Rows and counters for the locally stored dental and cancer reservation notices.
	 */
	TableRow trToothRsvRow,trCancerRsvRow;
	TextView txvToothRsvNoticeCount,txvCancerRsvNoticeCount;
	private String hospitalId = "", hospitalName = "";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tr_m05i03_Reg: {
			toNoticesList("REG");
		}
			break;
		case R.id.tr_m05i03_Exam: {
			toNoticesList("EXAM");
		}
			break;
		case R.id.tr_m05i03_LongPx: {
			toNoticesList("LONGPX");
		}
			break;
		case R.id.tr_m05i03_Med:{
			toMedRecList();
		}
			break;
		case R.id.btn_m05i03_back: {
			finish();
		}
			break;
		case R.id.btn_m05i03_main: {
			toMainMenu();
		}
			break;
		case R.id.trToothRsv:
			openToothRsvList();
			break;
		case R.id.trCancerRsv:
			openCancerRsvList();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m05_i03_notify_type_list);

		// Requires extras carrying "hospitalID"; getExtras returns null if the intent has none.
		Bundle extras = getIntent().getExtras();
		hospitalId = extras.getString("hospitalID");
		hospitalName = extras.getString("hospitalName");
		
		String dbname = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";
		DB = SQLiteDatabase.openOrCreateDatabase(dbname, null);

		// 宣告並初始
		trRow = (TableRow) findViewById(R.id.tr_m05i03_Reg);
		trRow.setOnClickListener(this);
		trExam = (TableRow) findViewById(R.id.tr_m05i03_Exam);
		trExam.setOnClickListener(this);
		trLongPx = (TableRow) findViewById(R.id.tr_m05i03_LongPx);
		trLongPx.setOnClickListener(this);
		
		trMed = (TableRow) findViewById(R.id.tr_m05i03_Med);
		trMed.setOnClickListener(this);
		
		Button btnBack = (Button) findViewById(R.id.btn_m05i03_back);
		btnBack.setOnClickListener(this);

		Button btnMain = (Button) findViewById(R.id.btn_m05i03_main);
		btnMain.setOnClickListener(this);
		
		// These three counts are computed only here, so they are not refreshed when the screen
		// resumes.
		refreshNotifyCounts();//refresh notice count

		// 顯示本機牙科預約通知清單
		trToothRsvRow = (TableRow) findViewById(R.id.trToothRsv);
		trToothRsvRow.setOnClickListener(this);
		
		// 顯示本機癌症預約通知清單
		trCancerRsvRow = (TableRow) findViewById(R.id.trCancerRsv);
		trCancerRsvRow.setOnClickListener(this);
		
		// 顯示通知筆數
		txvToothRsvNoticeCount =(TextView) findViewById(R.id.txvToothRsvNoticeCount);
		txvCancerRsvNoticeCount =(TextView) findViewById(R.id.txvCancerRsvNoticeCount);
		// Must run after the row and counter views are looked up, because it writes to them;
		// onResume repeats it right after creation.
		refreshToothNotices();
		// 癌症部分
		refreshCancerNotices();
	}

	// counts notifications of each type that are not yet due
	private void refreshNotifyCounts() {
		// Timestamps in this fixed-width, 12-digit form compare as strings in time order, so only
		// notifications later than the current minute are counted.
		String curDateTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		String SQL = "";
		SQL = "select count(*) CNT from Notification " + "where "
				+ "date_notification >'"
				+ curDateTime + "' and Notify_TYPE ='REG' " + "order by date_notification";

		Cursor rs = this.DB.rawQuery(SQL, null);
		// count(*) yields one row even when nothing matches, so the usual result is a number,
		// possibly "0".
		if (rs.moveToFirst()) {
			TextView txtCnt = (TextView) this
					.findViewById(R.id.txt_m05i03_RegCount);

			String tmp = rs.getString(rs.getColumnIndex("CNT"));
			txtCnt.setText(tmp);
		} else {
			TextView txtCnt = (TextView) this
					.findViewById(R.id.txt_m05i03_RegCount);
			txtCnt.setText("0");
		}

		SQL = "select count(*) CNT from Notification " + "where "
		+ "date_notification >'" + curDateTime
				+ "' and Notify_TYPE ='EXAM' " + "order by date_notification";

		// The previous cursor is closed before the variable is reused for the next query.
		rs.close();
		rs = this.DB.rawQuery(SQL, null);
		if (rs.moveToFirst()) {
			TextView txtCnt = (TextView) this
					.findViewById(R.id.txt_m05i03_ExamCount);

			String tmp = rs.getString(rs.getColumnIndex("CNT"));
			txtCnt.setText(tmp);
		} else {
			TextView txtCnt = (TextView) this
					.findViewById(R.id.txt_m05i03_ExamCount);
			txtCnt.setText("0");
		}

		SQL = "select count(*) CNT from Notification " + "where "
		+ "date_notification >'" + curDateTime
				+ "' and Notify_TYPE ='LONGPX' " + "order by date_notification";

		rs.close();
		rs = this.DB.rawQuery(SQL, null);
		if (rs.moveToFirst()) {
			TextView txtCnt = (TextView) this
					.findViewById(R.id.txt_m05i03_LongPXCount);

			String tmp = rs.getString(rs.getColumnIndex("CNT"));
			txtCnt.setText(tmp);
		} else {
			TextView txtCnt = (TextView) this
					.findViewById(R.id.txt_m05i03_LongPXCount);
			txtCnt.setText("0");
		}
		rs.close();
	}
	/*
	 * 取得藥物用量通知筆數
	 */
	private void refreshMedCount(){
		String SQL = "";
		// The inner query keeps pairs where both the parent and the time row are enabled and
		// groups them by mmodate and mmo_no. The outer count therefore counts each prescription
		// once, however many enabled times it has.
		SQL = "select count(*) CNT from (select A.ENABLE as ENABLE_P,B.ENABLE as ENABLE_C from MED_NOTIFICATION A " +
		"JOIN MED_NOTIFICATION_TIME B ON A._ID= B.PARENT_KEY where  HOSPITALID = ? and " +
		"ENABLE_P ='Y'  and ENABLE_C ='Y'  group by mmodate,mmo_no ) as c ";
		// hospitalId is bound as a parameter; String.valueOf turns a null id into the text "null".
		Cursor rs = this.DB.rawQuery(SQL, new String[] { String.valueOf(hospitalId) });
		if (rs.moveToFirst()) {
			TextView txtCnt = (TextView) this
					.findViewById(R.id.txt_m05i03_MedCount);

			String tmp = rs.getString(rs.getColumnIndex("CNT"));
			txtCnt.setText(tmp);
		} else {
			TextView txtCnt = (TextView) this
					.findViewById(R.id.txt_m05i03_MedCount);
			txtCnt.setText("0");
		}
		rs.close();
	}

	private void toMedRecList(){
		Bundle b = new Bundle();
		b.putString("hospital", this.hospitalId);
		b.putString("hospitalName", this.hospitalName);

		Intent intent = new Intent(this, M05_I27_MedNotices_List.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	// opens the notice list filtered by the given notify type
	private void toNoticesList(String type) {
		Bundle b = new Bundle();
		b.putString("hospital", this.hospitalId);
		b.putString("hospitalName", this.hospitalName);
		
		// The caller passes REG, EXAM or LONGPX as the filter for the list screen.
		b.putString("NotifyType", type);

		Intent intent = new Intent(this, M05_i26_Notices_List.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	// 回主畫面
	private void toMainMenu() {
		Bundle b = new Bundle();
		b.putString("hospitalID", hospitalId);
		Intent intent = new Intent(this, M01_I03_HospitalMain.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume is the only place the medication count is computed.
		refreshMedCount();
		refreshToothNotices();
		// 癌症預約
		refreshCancerNotices();
	}

	@Override
	protected void onDestroy() {
		DB.close();
		super.onDestroy();
	}
	/**
	 * 顯示本機預約通知清單
	 */
	private void openToothRsvList() {
		Bundle b = new Bundle();
		// isLocal tells the list screen to show the stored reservations.
		b.putBoolean("isLocal", true);
		
		Intent intent = new Intent(this, ToothRsvQueryListActivity.class);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	
	/*
	 * 取出牙科預約通知清單
	 */
	private void refreshToothNotices() {
		SharedPreferences prefs = new ToothRsvStore(this).getPrefs();
		Map<String, ?> map = prefs.getAll(); 
		// The row is clickable only when the store holds at least one entry; the count is the
		// number of keys.
		trToothRsvRow.setClickable(map.size() > 0);
		txvToothRsvNoticeCount.setText(String.valueOf(map.size()));
	}
	
	/**
	 * 顯示本機預約通知清單
	 */
	private void openCancerRsvList() {
		Bundle b = new Bundle();
		b.putBoolean("isLocal", true);
		
		Intent intent = new Intent(this, CancerRsvQueryListActivity.class);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	
	/*
	 * 取出癌症預約通知清單
	 */
	private void refreshCancerNotices() {
		SharedPreferences prefs = new CancerRsvStore(this).getPrefs();
		Map<String, ?> map = prefs.getAll(); 
		// Unlike the dental row, clicks are only turned off when the store is empty; otherwise the
		// row's clickable state is left as it was.
		if (map.size() <= 0) trCancerRsvRow.setClickable(false);
		txvCancerRsvNoticeCount.setText(String.valueOf(map.size()));
	}
}
