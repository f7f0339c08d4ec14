/*
 * Lets the user type a symptom, fetches matching entries for the current hospital on a background
 * thread, and lists them with the typed text highlighted and one button per entry that opens that
 * entry's department schedule. querySymptoms checks the input, shows a progress dialog and starts
 * a thread whose result reaches a Handler on the UI thread. That handler stores the array in
 * symptoms and installs a fresh SymptomAdapter, which reads symptoms and symptomText directly
 * rather than keeping its own copy. onCreate must run first because it reads the hospital extras
 * and binds the views and ID-type spinner that the later steps use.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import tw.org.zalbeto.app.android.dataclass.CSymptom;

public class M09_I11_Symption_Query extends ActivityParent implements
		View.OnClickListener {
	private Button queryButton;
	private Button backButton;
	private TextView symptomText;
	private ListView lvSymptom;
	/**
	 * Replaced as a whole by each successful query; the adapter and openDepartment index into this
	 * field directly, so setting it and then installing a new adapter keeps list positions and
	 * array indices in step.
	 */
	private CSymptom[] symptoms;
	private String hospitalId;
	private String hospitalName;
	private ProgressDialog progressDialog;
	private Spinner cmbIDType;

	private void querySymptoms() {
		// An empty field stops here with a dialog whose OK button only dismisses it; no request
		// and no progress dialog are started.
		if (symptomText.getText().toString().length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.YouHaveFieleNeed);
			builder.setMessage(R.string.PleaseInputSymptom);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
			builder.create();
			builder.show();
			return;
		}
		// One client per query, shared by the worker thread and the handler: the handler reads its
		// errorCode and errorMessage once the thread has finished the call.
		final NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true);
		// Created on the UI thread with no looper argument, so handleMessage runs on that thread
		// and may update views and dialogs.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A non-empty errorCode means the call failed; msg.obj is then ignored and the
				// error dialog is shown instead of updating the list.
				if (!client.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							M09_I11_Symption_Query.this);
					DateUtils.showErrorDialog(getApplicationContext(),
							client.errorCode, client.errorMessage, builder);
				} else {
					symptoms = (CSymptom[]) msg.obj;
					SymptomAdapter adapter = new SymptomAdapter(
							M09_I11_Symption_Query.this);
					lvSymptom.setAdapter(adapter);
					progressDialog.dismiss();
					// An empty result still installs the empty adapter and then reports the fixed
					// code "Err06" through the shared error dialog.
					if (symptoms.length == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								M09_I11_Symption_Query.this);
						DateUtils.showErrorDialog(getApplicationContext(),
								"Err06", "", builder);
					}
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				// The result is handed to the UI thread, which installs it together with the
				// new adapter.
				// Web Service 取得資料...
				CSymptom[] result = client.getSymptoms(hospitalId, symptomText.getText()
						.toString());
				// The what value 0 is never inspected; the handler decides between success and
				// failure only from client.errorCode.
				handler.sendMessage(handler.obtainMessage(0, result));
			}
		}.start();

	}

	/**
	 * position is the adapter position captured by the row button, which is also the array index
	 * because getView indexes symptoms with it. Entries whose divID is empty or the literal
	 * "anyType{}" lead nowhere, so the click does nothing.
	 */
	private void openDepartment(final int position) {
		if (symptoms[position].divID.equals("anyType{}")
				|| symptoms[position].divID.equals("")) {

		} else {
			Bundle params = new Bundle();
			String[] idTypes_id=getResources().getStringArray(R.array.idTypes_id);
			params.putString("hospitalID", hospitalId);
			params.putString("hospitalName", hospitalName);
			params.putString("type", "DEPT");
			params.putString("divID", symptoms[position].divID);
			params.putString("divCName", symptoms[position].divCName);
			// The spinner's selected position indexes the idTypes_id resource array, so the
			// spinner entries and that array must have the same order and length.
			params.putString("IDType", idTypes_id[cmbIDType.getSelectedItemPosition()]);
			Intent intent = new Intent(M09_I11_Symption_Query.this,
					M03_I01_Reg_schedule.class);
			intent.putExtras(params);
			startActivity(intent);
		}
	}

	/**
	 * Opens the hospital main screen with only the hospital ID; this activity is not finished, so
	 * Back returns here.
	 */
	private void goMain() {
		Bundle params = new Bundle();
		params.putString("hospitalID", hospitalId);
		Intent intent = new Intent(M09_I11_Symption_Query.this,
				M01_I03_HospitalMain.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m09i11_query:
			querySymptoms();
			break;
		case R.id.btn_m09i11_back:
			finish();
			break;
		case R.id.btn_m09i11_main:
			goMain();
			break;
		default:
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m09_i11_symptom_query);

		Bundle extras = getIntent().getExtras();
		// Requires a launch bundle. This screen reads the key "hospital", while the screens it
		// starts receive the value under "hospitalID".
		hospitalId = extras.getString("hospital");
		hospitalName = extras.getString("hospitalName");

		queryButton = (Button) findViewById(R.id.btn_m09i11_query);
		backButton = (Button) findViewById(R.id.btn_m09i11_back);
		symptomText = (TextView) findViewById(R.id.txt_m09i11_symptom);
		cmbIDType=(Spinner) findViewById(R.id.cmb_m04i07_idtype);  
		DateUtils.setupIdTypeSpinner(cmbIDType, context);
		lvSymptom = (ListView) findViewById(R.id.lst_m09i11_stmptiom);

		// Header and footer are extra list rows and shift the ListView's own positions, but each
		// row's button captures the adapter position itself, so that offset never reaches
		// openDepartment.
		View header = getLayoutInflater().inflate(
				R.layout.m09_i11_symptom_list_header, null);
		View footer = getLayoutInflater().inflate(
				R.layout.m09_i11_symptom_list_footer, null);

		try {
			lvSymptom.removeHeaderView(header);
			lvSymptom.removeFooterView(header);
		} catch (Exception e) {
		}

		// Added here, before any adapter exists; an adapter is only set later, when a query
		// succeeds.
		try {
			lvSymptom.addHeaderView(header);
			lvSymptom.addFooterView(footer);
		} catch (Exception e) {
		}

		queryButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		((Button) findViewById(R.id.btn_m09i11_main))
				.setOnClickListener(this);

	}

	/**
	 * Caches a row's two views in the row's tag so that recycled rows skip findViewById.
	 */
	public final class SymptomViewHolder {
		TextView symptomView;
		Button deptButton;
	}

	private class SymptomAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public SymptomAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// symptoms is null before the first result.
			return symptoms != null ? symptoms.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			SymptomViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.m09_i11_symption_list_item, null);
				holder = new SymptomViewHolder();
				holder.symptomView = (TextView) convertView
						.findViewById(R.id.txt_m09i11_symption_list_item_symption);
				holder.deptButton = (Button) convertView
						.findViewById(R.id.btn_m09i11_symption_list_item_dept);
				convertView.setTag(holder);
			} else {
				holder = (SymptomViewHolder) convertView.getTag();
			}
			// Every literal occurrence of the current field text is wrapped in a red font tag and
			// then rendered by Html.fromHtml, e.g. typed "cough" in "dry cough" becomes "dry <font
			// color='Red'>cough</font>". The match is case-sensitive and uses whatever the field
			// holds when the row is drawn.
			CharSequence tt = Html.fromHtml(symptoms[position].symptoms.replace(symptomText.getText().toString(), "<font color='Red'>"
					+ symptomText.getText().toString() + "</font>"));
			holder.symptomView.setText(tt);
			holder.deptButton.setText(symptoms[position].divCName);
			// A new listener is set on every bind, so a recycled row's button opens the entry at
			// its current position, not the one the row was first built for.
			holder.deptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDepartment(position);
				}
			});
			return convertView;
		}
	}

}
