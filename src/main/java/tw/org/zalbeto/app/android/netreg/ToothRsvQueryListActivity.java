/*
 * Lists one patient's dental appointments at one hospital, either from the local ToothRsvStore or
 * from the web service. onCreate reads the query from the intent extras, and each onResume creates
 * the store once, then loads local or remote data. A local load builds a ReserveListAdapter on the
 * app executor and posts it back to the main handler. Each edit-button tap repeats that load with
 * editMode advanced, so the list alternates between view and edit mode. A remote load parses the
 * server reply on a worker thread, saves appointments not yet stored and signals a Handler built
 * on ToothRsvLoadCallback; showRecords, reached through handleRecordsMessage, fills the list from
 * the parsed lists.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.zalbeto.app.android.dataclass.WebService;

public class ToothRsvQueryListActivity extends AppCompatActivity {
	ListView recordList;
	ProgressDialog loadingDialog;

	String hospitalId;
	String hospitalName;
	String idNumber;
	String birthday;
	/**
	 * Set from the launching intent; true shows stored reservations with the edit button, false
	 * queries the server.
	 */
	boolean isLocal;
	/**
	 * Created on the first onResume and reused after that; both load paths read and write through
	 * it.
	 */
	ToothRsvStore db;

	Button mainButton;
	Button backButton;
	Button editButton;

	TextView titleText;
	TextView recordText;
	TextView patientNameText;

	/**
	 * Read when the adapter is built and when the label is set, then incremented in
	 * applyListResult; for example 0 builds view mode with label 編輯, a tap makes it 1 for edit
	 * mode with label 儲存, and the next tap returns to view mode.
	 */
	int editMode = 0;

	/**
	 * Shared by all three buttons and dispatched on the view id; the edit button repeats the local
	 * load, which flips the adapter mode through editMode.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnBack:
					onBackPressed();
					break;

				case R.id.btnEdit:
					loadLocalRecords();
					break;

				case R.id.btnMain:
					openHospitalMain();
					break;
			}
		}
	};

	/**
	 * Static entry that hands the parsed lists and the result Message to showRecords; it returns
	 * true in every case, because showRecords does.
	 */
	public static boolean handleRecordsMessage(
			ToothRsvQueryListActivity activity,
			ArrayList<String> chartNoList,
			ArrayList<String> names,
			ArrayList<String> descriptionList,
			ArrayList<String> hospitalNames,
			ArrayList<String> classifyList,
			ArrayList<String> dateList,
			ArrayList<String> noteList,
			Message msg) {
		return activity.showRecords(
				chartNoList, names, descriptionList, hospitalNames, classifyList, dateList, noteList, msg);
	}

	/**
	 * Runs on the executor thread and reads each stored reservation into seven parallel lists,
	 * where index i in every list describes the same record. The count comes from the size of the
	 * preferences map returned by getAll, not from the list lengths.
	 */
	private ListResult buildListResult() {
		Map<String, ?> records = db.getPrefs().getAll();
		ArrayList<String> idNoList = new ArrayList<>();
		ArrayList<String> chartNoList = new ArrayList<>();
		ArrayList<String> classifyList = new ArrayList<>();
		ArrayList<String> descriptionList = new ArrayList<>();
		ArrayList<String> dateList = new ArrayList<>();
		ArrayList<String> hospitalNameList = new ArrayList<>();
		ArrayList<String> alertTimeList = new ArrayList<>();
		// An empty preferences map skips getRecords, so every list stays empty and the count is 0.
		if (records.size() > 0) {
			List<ToothRsvStore> list = db.getRecords();
			for (ToothRsvStore rsv : list) {
				idNoList.add(rsv.getIdNo());
				chartNoList.add(rsv.getChartNo());
				classifyList.add(rsv.getClassify());
				descriptionList.add(rsv.getDesc());
				dateList.add(rsv.getSchedulingDate());
				hospitalNameList.add(rsv.getHospitalName());
				alertTimeList.add(rsv.getAlertTime());
			}
		}
		// Edit mode is on when editMode is odd.
		ReserveListAdapter rla = new ReserveListAdapter(this, (editMode % 2 != 0),
				recordText,
				idNoList, chartNoList, dateList, hospitalNameList,
				classifyList, descriptionList, alertTimeList);
		return new ListResult(rla, records.size());
	}

	/**
	 * Shows a progress dialog and builds the list off the main thread; applyListResult dismisses
	 * the dialog once the adapter is set.
	 */
	private void loadLocalRecords() {
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		App app = (App) getApplication();
		// Captured here on the UI thread so the worker can post the finished result back to the
		// main thread.
		final Handler handler = app.getMainHandler();
		app.getExecutor().execute(
				() -> loadAndPost(handler));
	}

	/**
	 * Converts a yyyy/MM/dd scheduling date into that same day at 07:30:00, written as yyyy-MM-dd
	 * HH:mm:ss, which gives the default alert time for a new record.
	 */
	private String formatSchedulingDate(String dateString) {
		Calendar schDate = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
		try {
			schDate.setTime(sdf.parse(dateString));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		schDate.set(Calendar.HOUR_OF_DAY, 7);
		schDate.set(Calendar.MINUTE, 30);
		schDate.set(Calendar.SECOND, 0);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
		return sdf.format(schDate.getTime());
	}

	private void loadRemoteRecords() {
		// A dialog still open from an earlier load is dismissed before the new one replaces the
		// reference.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final WebService ws = new WebService();
		// Nine parallel lists get one entry each per parsed appointment; bDayList and hospIDList
		// are used only for saving, and the other seven are shared with the callback.
		final ArrayList<String> idNoList = new ArrayList<>();
		final ArrayList<String> chartNoList = new ArrayList<>();
		final ArrayList<String> classifyList = new ArrayList<>();
		final ArrayList<String> dateList = new ArrayList<>();
		final ArrayList<String> nameList = new ArrayList<>();
		final ArrayList<String> descriptionList = new ArrayList<>();
		final ArrayList<String> hospitalNames = new ArrayList<>();
		final ArrayList<String> bDayList = new ArrayList<>();
		final ArrayList<String> hospIDList = new ArrayList<>();
		ToothRsvLoadCallback callback = new ToothRsvLoadCallback(this,
				idNoList, nameList, chartNoList, hospitalNames, classifyList, dateList, descriptionList);
		// Built on the UI thread, so messages sent from the worker run the callback on the main
		// looper.
		Handler handler = new Handler(callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				// 0 means success, and it becomes 1 when the reply cannot be parsed; the value is
				// sent as the message's what.
				int result = 0;
				// Blocking network call with the hospital id, ID number, birthday and
				// Md5Util.getAuthKey().
				String connectResult = ws.getToothRsvQueryList(hospitalId, idNumber, birthday, Md5Util.getAuthKey());
				// Parse result JSON
				JSONArray reserveTimeArray = new JSONArray();
				try {
					JSONObject jsonObject = new JSONObject(connectResult);
					// A missing GetPatientToothJsonWithPostResult object or ReturnT array throws
					// JSONException and sets result to 1.
					reserveTimeArray = jsonObject.getJSONObject("GetPatientToothJsonWithPostResult").getJSONArray("ReturnT");
					// Each element adds to all nine lists, so index j lines up across them; the
					// query's ID number, hospital name, hospital id and birthday repeat on every
					// row.
					for (int i = 0; i < reserveTimeArray.length(); i++) {
						String chartNo = reserveTimeArray.getJSONObject(i).getString("Chartno");
						String classify = reserveTimeArray.getJSONObject(i).getString("Classify");
						String memo = reserveTimeArray.getJSONObject(i).getString("Memo");
						String patientName = reserveTimeArray.getJSONObject(i).getString("PatientName");
						String schedulingDate = reserveTimeArray.getJSONObject(i).getString("SchedulingDate");
						idNoList.add(idNumber);
						hospitalNames.add(hospitalName);
						hospIDList.add(hospitalId);
						bDayList.add(birthday);
						chartNoList.add(chartNo);
						classifyList.add(classify);
						descriptionList.add(memo);
						nameList.add(patientName);
						dateList.add(schedulingDate);
						// Only loads and logs each stored entry under the tag demo; the parsed
						// lists are not touched.
						Map<String, ?> rsvMap = db.getPrefs().getAll();
						for (Map.Entry<String, ?> entry : rsvMap.entrySet()) {
							String key = entry.getKey();
							db.load(key);
							Log.d("demo", entry.getValue().toString());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = 1;
				}
				// Records stay whatever was parsed before a JSONException, possibly none. They are
				// still merged, and the message is still sent, as 1 so a failure message shows.
				List<ToothRsvStore> list = db.getRecords();
				// When the store already has records, a parsed row is saved only if no stored
				// record matches its ID number, chart number and date.
				if (!list.isEmpty()) {
					for (int j = 0; j < idNoList.size(); j++) {
						// The three fields are joined with no separator, the same form the detail
						// screen uses as the store key.
						String idChartDate = idNoList.get(j) + chartNoList.get(j) + dateList.get(j);
						for (int i = 0; i < list.size(); i++) {
							String stored = list.get(i).getIdNo() + list.get(i).getChartNo() + list.get(i).getSchedulingDate();
							if (stored.equals(idChartDate)) {
								break;
							}
							// A match breaks out earlier, so this runs only when the last stored
							// record also failed to match, and each row is saved at most once.
							if (i == list.size() - 1) {
								db.saveRecord(
										idNoList.get(j),
										nameList.get(j),
										bDayList.get(j),
										hospIDList.get(j),
										hospitalNames.get(j),
										classifyList.get(j),
										dateList.get(j),
										descriptionList.get(j),
										chartNoList.get(j),
										formatSchedulingDate(dateList.get(j)),
										"0");
							}
						}
					}
				} else {
					// When the store is empty, every parsed row is saved without comparison.
					for (int j = 0; j < idNoList.size(); j++) {
						db.saveRecord(
								idNoList.get(j),
								nameList.get(j),
								bDayList.get(j),
								hospIDList.get(j),
								hospitalNames.get(j),
								classifyList.get(j),
								dateList.get(j),
								descriptionList.get(j),
								chartNoList.get(j),
								formatSchedulingDate(dateList.get(j)),
								"0");
					}
				}
				// Sent after saving, so the callback runs once the new rows are in the store.
				handler.sendEmptyMessage(result);
			}
		};
		thread.start();
	}

	private void openHospitalMain() {
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		Intent intent = new Intent();
		intent.setClass(this, M01_I03_HospitalMain.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Runs on the main thread. editMode is read for the label before it is incremented, so the
	 * label names what the next tap does: 編輯 in view mode and 儲存 in edit mode.
	 */
	private void applyListResult(ListResult result) {
		recordList.setAdapter(result.adapter);
		recordText.setText(" 您共有" + result.count + "筆牙科約診 : ");
		editButton.setText((editMode % 2 == 0) ? "編輯" : "儲存");
		editMode++;
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Builds the adapter on the calling worker thread and posts only the view updates, because
	 * views must be changed on the main thread.
	 */
	private void loadAndPost(Handler handler) {
		ListResult result = buildListResult();
		handler.post(() -> applyListResult(result));
	}

	/**
	 * Passes the query's patient and hospital values plus row postion's values from the given
	 * lists to the detail screen, which uses them to rebuild the store key.
	 */
	private void openRecordDetail(
			ArrayList<String> hospitalNames,
			ArrayList<String> classifyList,
			ArrayList<String> chartNoList,
			ArrayList<String> dateList,
			ArrayList<String> descriptionList,
			AdapterView<?> adapterView, View view, int postion, long id) {
		Bundle bundle = new Bundle();
		bundle.putString("IDNumber", idNumber);
		bundle.putString("Birthday", birthday);
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalNames.get(postion));
		bundle.putString("classify", classifyList.get(postion));
		bundle.putString("chartNo", chartNoList.get(postion));
		bundle.putString("schedulingDate", dateList.get(postion));
		bundle.putString("desc", descriptionList.get(postion));
		Intent intent = new Intent();
		intent.setClass(this, ToothRsvQueryListDetailActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Runs when the remote load's message arrives. On code 1 it shows the failure toast, but it
	 * still lists any rows parsed before the error.
	 */
	private boolean showRecords(
			ArrayList<String> chartNoList,
			ArrayList<String> names,
			ArrayList<String> descriptionList,
			ArrayList<String> hospitalNames,
			ArrayList<String> classifyList,
			ArrayList<String> dateList,
			ArrayList<String> noteList,
			Message msg) {
		// loadRemoteRecords assigns this dialog before starting the thread, so it is set when the
		// message arrives.
		loadingDialog.dismiss();
		if (msg.what == 1) {
			Toast.makeText(this, "查詢失敗，請稍後再試", Toast.LENGTH_LONG).show();
		}
		// With no rows, the patient name and count text stay as they were.
		if (chartNoList.size() > 0) {
			// The first row's patient name is shown for the whole list.
			patientNameText.setText(names.get(0));
			recordText.setText(" 您共有" + chartNoList.size() + "筆牙科約診:");
			ReservationAdapter adapter = new ReservationAdapter(this, "toothRsv",
					chartNoList, descriptionList, hospitalNames, classifyList, dateList, noteList);
			recordList.setAdapter(adapter);
			recordList.setOnItemClickListener((adapterView, view, postion, id) ->
					openRecordDetail(hospitalNames, classifyList, descriptionList, dateList, noteList,
							adapterView, view, postion, id));
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tooth_rsv_query_list);
		Bundle bundle = this.getIntent().getExtras();
		hospitalId = bundle.getString("hospitalID", "");
		hospitalName = bundle.getString("hospitalName", "");
		idNumber = bundle.getString("IDNumber", "");
		birthday = bundle.getString("Birthday", "");
		isLocal = bundle.getBoolean("isLocal", false);

		mainButton = findViewById(R.id.btnMain);
		backButton = findViewById(R.id.btnBack);
		editButton = findViewById(R.id.btnEdit);
		titleText = findViewById(R.id.txvTitle);
		recordText = findViewById(R.id.txvRecord);
		patientNameText = findViewById(R.id.txvPatientName);
		recordList = findViewById(R.id.listView);

		mainButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (db == null) {
			db = new ToothRsvStore(this);
		}
		if (isLocal) {
			loadLocalRecords();
			// Local rows get a transparent selector, and the edit button is made visible only in
			// this branch.
			recordList.setSelector(android.R.color.transparent);
			editButton.setVisibility(View.VISIBLE);
		} else {
			loadRemoteRecords();
		}
	}

	/**
	 * Carries the adapter and the count from the executor thread to applyListResult.
	 */
	class ListResult {
		ReserveListAdapter adapter;
		int count;

		public ListResult(ReserveListAdapter adapter, int count) {
			this.adapter = adapter;
			this.count = count;
		}
	}
}
