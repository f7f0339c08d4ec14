/*
 * Shows a patient's record counts at one hospital and opens the detail screens behind them. Each
 * onResume calls loadPatient, which fetches the patient's first-visit status on a background
 * thread and, on success, chains to loadCounts for the aggregate counts. Both results are kept in
 * fields that the row handlers read later to build the bundles for the next screens. The
 * registration, exam and long-prescription rows are wired in onCreate, while the tooth and cancer
 * rows only become clickable once their count is above zero. When the patient is not a first visit
 * and has a chart number, the birthday is also written into a local SQLite table.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import tw.org.zalbeto.app.android.dataclass.CPatientAggregate;
import tw.org.zalbeto.app.android.dataclass.CPatientIsFirst;

public class M10_I02_Query_Result extends ActivityParent implements View.OnClickListener {
	private String idNumber;
	private String birthday;
	/**
	 * Assigned by loadCounts' worker thread before it sends its message, and read on the UI thread
	 * in the handler.
	 */
	private CPatientAggregate aggregate;
	/**
	 * The open* methods read IsFirst, PatientName and ChartNo from the last loaded value.
	 */
	private CPatientIsFirst patient;
	private String hospitalId;
	private String hospitalName;
	private Button mainButton;
	private Button backButton;
	private TableRow regRow;
	private TableRow examRow;
	private TableRow LongPxRow;
	TableRow toothRow;
	TableRow cancerRow;
	private String idType;
	private ProgressDialog progressDialog;

	/**
	 * Runs on every onResume, so returning from a child screen refetches. On success it chains to
	 * loadCounts, which reuses progressDialog, so the first dialog is dismissed before that
	 * call.
	 */
	private void loadPatient() {
		final NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Failure is signalled only through client.errorCode, and in that case both
				// loadCounts and the local update are skipped.
				if (!client.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(M10_I02_Query_Result.this);
					DateUtils.showErrorDialog(getApplicationContext(),
							client.errorCode, client.errorMessage, builder);
				} else {
					progressDialog.dismiss();
					// loadCounts only starts its own thread and returns, so the SQLite update
					// below runs first on the UI thread.
					loadCounts();

					// A trimmed IsFirst of exactly "true" marks a first visit, and then nothing is
					// written locally.
					if ("true".equals(patient.IsFirst.trim())) {
					} else {
						// Only a non-empty chart number triggers the update: every row whose
						// PATNUMBER equals it gets this screen's birthday.
						if (!"".equals(patient.ChartNo)) {
							// 修正 reg_record of patient.
							SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);

							// The birthday and chart number are bound as parameters rather than
							// joined into the SQL text.
							String sql = "UPDATE REG_RECORD SET BIRTHDAY=? WHERE PATNUMBER=? ";
							db.execSQL(sql, new Object[] { birthday, patient.ChartNo });
							db.close();
						}
					}
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				// Web Service 取得資料...
				patient = client.getPatientIsFirst(hospitalId, idNumber, birthday);
				// patient is assigned before the message is sent, so the handler sees the new
				// value.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * The cancer and tooth screens receive only the hospital, ID number and birthday, with no ID
	 * type or first-visit flag.
	 */
	private void openCancerRsv() {
		Bundle params = new Bundle();
		params.putString("hospitalID", hospitalId);
		params.putString("hospitalName", hospitalName);
		params.putString("IDNumber", idNumber);
		params.putString("Birthday", birthday);

		Intent intent = new Intent(this, CancerRsvQueryListActivity.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	private void openExams() {
		Bundle params = new Bundle();
		String patientName;
		params.putString("hospitalID", hospitalId);
		params.putString("hospitalName", hospitalName);
		params.putString("IDType", idType);
		params.putString("IDNumber", idNumber);
		params.putString("Birthday", birthday);

		// A first visit sends "Y" with an empty patient name; any other value sends "N" with the
		// name from the query.
		if ("true".equals(patient.IsFirst)) {
			params.putString("strisFirst", "Y");
			patientName = "";
		} else {
			params.putString("strisFirst", "N");
			patientName = patient.PatientName;
		}
		params.putString("PatientName", patientName);
		Intent intent = new Intent(this, M10_I03_Exam_List.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	private void openLongPx() {
		Bundle params = new Bundle();
		String patientName;
		params.putString("hospitalID", hospitalId);
		params.putString("hospitalName", hospitalName);
		params.putString("IDType", idType);
		params.putString("IDNumber", idNumber);
		params.putString("Birthday", birthday);

		if ("true".equals(patient.IsFirst)) {
			params.putString("strisFirst", "Y");
			patientName = "";
		} else {
			params.putString("strisFirst", "N");
			patientName = patient.PatientName;
		}
		params.putString("PatientName", patientName);
		Intent intent = new Intent(this, M10_I04_LongPX_List.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	private void goMain() {
		Bundle params = new Bundle();
		params.putString("hospitalID", hospitalId);
		Intent intent = new Intent(this, M01_I03_HospitalMain.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	private void openRegistrations() {
		Bundle params = new Bundle();
		String chartNo;
		params.putString("hospitalID", hospitalId);
		params.putString("hospitalName", hospitalName);
		params.putString("IDType", idType);
		params.putString("IDNumber", idNumber);
		params.putString("Birthday", birthday);
		// The registration list also gets the chart number, which is empty for a first visit.
		if ("true".equals(patient.IsFirst)) {
			params.putString("strisFirst", "Y");
			chartNo = "";
			params.putString("PatientName", "");
		} else {
			params.putString("strisFirst", "N");
			params.putString("PatientName", patient.PatientName);
			chartNo = patient.ChartNo;
		}
		params.putString("ChartNo", chartNo);
		Intent intent = new Intent(this, M04_i24_Reg_Query_List.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	private void openToothRsv() {
		Bundle params = new Bundle();
		params.putString("hospitalID", hospitalId);
		params.putString("hospitalName", hospitalName);
		params.putString("IDNumber", idNumber);
		params.putString("Birthday", birthday);
		Intent intent = new Intent(this, ToothRsvQueryListActivity.class);
		// Starts the tooth list in a new task placed over the home screen, so leaving that task's
		// root returns home rather than here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		intent.putExtras(params);
		startActivity(intent);
	}

	/**
	 * The second stage of the load, started only from loadPatient's success branch, so patient is
	 * already set when its handler runs.
	 */
	private void loadCounts() {
		final NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!client.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(M10_I02_Query_Result.this);
					DateUtils.showErrorDialog(getApplicationContext(),
							client.errorCode, client.errorMessage, builder);
				} else {
					progressDialog.dismiss();
					TextView txtRegCount = (TextView) findViewById(R.id.txt_m10i02_RegCount);
					TextView txtExamCount = (TextView) findViewById(R.id.txt_m10i02_ExamCount);
					TextView txtLongPxCount = (TextView) findViewById(R.id.txt_m10i02_LongPXCount);
					TextView txvToothRsvCount = (TextView) findViewById(R.id.txvToothRsvCount);
					TextView txvCancerRsvCount = (TextView) findViewById(R.id.txvCancerRsvCount);
					
					// Counts arrive as strings and are shown unchanged.
					txtRegCount.setText(aggregate.RegCount);
					txtExamCount.setText(aggregate.ExamCount);
					txtLongPxCount.setText(aggregate.LongPXCount);
					txvToothRsvCount.setText(aggregate.ToothCount);
					txvCancerRsvCount.setText(aggregate.ScheduleBedCount);
					
					// The strings are parsed to decide clickability, e.g. "3" wires the row and
					// "0" leaves it inert. Listeners are only ever added, so a row that was wired
					// on an earlier resume stays clickable.
					if (Integer.parseInt(aggregate.ToothCount) > 0) {
						toothRow.setOnClickListener(M10_I02_Query_Result.this);
					}
					
					if (Integer.parseInt(aggregate.ScheduleBedCount) > 0) {
						cancerRow.setOnClickListener(M10_I02_Query_Result.this);
					}

					TextView txtMemo = (TextView) findViewById(R.id.txt_m10i02_meno);
					txtMemo.setText(aggregate.Memo);

					TextView txtPatientName = (TextView) findViewById(R.id.txt_m10i02_PatientName);
					txtPatientName.setText(patient.PatientName);
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				// Web Service 取得資料...
				aggregate = client.getPatientAggregate(hospitalId, idNumber,birthday);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tr_m10i02_Reg:
			openRegistrations();
			break;
		case R.id.tr_m10i02_Exam:
			openExams();
			break;
		case R.id.tr_m10i02_LongPx:
			openLongPx();
			break;
		case R.id.btn_m10i02_main:
			goMain();
			break;
		case R.id.btn_m10i02_back:
			finish();
			break;
		case R.id.trToothRsv:
			openToothRsv();
			break;
		case R.id.trCancerRsv:
			openCancerRsv();
			break;
		default:
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i02_query_result);
		Bundle extras = getIntent().getExtras();
		// Reads the keys "hospitalID", "IDNumber", "Birthday" and "IDType"; the "IDType" value is
		// passed on to the child screens.
		this.hospitalId = extras.getString("hospitalID");
		this.hospitalName = extras.getString("hospitalName");
		this.idNumber = extras.getString("IDNumber");
		this.birthday = extras.getString("Birthday");
		this.idType = extras.getString("IDType");

		regRow = (TableRow) findViewById(R.id.tr_m10i02_Reg);
		regRow.setOnClickListener(this);

		examRow = (TableRow) findViewById(R.id.tr_m10i02_Exam);
		examRow.setOnClickListener(this);

		LongPxRow = (TableRow) findViewById(R.id.tr_m10i02_LongPx);
		LongPxRow.setOnClickListener(this);

		// listeners for these rows are set once their counts are known
		toothRow = (TableRow) findViewById(R.id.trToothRsv);
		cancerRow = (TableRow) findViewById(R.id.trCancerRsv);

		mainButton = (Button) findViewById(R.id.btn_m10i02_main);
		mainButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.btn_m10i02_back);
		backButton.setOnClickListener(this);
	}

	/**
	 * Runs after onCreate, so every view is bound before the first load starts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadPatient();
	}

}
