/*
 * Collects an optional mailing address and hands it back to the calling screen as an activity
 * result. The city list and each city's districts are read from a local SQLite database into
 * parallel id/name arrays whose indexes match the spinner positions. Because of that, loadCity
 * must run before loadCityDivition, which looks up the selected city's id. The toggle sets the
 * shared checked flag and shows or hides the address fields and save button, and save validates
 * the city and address before returning them with both spinner positions. When the caller passes a
 * previous MailAddress, onCreate restores the toggle, both positions and the text.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import tw.org.zalbeto.app.android.dataclass.CHospital;

public class M11_I04_Address extends ActivityParent implements View.OnClickListener {
	// view
	private EditText etMailAddress;
	private TextView tvMailNotice;
	private Button btnBack, btnSave;
	private Spinner cmbCity;
	private Spinner cmbCitydivition;
	private ToggleButton tbMail;
	private LinearLayout llMail;
	// passing parameter
	private String hospitalId, CityPosition, CityDivPosition, checked,
			MailAddress;
	// progressDialog
	private ProgressDialog pdShowLoading; // progress dialog
	// city & CityDivisionID
	private String[] m_CityID;
	/**
	 * Filled together with m_CityID by loadCity, so the same index names one city row in both
	 * arrays and in the city spinner.
	 */
	private String[] m_CityName;
	/**
	 * Filled together with m_CityDivName by loadCityDivition for the currently selected city; both
	 * stay empty arrays when that city has no district rows.
	 */
	private String[] m_CityDivID;
	private String[] m_CityDivName;
	// webservice
	private CHospital chm;

	private void checkMail() {
		// checked is kept as the text "true" or "false"; the back button and the result bundle
		// read this string, not the toggle.
		if (tbMail.isChecked()) {
			checked = "true";
			llMail.setVisibility(View.VISIBLE);
			btnSave.setVisibility(View.VISIBLE);
		} else {
			checked = "false";
			llMail.setVisibility(View.GONE);
			btnSave.setVisibility(View.GONE);
		}
	}

	private void loadCityDivition() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				"/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital.db",
				null);
		String selectQuery = "select div_id,city_id,div_name from city_divition where city_id='"
				+ m_CityID[cmbCity.getSelectedItemPosition()] + "'";
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Reset to empty arrays first, so a city without districts gives an empty spinner rather
		// than the previous city's list.
		m_CityDivID = new String[] {};
		m_CityDivName = new String[] {};
		if (cursor.moveToFirst()) {
			m_CityDivID = new String[cursor.getCount()];
			m_CityDivName = new String[cursor.getCount()];

			// Cursor rows and array slots advance together, and the arrays were sized with
			// getCount, so i stays within bounds.
			for (int i = 0; !cursor.isAfterLast(); i++, cursor.moveToNext()) {
				m_CityDivID[i] = cursor.getString(cursor
						.getColumnIndex("div_id"));
				m_CityDivName[i] = cursor.getString(cursor
						.getColumnIndex("div_name"));

			}
		}
		// The cursor and database are closed before the adapter is built, since the adapter only
		// needs the copied name array.
		cursor.close();
		db.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_style, m_CityDivName);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbCitydivition.setPrompt(getString(R.string.citydivition));
		cmbCitydivition.setAdapter(adapter);
	}

	private void loadCity() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				"/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital.db",
				null);
		String selectQuery = "select city_id,city_name from city";
		Cursor cursor = db.rawQuery(selectQuery, null);
		m_CityID = new String[] {};
		m_CityName = new String[] {};
		if (cursor.moveToFirst()) {
			m_CityID = new String[cursor.getCount()];
			m_CityName = new String[cursor.getCount()];

			for (int i = 0; !cursor.isAfterLast(); i++, cursor.moveToNext()) {
				m_CityID[i] = cursor.getString(cursor.getColumnIndex("city_id"));
				m_CityName[i] = cursor.getString(cursor
						.getColumnIndex("city_name"));

			}
		}
		cursor.close();
		db.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_style, m_CityName);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbCity.setPrompt(getString(R.string.city));
		cmbCity.setAdapter(adapter);
	}

	// shows the mail notice with the current service fee
	private void callServiceFee() {
		// Created on the UI thread, so handleMessage runs there and may touch the progress dialog
		// and the text view.
		final Handler cHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				pdShowLoading.dismiss(); // close the progress dialog
				tvMailNotice.setText("#" + "需加收行政處理與郵寄掛號費"
						+ chm.serviceFee + "元");

			}

		};

		new NetRegClient();
		pdShowLoading = ProgressDialog.show(this, "",
				getString(R.string.loading), true); // display the progress
													// dialog

		Thread checkUpdate = new Thread() {
			public void run() {
				// The worker thread only posts an empty message, so the text shows whatever
				// chm.serviceFee holds when the handler runs.
				cHandler.sendEmptyMessage(0);
			}
		};
		checkUpdate.start();

	}

	private void saveAdress() {
		if (tbMail.isChecked()
				&& cmbCity.getSelectedItemPosition() == 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PleaseSelectCity);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
						}
					});
			builder.create();
			builder.show();
		} else if (tbMail.isChecked()
				&& etMailAddress.getText().toString().trim().length() == 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PleaseInputAddress);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
						}
					});
			builder.create();
			builder.show();
		} else {
			// This intent is never started; it only carries the result extras back to the caller
			// through setResult.
			Intent intent = new Intent(this, this.getClass());

			Bundle bundle = new Bundle();
			bundle.putString("Checked", checked);
			// Zip is the district id at the selected district position, or null when the city has
			// no districts. Both spinner positions are returned as strings so the caller can send
			// them back for restoring.
			int divPosition = cmbCitydivition.getSelectedItemPosition();
			bundle.putString("Zip", divPosition >= 0 && divPosition < m_CityDivID.length
					? m_CityDivID[divPosition] : null);
			bundle.putString("MailAddress", etMailAddress.getText().toString()
					.trim());
			bundle.putString("serviceFee", chm.serviceFee);
			bundle.putString("CityPosition", String.valueOf(cmbCity.getSelectedItemPosition()));
			bundle.putString("CityDivPosition",
					String.valueOf(cmbCitydivition.getSelectedItemPosition()));

			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m11i04_back:
			// With mailing off, the caller gets Checked "false". With mailing on, back finishes
			// without setting a result, so the caller receives Android's default RESULT_CANCELED.
			if (checked.equalsIgnoreCase("false")) {
				// send values back
				Intent intent = new Intent(this, this.getClass());
				Bundle bundle = new Bundle();
				bundle.putString("Checked", checked);
				intent.putExtras(bundle);
				this.setResult(RESULT_OK, intent);

			}
			finish();
			break;

		case R.id.tb_m11i04_mail:
			checkMail();
			break;

		case R.id.btn_m11i04_save:
			saveAdress();
			break;

		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.m11_i04_address);

		Bundle bundle = getIntent().getExtras();

		hospitalId = bundle.getString("hospitalID");
		CityPosition = bundle.getString("CityPosition");
		CityDivPosition = bundle.getString("CityDivPosition");
		MailAddress = bundle.getString("MailAddress");

		etMailAddress = (EditText) findViewById(R.id.edt_m11i04_address);

		tvMailNotice = (TextView) findViewById(R.id.tv_m11i04_mailNotice);

		btnBack = (Button) findViewById(R.id.btn_m11i04_back);
		btnBack.setOnClickListener(this);

		btnSave = (Button) findViewById(R.id.btn_m11i04_save);
		btnSave.setOnClickListener(this);

		cmbCity = (Spinner) findViewById(R.id.cmb_m11i04_city);

		cmbCitydivition = (Spinner) findViewById(R.id.cmb_m11i04_citydivition);

		llMail = (LinearLayout) findViewById(R.id.ll_m11i04_LL1);

		tbMail = (ToggleButton) (Button) findViewById(R.id.tb_m11i04_mail);
		tbMail.setOnClickListener(this);

		cmbCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each city selection reloads the district list with a new adapter, which puts the
				// district spinner back on its first entry.
				loadCityDivition();
				// After a restore, the city passed in shows the district passed in.
				if (CityDivPosition != null && String.valueOf(position).equals(CityPosition)) {
					cmbCitydivition.setSelection(Integer.valueOf(CityDivPosition));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		chm = new CHospital();

		callServiceFee();

		loadCity();
		// Called directly so the district spinner has an adapter before the restore below sets its
		// position; the selection listener runs later and reloads the districts again.
		loadCityDivition();

		// A non-null MailAddress marks a restore, and then CityPosition and CityDivPosition must
		// both hold integer strings, since Integer.valueOf throws on null or non-numeric text.
		if (MailAddress != null) {
			checked = "true";
			tbMail.setChecked(true);
			checkMail();
			// The listener fires after this selection, reloads the districts and reapplies
			// CityDivPosition, because the selected position then equals CityPosition.
			cmbCity.setSelection(Integer.valueOf(CityPosition));
			cmbCitydivition.setSelection(Integer.valueOf(CityDivPosition));
			etMailAddress.setText(MailAddress.trim());
		} else {
			checked = "false";
		}

	}
}
