/*
 * Shows one patient's examination bookings at one hospital and opens the details of whichever
 * booking is tapped. onCreate reads the hospital and patient identity from the launching intent's
 * extras, wires the list and the two buttons, then calls loadExams. loadExams fetches the bookings
 * on a background thread and hands control back to the UI thread through a Handler. That handler
 * either shows an error dialog or installs ExamListAdapter, which reads the shared exams array for
 * every row. Because the adapter is only set after a successful fetch, a row can only be tapped,
 * and reach openExamDetail, once exams is filled.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import tw.org.zalbeto.app.android.dataclass.CPatientExam;

public class M10_I03_Exam_List extends ActivityParent implements View.OnClickListener {
	private String hospitalId;	// 醫院代碼
	private String hospitalName;	// 醫院名稱
	private String idType;			// ID TYPE
	private String idNumber;		// ID
	private String birthday;		// 出生年月日
	private String firstVisitFlag;				// 是否初診
	private String patientName;	// 病人姓名

	/**
	 * Shown by loadExams and dismissed by its handler on both the error path and the success path.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Assigned by the background thread in loadExams and read by the adapter and openExamDetail;
	 * it stays null until the fetch returns, which is why the adapter is created only in the
	 * handler.
	 */
	private CPatientExam[] exams;			// 排檢預約清單
	
	private ListView examList;

	private Button mainButton;
	private Button backButton;

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated, not on
	 * every rebind.
	 */
	public final class ExamViewHolder{
		TextView hospitalArea;				// 就醫院區
		TextView examName;					// 檢查項目
		TextView date;						// 預約日期
		TextView time;						// 報到時間
		TextView position;					// 檢查位置
		ImageView noticeIcon; 				// 開啟鈴鐺圖片
	}

	private class ExamListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ExamListAdapter(Context context){
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count follows the array directly, so an empty result gives an empty list.
			return exams.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ExamViewHolder holder = null;
			// No recycled view is available, so a new row is inflated and its holder is stored in
			// the view's tag for later reuse.
			if (convertView == null){
				convertView = inflater.inflate(
							  R.layout.m10_i03_exam_item, null);
				holder = new ExamViewHolder();


				holder.hospitalArea = (TextView) convertView.findViewById(R.id.txt_m10i03_item_hospital_area);
				holder.examName = (TextView) convertView.findViewById(R.id.txt_m10i03_item_exam_item);
				holder.date = (TextView) convertView.findViewById(R.id.txt_m10i03_item_date);
				holder.time = (TextView) convertView.findViewById(R.id.txt_m10i03_item_time);
				holder.position = (TextView) convertView.findViewById(R.id.txt_m10i03_item_position);
				holder.noticeIcon = (ImageView) convertView.findViewById(R.id.img_m04i24_notices2);

				
				convertView.setTag(holder);

			} else {
				holder = (ExamViewHolder) convertView.getTag();
			}


			// Fill data in row
			holder.hospitalArea.setText(hospitalName);
			holder.examName.setText(exams[position].OrderName);
			// An ExamDay of exactly 8 characters is formatted by DateUtils with the "yyyy/MM/dd"
			// pattern and a weekday; any other length is shown unchanged.
			if (exams[position].ExamDay.length() == 8)
				holder.date.setText(DateUtils.formatDateWithWeekday(getApplicationContext(), exams[position].ExamDay, "yyyy/MM/dd", 1));
			else
				holder.date.setText(exams[position].ExamDay);
			// A time of at least six characters keeps only hours and minutes, so "083000" becomes
			// "08:30"; shorter values are shown as received.
			if (exams[position].ExamTime.length() >= 6) {
				String examTime = exams[position].ExamTime.substring(0, 2) + ":" + exams[position].ExamTime.substring(2, 4);
				holder.time.setText(examTime);
			} else
				holder.time.setText(exams[position].ExamTime);
			holder.position.setText(exams[position].ExamLocation);

			// 檢查是否掛號項目是否有開啟天使鈴
			boolean hasNotice = false;
			// Looks for a Notification row whose hospitalID matches this screen and whose regCode
			// equals the booking's OrderNumber.
			String dbLocation = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbLocation, null);
			Cursor registerDbCursor = database.rawQuery(
					"select date_notification from Notification where  hospitalID = ?" +
					"  and  regCode= ? ",
					new String[] { String.valueOf(hospitalId), String.valueOf(exams[position].OrderNumber) });

			// The loop body runs at most once, so it acts as an if: moveToFirst is true only when
			// the query returned at least one row.
			while (registerDbCursor.moveToFirst()){
				hasNotice = true;
				break;
			}
			// The cursor and database are opened anew in each getView call, so both are closed
			// before the row is returned.
			registerDbCursor.close();
			database.close();

			// Visibility is set in both branches because a recycled row may still show the
			// previous booking's icon state.
			if (hasNotice)
				holder.noticeIcon.setVisibility(View.VISIBLE);
			else
				holder.noticeIcon.setVisibility(View.GONE);
			return convertView;
		}
	}

	private void loadExams ()
	{
		final NetRegClient client = new NetRegClient();

		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

		// Created on the UI thread during onCreate, so handleMessage runs there and may touch
		// views.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(
				Message m)
			{
				// An empty errorCode means success; otherwise the dialog is closed, an error is
				// shown, and the list is left without an adapter.
				if (!client.errorCode.equals(""))
				{
					progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(M10_I03_Exam_List.this);
					DateUtils.showErrorDialog(getApplicationContext(), client.errorCode, client.errorMessage, dialog);

					return;
				}

				// 將排檢預約資料設定到List
				ExamListAdapter adapter = new ExamListAdapter(M10_I03_Exam_List.this);
				examList.setAdapter(adapter);

				progressDialog.dismiss();

				// 回傳你的排檢預約幾筆
				TextView txtYourRecord = (TextView)findViewById(R.id.txt_m10i03_YourRecord);
				txtYourRecord.setText("您共有 " + Integer.toString(exams.length) + " 筆排檢預約：");

			}
		};

		// The network call runs off the UI thread; it stores the result in exams and then posts an
		// empty message, whose contents the handler ignores.
		new Thread()
		{
			@Override
			public void run()
			{
				exams = client.getPatientExams(
						hospitalId,
						firstVisitFlag,
						idNumber,
						idType,
						birthday);

				handler.sendEmptyMessage(0);
			}
		} .start();
	}

	// 開啟"檢查詳細資料"頁面
	private void openExamDetail(
			int itemID)
	{

		// itemID is the list position and indexes exams directly. The patient identity is passed
		// on under the same keys that onCreate reads here, followed by every field of the chosen
		// booking.
		Bundle bundle = new Bundle();

		String[] noonTypes = getResources().getStringArray(R.array.noonTypes);

		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("IDType", idType);
		bundle.putString("IDNumber", idNumber);
		bundle.putString("Birthday", birthday);
		bundle.putString("strisFirst", firstVisitFlag);
		bundle.putString("ChartNo", exams[itemID].ChartNo);
		bundle.putString("CheckTimeAndNote", exams[itemID].CheckTimeAndNote);
		bundle.putString("DeptTel", exams[itemID].DeptTel);
		bundle.putString("DoctorName", exams[itemID].DoctorName);
		bundle.putString("ExamDate", exams[itemID].ExamDate);
		bundle.putString("ExamDeptCode", exams[itemID].ExamDeptCode);
		bundle.putString("ExamDeptName", exams[itemID].ExamDeptName);
		bundle.putString("ExamFromType", exams[itemID].ExamFromType);
		bundle.putString("ExamLocation", exams[itemID].ExamLocation);
		bundle.putString("Memo", exams[itemID].Memo);
		bundle.putString("OrderName", exams[itemID].OrderName);
		bundle.putString("OrderNumber", exams[itemID].OrderNumber);
		bundle.putString("PatientName", exams[itemID].PatientName);
		bundle.putString("ExamDay", exams[itemID].ExamDay);
		bundle.putString("ExamTime", exams[itemID].ExamTime);
		Intent intent = new Intent(M10_I03_Exam_List.this, M10_I05_Exam_Detail.class);
		intent.putExtras(bundle);
		startActivity(intent);		
	}

	// 開啟"院區總覽"頁面
	private void openHospitalMain ()
	{
		// Only the hospital ID is passed to the overview screen.
		Bundle bundle = new Bundle();

		bundle.putString("hospitalID", hospitalId);
		Intent intent = new Intent(M10_I03_Exam_List.this, M01_I03_HospitalMain.class);
		intent.putExtras(bundle);
		startActivity(intent);		
	}

	@Override
	public void onClick(
		View view)
	{
		// The "main" button opens the hospital overview; "back" finishes this screen, returning to
		// whatever launched it.
		switch (view.getId())
		{
			// "首頁"按鈕
			case R.id.btn_m10i03_main:
				openHospitalMain();
				break;
			// "返回"按鈕
			case R.id.btn_m10i03_back:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.m10_i03_exam_list);

		// 取得參數設定值
		Bundle bundle = this.getIntent().getExtras();
		hospitalId = bundle.getString("hospitalID");
		hospitalName = bundle.getString("hospitalName");
		idType = bundle.getString("IDType");
		idNumber = bundle.getString("IDNumber");
		birthday = bundle.getString("Birthday");
		firstVisitFlag = bundle.getString("strisFirst");
		patientName = bundle.getString("PatientName");
		
		examList = (ListView)findViewById(R.id.lst_m10i03_data);
		// Registered before any adapter exists; taps only become possible after loadExams installs
		// the adapter.
		examList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id){
				openExamDetail(position);
			}
		});

		TextView txtPatientName = (TextView)findViewById(R.id.txt_m10i03_PatientName);
		txtPatientName.setText(patientName);
		
		// 設定按鈕監聽/繪圖
		mainButton = (Button)findViewById(R.id.btn_m10i03_main);
		mainButton.setOnClickListener(this);
		backButton = (Button)findViewById(R.id.btn_m10i03_back);
		backButton.setOnClickListener(this);
		
		// 載入排檢預約資訊
		loadExams();
	}
}
