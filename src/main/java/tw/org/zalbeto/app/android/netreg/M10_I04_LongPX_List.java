/*
 * Lists the patient's CLongPX orders at one hospital and opens the details of the tapped order.
 * onCreate reads the hospital and patient identity from the intent extras, wires the two buttons
 * and the list, then calls loadLongPxOrders. That method fetches orders through
 * NetRegClient.getLongPx on a background thread, and a Handler on the UI thread then either shows
 * an error or installs LongPxListAdapter over the shared longPxOrders array. Each row also checks
 * a local SQLite Notification table to decide whether to show a bell icon. A tap passes the row
 * position to openLongPxDetail, which copies that order's fields into the detail screen's extras.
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

import tw.org.zalbeto.app.android.dataclass.CLongPX;

public class M10_I04_LongPX_List extends ActivityParent implements View.OnClickListener {

	private String hospitalId;	// 醫院代碼
	private String hospitalName;	// 醫院名稱
	private String idType;			// ID TYPE
	private String idNumber;		// ID
	private String birthday;		// 出生年月日
	private String firstVisitFlag;				// 是否初診
	private String patientName;	// 病人姓名

	/**
	 * Shown by loadLongPxOrders and dismissed by its handler on both outcomes.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Filled by the background thread; null until the fetch returns, so the adapter that reads it
	 * is only created in the handler.
	 */
	private CLongPX[] longPxOrders;			// 慢性處方籤清單
	
	private ListView longPxList;

	private Button mainButton;
	private Button backButton;

	/**
	 * Holds a row's child views so they are looked up once per inflated row rather than on every
	 * bind.
	 */
	public final class LongPxViewHolder{
	
		TextView department; 			// 慢性處方籤科別
		TextView startDate;				// 起始日期
		TextView endDate;				// 結束日期
		TextView frequency;	   			// 頻率
		TextView orderNumber;			// 處方籤編號
		ImageView noticeIcon; 			// 開啟鈴鐺圖片
	}

	private class LongPxListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public LongPxListAdapter(Context context){
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return longPxOrders.length;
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

			LongPxViewHolder holder = null;
			// A new row is inflated only when no recycled view is offered; its holder travels in
			// the view's tag.
			if (convertView == null){
				convertView = inflater.inflate(
							  R.layout.m10_i04_long_px_item, null);
				holder = new LongPxViewHolder();
							
				holder.department = (TextView) convertView.findViewById(R.id.txt_m10i04_item_longPX_dept);
				holder.startDate = (TextView) convertView.findViewById(R.id.txt_m10i04_longPX_StartDate);
				holder.endDate = (TextView) convertView.findViewById(R.id.txt_m10i04_longPX_EndDate);
				holder.frequency = (TextView) convertView.findViewById(R.id.txt_m10i04_item_longPX_Frequency);
				holder.orderNumber = (TextView) convertView.findViewById(R.id.txt_m10i04_longPX_OrderNumber);
				holder.noticeIcon = (ImageView) convertView.findViewById(R.id.img_m04i24_notices2);

				
				convertView.setTag(holder);

			} else {
				holder = (LongPxViewHolder) convertView.getTag();
				
			}


			// Fill data in row
			holder.department.setText(longPxOrders[position].OrderDeptName);
			// Expects dates of at least 10 characters laid out like "YYYY-MM-DD": characters 0–3,
			// 5–6 and 8–9 are kept, and whatever sits at positions 4 and 7 becomes "/", giving
			// "YYYY/MM/DD".
			holder.startDate.setText(
				longPxOrders[position].StartDate.substring(0, 4) + "/" +
				longPxOrders[position].StartDate.substring(5, 7) + "/" +
				longPxOrders[position].StartDate.substring(8, 10));
			holder.endDate.setText(
				longPxOrders[position].EndDate.substring(0, 4) + "/" +
				longPxOrders[position].EndDate.substring(5, 7) + "/" +
				longPxOrders[position].EndDate.substring(8, 10));
			holder.frequency.setText(longPxOrders[position].Frequency);
			holder.orderNumber.setText(longPxOrders[position].OrderNumber);

			// 檢查是否掛號項目是否有開啟天使鈴
			boolean hasNotice = false;
			String dbLocation = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbLocation, null);
			// A Notification row matching this hospital and the order's OrderNumber as regCode
			// turns the bell icon on.
			Cursor registerDbCursor = database.rawQuery(
					"select date_notification from Notification where  hospitalID = ?" +
					"  and  regCode= ? ",
					new String[] { String.valueOf(hospitalId), String.valueOf(longPxOrders[position].OrderNumber) });

			// Runs at most once and so works as an if; moveToFirst succeeds only when at least one
			// row matched.
			while (registerDbCursor.moveToFirst()){
				hasNotice = true;
				break;
			}
			registerDbCursor.close();
			database.close();

			// Both branches are needed so a recycled row does not keep the previous order's icon.
			if (hasNotice)
				holder.noticeIcon.setVisibility(View.VISIBLE);
			else
				holder.noticeIcon.setVisibility(View.GONE);
			return convertView;
		}
	}

	private void loadLongPxOrders ()
	{
		final NetRegClient client = new NetRegClient();

		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

		// Built on the UI thread during onCreate, so handleMessage can update views directly.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(
				Message m)
			{
				// A non-empty errorCode closes the progress dialog, shows an error, and leaves the
				// list without an adapter; an empty code means success.
				if (!client.errorCode.equals(""))
				{
					progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(M10_I04_LongPX_List.this);
					DateUtils.showErrorDialog(getApplicationContext(), client.errorCode, client.errorMessage, dialog);

					return;
				}

				// 將慢性處方籤資料設定到List
				LongPxListAdapter adapter = new LongPxListAdapter(M10_I04_LongPX_List.this);
				longPxList.setAdapter(adapter);


				// 回傳你的慢性處方籤幾筆
				TextView txtYourRecord = (TextView)findViewById(R.id.txt_m10i04_YourRecord);
				txtYourRecord.setText("您共有 " + Integer.toString(longPxOrders.length) + " 筆慢性處方箋：");

				// Unlike the error path, the progress dialog stays up until the adapter and the
				// record count are set.
				progressDialog.dismiss();
			}
		};

		// Runs the fetch off the UI thread, stores the array, then signals the handler with an
		// empty message.
		new Thread()
		{
			@Override
			public void run()
			{
				longPxOrders = client.getLongPx(
						hospitalId,
						firstVisitFlag,
						idNumber,
						idType,
						birthday);

				handler.sendEmptyMessage(0);
			}
		} .start();
	}

	// 開啟"慢性處方籤詳細資料"頁面
	private void openLongPxDetail(
			int itemID)
	{

		// itemID is the list position and indexes longPxOrders directly. The patient identity is
		// forwarded under the same keys onCreate reads, along with the chosen order's fields.
		Bundle bundle = new Bundle();

		String[] noonTypes = getResources().getStringArray(R.array.noonTypes);

		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("IDType", idType);
		bundle.putString("IDNumber", idNumber);
		bundle.putString("Birthday", birthday);
		bundle.putString("strisFirst", firstVisitFlag);
		bundle.putString("ChartNo", longPxOrders[itemID].ChartNo);
		bundle.putString("PatientName", longPxOrders[itemID].PatientName);
		bundle.putString("DeptTel", longPxOrders[itemID].DeptTel);
		bundle.putString("DoctorName", longPxOrders[itemID].DoctorName);
		bundle.putString("StartDate", longPxOrders[itemID].StartDate);
		bundle.putString("EndDate", longPxOrders[itemID].EndDate);
		bundle.putString("Frequency", longPxOrders[itemID].Frequency);
		bundle.putString("Memo", longPxOrders[itemID].Memo);
		bundle.putString("OrderDeptCode", longPxOrders[itemID].OrderDeptCode);
		bundle.putString("OrderDeptName", longPxOrders[itemID].OrderDeptName);
		bundle.putString("OrderNumber", longPxOrders[itemID].OrderNumber);
		bundle.putString("RegDate", longPxOrders[itemID].RegDate);
		
		Intent intent = new Intent(M10_I04_LongPX_List.this, M10_I06_LongPX_Detail.class);
		intent.putExtras(bundle);
		startActivity(intent);		
	}

	// 開啟"院區總覽"頁面
	private void openHospitalMain ()
	{
		Bundle bundle = new Bundle();

		bundle.putString("hospitalID", hospitalId);
		Intent intent = new Intent(M10_I04_LongPX_List.this, M01_I03_HospitalMain.class);
		intent.putExtras(bundle);
		startActivity(intent);		
	}

	@Override
	public void onClick(
		View view)
	{
		// The "main" button opens the hospital overview with only the hospital ID; "back" finishes
		// this screen.
		switch (view.getId())
		{
			// "首頁"按鈕
			case R.id.btn_m10i04_main:
				openHospitalMain();
				break;
			// "返回"按鈕
			case R.id.btn_m10i04_back:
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

		// The layout is set first so the findViewById calls below can find their views.
		setContentView(R.layout.m10_i04_long_px_list);

		// 取得參數設定值
		Bundle bundle = this.getIntent().getExtras();
		hospitalId = bundle.getString("hospitalID");
		hospitalName = bundle.getString("hospitalName");
		idType = bundle.getString("IDType");
		idNumber = bundle.getString("IDNumber");
		birthday = bundle.getString("Birthday");
		firstVisitFlag = bundle.getString("strisFirst");
		patientName = bundle.getString("PatientName");

		// 病人姓名
		TextView txtPatientName = (TextView)findViewById(R.id.txt_m10i04_PatientName);
		txtPatientName.setText(patientName);
		

		// 返回和首頁按鍵
		mainButton = (Button)findViewById(R.id.btn_m10i04_main);
		mainButton.setOnClickListener(this);
		backButton = (Button)findViewById(R.id.btn_m10i04_back);
		backButton.setOnClickListener(this);

		longPxList = (ListView)findViewById(R.id.lst_m10i04_data);
		// The click listener exists before the adapter does; rows appear, and so can be tapped,
		// only after a successful load.
		longPxList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id){
				openLongPxDetail(position);
			}
		});

		
		// 載入慢性處方籤資訊
		loadLongPxOrders();
	}
}
