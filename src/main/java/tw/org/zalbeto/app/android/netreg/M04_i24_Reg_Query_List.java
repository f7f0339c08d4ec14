/*
 * Lists one patient's registrations at one hospital, fetched from a remote service, and offers to
 * copy them into a local SQLite database, where they become visit records and alarms that fire an
 * hour before each session. Each onResume runs loadRegisterList on a worker thread; its Handler
 * fills the list, then checkRegRecords and checkNotifications each may prompt the user, and both
 * prompts lead to addRegRecords. When no patient name came in the intent extras, loadPatientInfo
 * first fetches name and chart number, since the inserted rows store them. The regs array, the db
 * connection opened in onCreate and closed in onDestroy, and the patient fields are shared by all
 * these steps.
 */
package tw.org.zalbeto.app.android.netreg;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import tw.org.zalbeto.app.android.dataclass.CFamilyInfo;
import tw.org.zalbeto.app.android.dataclass.CPatientIsFirst;
import tw.org.zalbeto.app.android.dataclass.CRegisterion;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class M04_i24_Reg_Query_List extends ActivityParent implements View.OnClickListener{
	
	private ListView listView;
	private Button btnBack;
	// Registrations from the last query; the adapter, the row click handler and every database
	// step index into it by position.
	private CRegisterion [] regs;
	private ProgressDialog progressDialog;

	private String hospitalId;
	private String hospitalName;
	private String idType;
	private String idNumber;
	private String birthday;
	// "Y" makes record lookups match on ID number, any other value on chart number.
	private String isFirst;
	private String patientName;
	private String chartNo;
	private TextView txtIDNumber;
	private TextView txtIDType;
	private CPatientIsFirst patientInfo;
	private SQLiteDatabase db;
	// Family list restored from and written back to the "myFamily" preference; reloaded on each
	// inserted record.
	private HashMap familyMap;
	
	// Doubles single quotes so a value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		// String.valueOf turns null into the text "null"; a value such as a'b becomes a''b.
		return String.valueOf(value).replace("'", "''");
	}
	
	// Only checks and prompts; it writes nothing. Rows match on hospital, date and doctor, plus
	// the patient key chosen by isFirst. If even one registration has no row, say two of three
	// already stored, the user is asked about all of them; otherwise the notification check runs
	// instead.
	private void checkRegRecords (){
		boolean isAddRecord =false;
		for (int i = 0; i < regs.length; i++) {
			String sql = "Select count(*) RecCount FROM REG_RECORD WHERE HOSPITAL='" + escapeSql(hospitalId) + "' AND DATE='"
					+ escapeSql(regs[i].OPDDate) + "' AND DOCTORID='" + escapeSql(regs[i].doctorID) + "' ";
			if (this.isFirst.equals("Y")) {
				sql += "AND IDNAMBER='"+ escapeSql(this.idNumber) + "' ";
			} else {
				sql += "AND PATNUMBER='"+ escapeSql(this.chartNo) + "' ";
			}
			Log.v("SQL", sql);
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int recCountTemp = c.getInt(c.getColumnIndex("RecCount"));
				if (recCountTemp == 0) {
					//尚未新增至就診掛號紀錄
					Log.v("Log", "沒在 Rec_record 中");
					isAddRecord=true;
				}
			}
			c.close();
		}
		
		this.progressDialog.dismiss();
		if (isAddRecord){
			AlertDialog.Builder b = new AlertDialog.Builder (M04_i24_Reg_Query_List.this);
			b.setMessage(getResources().getString (R.string.addToRecord ));
			b.setPositiveButton(getResources().getString (R.string.yes ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The insert stores patient name and chart number, so an empty name means both
					// must first be fetched from the service.
					if (patientName.equals("")){
						loadPatientInfo();
					}else{
						addRegRecords ();
					}
				}
			});
			
			b.setNegativeButton(R.string.no ,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			b.create();
			b.show();	

		}else{
			checkNotifications ();
		}
	}
	
	// Runs only when every registration already has a visit record. A registration counts as
	// covered when any Notification row has its hospital and regCode; if all are covered nothing
	// is shown.
	private void checkNotifications (){
		boolean isAddNotice =false;
		for (int i = 0; i < regs.length; i++) {
			String sql = "Select count(*) RecCount  FROM Notification where  hospitalID = '" + escapeSql(hospitalId) +
					"'  and  regCode= '" + escapeSql(regs[i].regCode) + "' ";
			Log.v("SQL", sql);
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int recCountTemp = c.getInt(c.getColumnIndex("RecCount"));
				if (recCountTemp != 0) {
					c.close();
					continue;
				} else {
					isAddNotice=true;
				}
			}
			c.close();
		}
		this.progressDialog.dismiss();
		if (isAddNotice){
			AlertDialog.Builder b = new AlertDialog.Builder (M04_i24_Reg_Query_List.this);
			b.setMessage(getResources().getString (R.string.addToRecord2 ));
			b.setPositiveButton(getResources().getString (R.string.yes ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					addRegRecords ();
				}
			});
			
			b.setNegativeButton(R.string.no ,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			b.create();
			b.show();	
		}
	}
	
	// The Handler is built on the calling UI thread, so its handleMessage runs there while the
	// network call runs on a plain Thread.
	private void loadRegisterList() {
		final NetRegClient cl = new NetRegClient();
		this.progressDialog = ProgressDialog.show (M04_i24_Reg_Query_List.this, "", this.getString (R.string.loading), true);
		final Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// The client records errors in its own fields during queryRegistrations; the
				// handler reads them after the message arrives.
				if (!cl.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder b = new AlertDialog.Builder (M04_i24_Reg_Query_List.this);
					DateUtils.showErrorDialog(M04_i24_Reg_Query_List.this.getApplicationContext(), cl.errorCode, cl.errorMessage, b);
					return;
				}
				regs = (CRegisterion[]) msg.obj;
				// The adapter is set before the empty check, so an empty result shows an empty
				// list plus the Err06 dialog.
				RegisterAdapter myNewAdapter = new RegisterAdapter(M04_i24_Reg_Query_List.this);
		        listView.setAdapter(myNewAdapter);
				progressDialog.dismiss();
		        if (regs.length==0){
		        	AlertDialog.Builder b = new AlertDialog.Builder (M04_i24_Reg_Query_List.this);
		        	DateUtils.showErrorDialog(M04_i24_Reg_Query_List.this.getApplicationContext(), "Err06", "", b);				
		        }else{
		        	checkRegRecords();
		        }
			}
		};

		new Thread() {
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(0, cl.queryRegistrations(hospitalId, isFirst, idNumber, idType, birthday)));
			}
		}.start();
	}
	
	// The worker stores the result in the patientInfo field before sending the message, so the
	// handler sees it once the message arrives.
	private void loadPatientInfo() {
		final NetRegClient cl = new NetRegClient();
		this.progressDialog = ProgressDialog.show (M04_i24_Reg_Query_List.this, "", this.getString (R.string.loading), true);
		final Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!cl.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder b = new AlertDialog.Builder (M04_i24_Reg_Query_List.this);
					DateUtils.showErrorDialog(M04_i24_Reg_Query_List.this.getApplicationContext(), cl.errorCode, cl.errorMessage, b);
					return;
				}
				
				patientName = patientInfo.PatientName;
			    chartNo = patientInfo.ChartNo;
			    
			    ((TextView) findViewById(R.id.txt_m04i24_PatientName)).setText(patientName);
			    

				// Inserts run with the freshly fetched name and chart number, so they reach the
				// stored rows.
				addRegRecords();
				progressDialog.dismiss();
			}
		};

		new Thread() {
			public void run() {
				patientInfo = cl.getPatientIsFirst(hospitalId, idNumber, birthday);
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	
	// Caches a row's child views in the row's tag so recycled rows skip findViewById.
	public final class RegisterViewHolder {
		TextView dateText;
		TextView noonText;
		TextView doctorText;
		TextView consultText;
		TextView seqText;
		TextView seqNowText;
		ImageView noticeIcon;
	}

	private class RegisterAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public RegisterAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return regs.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds one row; besides the fields, it queries Notification for the row's regCode to
		 * decide whether the notice icon shows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RegisterViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.m04_i24_qry_reg_list_item, null);
				holder = new RegisterViewHolder();
				holder.dateText = (TextView) convertView.findViewById(R.id.txt_m04i24_item_date);
				holder.noonText = (TextView) convertView.findViewById(R.id.txt_m04i24_item_noonType);
				holder.doctorText = (TextView) convertView.findViewById(R.id.txt_m04i24_item_doctor);
				holder.consultText = (TextView) convertView.findViewById(R.id.txt_m04i24_item_consultType);
				holder.seqText = (TextView) convertView.findViewById(R.id.txt_m04i24_item_seq);
				holder.noticeIcon = (ImageView)convertView.findViewById(R.id.img_m04i24_notices2);
				holder.seqNowText = (TextView) convertView.findViewById(R.id.txt_m04i24_item_seqNow);
				convertView.setTag(holder);
			} else {
				holder = (RegisterViewHolder) convertView.getTag();
			}

			String [] noonTypes = getResources().getStringArray(R.array.noonTypes);
			String [] noonTypes_CODE = getResources().getStringArray(R.array.noonTypesCode);

			holder.dateText.setText(formatOpdDate(regs[position].OPDDate));
			// OPDTimeID is matched against the code array and the label at the same index is
			// shown.
			for (int i = 0; i< noonTypes_CODE.length; i++) {
				if(regs[position].OPDTimeID.equals(noonTypes_CODE[i])){
					holder.noonText.setText(noonTypes[i]);
				}
			}
			holder.doctorText.setText(regs[position].doctorCName);
			holder.consultText.setText(regs[position].roomCName);
			holder.seqText.setText(regs[position].regNumber);

			SQLiteDatabase db;
			// Opens and closes a separate connection for each row drawn, independent of the
			// activity's db field.
			db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
			String sql = "select date_notification from Notification where  hospitalID = '" + escapeSql(hospitalId) + "' "
					+ " and  regCode= '" + escapeSql(regs[position].regCode) + "' ";
			Cursor dbCursor = db.rawQuery(sql, null);
			if (dbCursor.moveToFirst()) {
				holder.noticeIcon.setVisibility(View.VISIBLE);
			} else {
				holder.noticeIcon.setVisibility(View.GONE);
			}
			dbCursor.close();
			db.close();
			
			// "-" means no number has been called yet, so a fixed text replaces it.
			if (regs[position].calledNumber.equals("-")){
				holder.seqNowText.setText("尚未看診");
			}else{
				holder.seqNowText.setText(regs[position].calledNumber);
			}

			return convertView;
		}

	}

	// Passes the query parameters and the chosen registration to the detail screen.
	private void openDetail(int position) {
		
		Bundle extra = new Bundle();
		String [] noonTypes = this.getResources().getStringArray(R.array.noonTypes);

		extra.putString("hospitalID", this.hospitalId);
		extra.putString("hospitalName", this.hospitalName);
		extra.putString("IDType", this.idType);
		extra.putString("IDNumber", this.idNumber);
		extra.putString("Birthday", this.birthday);
		extra.putString("strisFirst", this.isFirst);

		extra.putString("calledNumber", regs[position].calledNumber);
		extra.putString("regCode", regs[position].regCode);
		extra.putString("regNumber", regs[position].regNumber);
		extra.putString("OPDDate", regs[position].OPDDate);
		extra.putString("OPDTimeID", regs[position].OPDTimeID);
		extra.putString("doctorCName", regs[position].doctorCName);
		extra.putString("roomCName", regs[position].roomCName);
		// Here OPDTimeID is used directly as an index into noonTypes, so it must be a numeric
		// string within the array; "1" picks noonTypes[1].
		extra.putString("OPDTimeName", noonTypes[Integer.valueOf(regs[position].OPDTimeID)]);
		extra.putString("roomID", regs[position].roomID);

		Intent intent = new Intent(this, M04_i25_Reg_Query_Detail.class);
		intent.putExtras(extra);
		startActivity(intent);
	}

	private void goToMain() {
		Bundle extra = new Bundle();
		extra.putString("hospitalID", this.hospitalId);
		Intent intent = new Intent(this, M01_I03_HospitalMain.class);
		intent.putExtras(extra);
		startActivity(intent);
	}
	
	// Reads the query parameters from the intent extras, fills the header and wires the list;
	// loading waits for onResume.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m04_i24_qry_reg_list);
		
		Bundle extra = getIntent().getExtras();
		btnBack = (Button) findViewById(R.id.btn_m04i24_back);
		btnBack.setOnClickListener(this);

		this.hospitalId = extra.getString("hospitalID");
		this.hospitalName = extra.getString("hospitalName");
		this.idType = extra.getString("IDType");
		this.idNumber = extra.getString("IDNumber");
		this.birthday = extra.getString("Birthday");
		this.isFirst = extra.getString("strisFirst");
		// Prefixing "" turns a missing extra into the text "null", which the next line strips, so
		// patientName is never null and is empty when none was given.
		this.patientName = ""+ extra.getString("PatientName");
		this.patientName=this.patientName.replace("null", "");
		Log.v("PatientName", this.patientName);
		this.chartNo = extra.getString("ChartNo");
		
		this.txtIDType = (TextView)findViewById(R.id.txt_m04i24_idtype);
		String[] temps = getResources().getStringArray(R.array.idTypes);
		String[] temps_id = getResources().getStringArray(R.array.idTypes_id);
		
		// Stays when the ID type matches no entry of idTypes_id; otherwise the label at the
		// matching index replaces it.
		txtIDType.setText("Unknow Data");
		for (int i = 0; i < temps_id.length; i++) {
			if (temps_id[i].equals(this.idType))
				this.txtIDType.setText(temps[i]);
		}
		
		((TextView) findViewById(R.id.txt_m04i24_PatientName)).setText(patientName);

		this.txtIDNumber = (TextView) findViewById(R.id.txt_m04i24_idnumber);
		this.txtIDNumber.setText(idNumber);
		
		Button button = (Button) findViewById(R.id.btn_m04i24_main);
		button.setOnClickListener(this);
		
		this.listView = (ListView) findViewById(R.id.lst_m04i24_register);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				openDetail(position);
			}
		});
		
		// Kept open for the activity's lifetime; the record, notification and upsert methods all
		// use it.
		db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
	}

	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the list and both prompts repeat each time.
		this.loadRegisterList();
	}

	public void onDestroy() {
		super.onDestroy();
		db.close();
	}

	
	// getDay gives 0 for Sunday up to 6, so weekday_type3 must hold seven entries in that order.
	private String formatDateWithWeekday(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String[] weekdays = getResources().getStringArray(R.array.weekday_type3);
		String formattedDate = sdf.format(date) + " " + weekdays[date.getDay()];
		return formattedDate;
	}
	
	// Expects opdDate to start with eight digits, year, month, day; the month is lowered by one
	// because Calendar months start at 0. Time of day stays the current time, which the date
	// format drops.
	private String formatOpdDate(String opdDate) {
		Date d = new Date();
		Calendar c = Calendar.getInstance();
		c.set(Integer.valueOf(opdDate.substring(0, 4)), Integer.valueOf(opdDate.substring(4, 6)) - 1, Integer.valueOf(opdDate.substring(6, 8)));
		d = c.getTime();
		return formatDateWithWeekday (d);
		
	}

	//pid=alarmsn
	private String upsertNotification (String hospitalID, String regCode, String dateNotification, String msg){
		Cursor cursor =db.rawQuery("select alarmsn from Notification where  hospitalID = '" + escapeSql(hospitalID)  + "' "
				+ " and  regCode= '" + escapeSql(regCode) + "' ", null);
		String pidtmp="";
		if (cursor.moveToFirst()) {
			pidtmp=Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")));
			String sql="update Notification set date_notification='" + escapeSql(dateNotification) + "' where alarmsn='"
					+ pidtmp + "' and hospitalid='" + escapeSql(hospitalID) + "' ";
			try{
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// A max() query returns one row even for an empty table, so the new number is normally
			// that maximum plus one.
			Cursor cursor2=db.rawQuery("select max(alarmsn) as alarmsn from Notification", null) ;
			if (cursor2.moveToFirst())
				pidtmp=Integer.toString(cursor2.getInt(cursor2.getColumnIndex("alarmsn"))+1);
			else
				pidtmp="1";
			cursor2.close();
			String sql="insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg,Notify_TYPE) values('"
			+ pidtmp+"','"+escapeSql(hospitalID)+"','"+escapeSql(regCode)+"','"+escapeSql(dateNotification)+"','"+escapeSql(msg)+"' ,'REG' )";
			try{
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return  pidtmp;
	}
	
	// For each registration: inserts a visit record if none exists, possibly adds the patient to
	// the family list, and creates a Notification row plus an alarm if the regCode has none yet.
	private void addRegRecords (){
		for (int i = 0; i < regs.length; i++) {
			// Unlike the check in checkRegRecords, this lookup also matches DEPTCODE, so a record
			// with the same date and doctor but another room still gets its own row.
			String sql = "Select count(*) RecCount FROM REG_RECORD WHERE HOSPITAL='" + escapeSql(hospitalId) + "' AND DEPTCODE='"
					+ escapeSql(regs[i].roomID) + "' AND DATE='" + escapeSql(regs[i].OPDDate) + "' AND DOCTORID='"
					+ escapeSql(regs[i].doctorID) + "' ";
			if (this.isFirst.equals("Y")) {
				sql += "AND IDNAMBER='"+ escapeSql(this.idNumber) + "' ";
			} else {
				sql += "AND PATNUMBER='"+ escapeSql(this.chartNo) + "' ";
			}
			Log.v("SQL", sql);
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int recCountTemp = c.getInt(c.getColumnIndex("RecCount"));
				if (recCountTemp == 0) {
					String sqlInsert = "INSERT INTO REG_RECORD (HOSPITAL,DEPTCODE,DEPTNAME,DATE,DOCTOR,"
							+ "DOCTORID,IDNAMBER,BIRTHDAY,OPDTIMEID,USERNAME,IDTYPE ,PATNUMBER ,ISFIRST ) VALUES ('"
							+ escapeSql(hospitalId) + "','" + escapeSql(regs[i].roomID) + "','" + escapeSql(regs[i].roomCName) + "','"
							+ escapeSql(regs[i].OPDDate) + "','"
							+ escapeSql(regs[i].doctorCName) + "','" + escapeSql(regs[i].doctorID) + "','" + escapeSql(idNumber) + "','"
							+ escapeSql(birthday) + "','"
							+ escapeSql(regs[i].OPDTimeID) + "','" + escapeSql(patientName) + "' ,'" + escapeSql(idType) + "' ,'"
							+ escapeSql(chartNo) + "' ,'"
							+ escapeSql(this.isFirst) + "' ) ";
					db.execSQL(sqlInsert);
					
					//家庭成員同步
					SharedPreferences settings = getSharedPreferences("myFamilyFile", 0);
					try {
						familyMap = (HashMap<String, CFamilyInfo>) SerialCodec
								.deserialize(settings.getString("myFamily", SerialCodec.serialize(new HashMap<String, CFamilyInfo>())));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Only ID type "T" is added, and only when that ID number is not already a
					// key, so repeat calls add no duplicates.
					if (this.idType.equalsIgnoreCase("T")&&
							(familyMap == null || !familyMap.containsKey(this.idNumber))){
						//只有身分證字號才需要新增
						CFamilyInfo familyInfo = new CFamilyInfo();
						String base64;
						familyInfo.name=this.patientName;
						familyInfo.idNumber=this.idNumber;
						familyInfo.birthday =this.birthday ;
						familyInfo.isAuth="N";
						BitmapDrawable defaultIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.user);
						// A size of 101 keeps the scale ratio at 1, so the default icon is stored
						// at its full size.
						base64 = encodeBitmap(defaultIcon.getBitmap(),101);
						familyInfo.photo = base64;
						
						if (this.familyMap == null)
							this.familyMap = new HashMap<String, CFamilyInfo>();
						this.familyMap.put(familyInfo.idNumber, familyInfo);
						
						SharedPreferences.Editor editor = settings.edit();
						try {
							editor.putString("myFamily", SerialCodec.serialize(familyMap));
						} catch (Exception e) {
							e.printStackTrace();
						}
						editor.commit();
					}
				}
			}
			c.close();
			
			//新增至推播通知
			String sqlNotice = "Select count(*) RecCount  FROM Notification where  hospitalID = '" + escapeSql(hospitalId) +
					"'  and  regCode= '" + escapeSql(regs[i].regCode) + "' ";
			Cursor cNotice = db.rawQuery(sqlNotice, null);
			if (cNotice.moveToFirst()) {
				int recCountTemp = cNotice.getInt(cNotice.getColumnIndex("RecCount"));
				// The cursor is closed in both branches before continue, because the loop body
				// ends after this point.
				cNotice.close();
				if (recCountTemp != 0) {
					continue;
				} 
			}else{
				cNotice.close();
				continue;
			}

			String [] noonTypes = this.getResources().getStringArray(R.array.noonTypes);
			String msg = "院區 : " + hospitalName + "\n" + "日期 : "
						+ DateUtils.formatDateWithWeekday(getApplicationContext(), regs[i].OPDDate, "yyyy/MM/dd", 4) + "\n"
						+ "午別 : " + noonTypes[Integer.valueOf(regs[i].OPDTimeID)] + "\n" + "醫師 : " + regs[i].doctorCName +
						"\n" + "診別 : " + regs[i].roomCName + "\n" + "序號 : " + regs[i].regNumber;
			//推播通知
			String[] startTime={};
			// The position of hospitalId in hospital_id picks the session start table: the first
			// three positions have their own, the rest share the default.
			String[] hospitalIDList  = getResources().getStringArray(R.array.hospital_id);
			for (int j=0;j<hospitalIDList.length;++j){
				if (hospitalIDList[j].equals(hospitalId)){
					switch (j){
					case 0:
						startTime = getResources().getStringArray(R.array.noon_time_start_0);
						break;
					case 1:
						startTime = getResources().getStringArray(R.array.noon_time_start_1);
						break;
					case 2:
						startTime = getResources().getStringArray(R.array.noon_time_start_2);
						break;
					default:
						startTime = getResources().getStringArray(R.array.noon_time_start_default);
						break;	
					}
				}
			}
			// The start table entry is appended to the eight date digits to give yyyyMMddHHmm, so
			// entries are expected to be four digits HHmm; a session starting at 0830 yields an
			// alarm at 07:30.
			String dateTime = regs[i].OPDDate + startTime[Integer.valueOf(regs[i].OPDTimeID)];
			Calendar c1 = Calendar.getInstance();
			c1.set(Calendar.YEAR, Integer.valueOf((String) dateTime.subSequence(0, 4)));
			c1.set(Calendar.MONTH, Integer.valueOf((String) dateTime.subSequence(4, 6))-1);		
			c1.set(Calendar.DAY_OF_MONTH, Integer.valueOf((String) dateTime.subSequence(6, 8)));	
			c1.set(Calendar.HOUR_OF_DAY, Integer.valueOf((String) dateTime.subSequence(8, 10)));		
			c1.set(Calendar.MINUTE, Integer.valueOf((String) dateTime.subSequence(10, 12)));
			// Calendar.add carries across day boundaries, so a session starting at 0030 moves to
			// 23:30 of the previous day.
			c1.add (Calendar.HOUR_OF_DAY, -1);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			String dateTimeNotice = sdf.format(c1.getTime());
			String temp_regDate=regs[i].OPDDate;
			String temp_regCode=regs[i].regCode;
			
			// The one-hour-earlier time is both stored in Notification and parsed again below to
			// set the alarm.
			dateTime=dateTimeNotice;
			String pid=upsertNotification (hospitalId,temp_regCode,dateTime,msg);	
			
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.valueOf((String) dateTime.subSequence(0, 4)));
			cal.set(Calendar.MONTH, Integer.valueOf((String) dateTime.subSequence(4, 6)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf((String) dateTime.subSequence(6, 8)));
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf((String) dateTime.subSequence(8, 10)));
			cal.set(Calendar.MINUTE, Integer.valueOf((String) dateTime.subSequence(10, 12)));
			// Seconds are cleared so the alarm fires on the minute; milliseconds keep their
			// current value.
			cal.set(Calendar.SECOND, 0);

			Intent it = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("msg", msg);
			bundle.putString("pid", pid);
			it.putExtras(bundle);
			it.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
			// Restricting the intent to this package keeps the broadcast inside the app; alarmsn
			// becomes the request code, so each registration has its own PendingIntent.
			it.setPackage(getPackageName());
			PendingIntent pi = NotifyHelper.getBroadcastPendingIntent(this, Integer.valueOf(pid), it, PendingIntent.FLAG_UPDATE_CURRENT);
			
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (alarm != null) {
				alarm.set(AlarmManager.RTC_WAKEUP
                        , cal.getTimeInMillis()
                        , pi);
			}
		}
	}
	
	// Scales both axes by size divided by width, except when size is 101, and returns the PNG
	// bytes as one Base64 line; PNG ignores the quality value of 100.
	private String encodeBitmap(Bitmap bm,int size){
		float ratio=1;
		if (size!=101)
			ratio = (float)size/bm.getWidth();
		Matrix matrix=new Matrix();
		matrix.setScale(ratio, ratio);
		Bitmap newbm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		newbm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] bytes= stream.toByteArray();
		String base64Str=Base64.encodeToString(bytes, Base64.NO_WRAP);
		return base64Str;
	}
	
	// Back closes this screen; the main button opens the hospital main screen for the same
	// hospitalID.
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m04i24_back:
			finish();
			
			break;

		case R.id.btn_m04i24_main:
			this.goToMain();
			break;

		}
	}
	
}
