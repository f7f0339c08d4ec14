/*
 * Collects a patient's ID type, ID number and birthday, either typed in or filled from a
 * family-member list, and opens the query result screen with them. The fields birthday, idType,
 * familyIdNumber and familyBirthday are shared state. The date picker and the spinner listener
 * update them, onActivityResult overwrites them with the chosen family member's values, and
 * queryPatient reads them to validate the input and build the bundle. onCreate must set the family
 * fields to "" before any click, because queryPatient calls length() on them.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import picker.DatePickCallback;

public class M10_I01_Composite_Query extends ActivityParent implements View.OnClickListener {
	private EditText edtIDNumber;
	private Button btnQuery;
	private Button btnSelect;
	private Button btnMain;
	private Button btnBack;
	private Spinner cmbIDType;
	private Button btnBirthday;
	private String hospitalId;
	private String hospitalName;
	/**
	 * Held in yyyyMMdd form, which is the form sent to the next screen; the button shows the
	 * yyyy/MM/dd text instead.
	 */
	private String birthday;
	/**
	 * Holds an idTypes_id value, not a spinner position. It starts as the second entry and changes
	 * with the spinner or with a family selection.
	 */
	private String idType;
	private String familyIdNumber;
	private String familyBirthday;
	private String strBirthDay;
	private int idTypePosition = 0;

	private void pickBirthday() {
		// The stored birthday is passed to the picker together with the callback that updates it.
		DateUtils.DialogHelper.showDatePicker(
				this,
				birthday,
				new DatePickCallback() {
					
					@Override
					public void onDatePicked(int year, int monthOfYear, String formatedString) {
						// A null or empty result leaves both the stored birthday and the button
						// text unchanged. Otherwise the picker's yyyy/MM/dd text is reformatted to
						// yyyyMMdd, e.g. "1980/05/07" becomes "19800507".
						if (formatedString != null && !formatedString.equals("")){
							birthday = DateUtils.formatDateWithPattern(
									context, 
									formatedString,
									"yyyy/MM/dd", 
									"yyyyMMdd", 
									99);
							btnBirthday.setText(formatedString);
						}
					}
				});
	}

	
	private void setupIdTypeSpinner() {
		DateUtils.setupIdTypeSpinner(cmbIDType, context);	
		final String[] idTypes = getResources().getStringArray(R.array.idTypes_id);
		// Default before any selection event arrives; the listener below replaces it with the
		// entry at the selected position.
		idType = idTypes[1];
		cmbIDType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1, int position, long id) {
				// Reads the spinner's current position rather than the position argument; the
				// position must be a valid index into idTypes.
				idType = idTypes[cmbIDType.getSelectedItemPosition()];
				if (idType != null) {
					Log.i("idType =", idType);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Do nothing yet
			}
		});
		
	}

	private void queryPatient() {
		// Either a typed ID or a family-member ID passes this check. Typed text made only of
		// spaces counts as empty.
		if (edtIDNumber.getText().toString().trim().length() == 0 && familyIdNumber.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PleaseInputID);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			builder.create();
			builder.show();
		} else if (this.btnBirthday.getText().toString().trim().length() == 0 && familyBirthday.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PleaseInputBirthday);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			builder.create();
			builder.show();
		} else {
			String idNumber = "";
			// Non-blank typed text takes priority over the family ID and is sent without trimming.
			// After a family selection the field is emptied and disabled, so the family ID is
			// used.
			if (edtIDNumber.getText().toString().trim().length() != 0) {
				idNumber = edtIDNumber.getText().toString();
			} else {
				idNumber = familyIdNumber;
			}
			String[] idTypes = this.getResources().getStringArray(R.array.idTypes_id);
			Bundle params = new Bundle();
			params.putString("hospitalID", hospitalId);
			params.putString("hospitalName", hospitalName);
			params.putString("IDNumber", idNumber);
			params.putString("Birthday", birthday);
			params.putString("IDType", idType);
			Intent intent = new Intent(M10_I01_Composite_Query.this, M10_I02_Query_Result.class);
			intent.putExtras(params);
			startActivity(intent);
		}
	}

	
	private void goHospitalMain() {
		Bundle params = new Bundle();
		params.putString("hospitalID", hospitalId);
		Intent intent = new Intent(M10_I01_Composite_Query.this, M01_I03_HospitalMain.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	private void selectFamilyMember() {
		Bundle params = new Bundle();
		params.putString("fun", "reg");
		Intent intent = new Intent(M10_I01_Composite_Query.this, M12_I02_My_Family_List.class);
		intent.putExtras(params);
		// Request code 101 is the one onActivityResult checks for.
		startActivityForResult(intent, 101);
	}

	// 選擇家人後返回值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and cancelled results leave every field as it was.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			Bundle myBuddle = data.getExtras();
			// The returned extras must contain IDNumber, Birthday and Family_idType, because each
			// value is trimmed without a null check.
			this.familyIdNumber = myBuddle.getString("IDNumber").trim();
			this.familyBirthday = myBuddle.getString("Birthday").trim();
			this.idType = myBuddle.getString("Family_idType").trim();

			String autoInput = getResources().getString(R.string.auto_input);

			edtIDNumber.setText(familyIdNumber);

			if (familyBirthday.length() >= 8) {
				String year = familyBirthday.substring(0, 4);
				String month = familyBirthday.substring(4, 6);
				String day = familyBirthday.substring(6, 8);
			}

			// The family birthday is sent as is, so it must already be in the yyyyMMdd form that
			// the picker produces.
			birthday = familyBirthday;

			if (!familyIdNumber.equals("")) {
				DateUtils.resolveIdType(context, this.cmbIDType, idType, familyIdNumber);
				Log.i("family idType ", idType);
				// The hint hides the last four characters, e.g. "A123456789" shows "A12345○○○○".
				// An ID of four characters or fewer shows only its first character, e.g. "AB12"
				// shows "A○○○○".
				if (familyIdNumber.length() > 4) {
					edtIDNumber.setHint(autoInput + " (" + familyIdNumber.subSequence(0, familyIdNumber.length() - 4) + "○○○○)");
				} else {
					edtIDNumber.setHint(autoInput + " (" + familyIdNumber.subSequence(0, 1) + "○○○○)");
				}
			}

			if (!familyBirthday.equals("")) {
				strBirthDay = familyBirthday;
				// Shows only the year, e.g. "19800507" shows "1980/○○/○○", so the value needs at
				// least four characters.
				btnBirthday.setHint(autoInput + " (" + familyBirthday.substring(0, 4) + "/○○/○○)");
			}

			// Both inputs are cleared and disabled so that the masked hints show and queryPatient
			// falls through to the family values. Nothing in this class enables them again.
			edtIDNumber.setClickable(false);
			edtIDNumber.setEnabled(false);
			edtIDNumber.setText("");
			btnBirthday.setClickable(false);
			btnBirthday.setEnabled(false);
			btnBirthday.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m10i01_DateSelector:
			pickBirthday();
			break;
		case R.id.btn_m10i01_query:
			queryPatient();
			break;
		case R.id.btn_m10i01_back:
			finish();
			break;
		case R.id.btn_m10i01_main:
			goHospitalMain();
			break;
		case R.id.btn_m10i01_selectuser:
			selectFamilyMember();
			break;
		default:
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i01_composite_query);
		Bundle extras = getIntent().getExtras();
		this.familyIdNumber = "";
		this.familyBirthday = "";
		this.birthday = "";
		// Launch extras are required; the hospital ID arrives under the key "hospital".
		this.hospitalId = extras.getString("hospital");
		this.hospitalName = extras.getString("hospitalName");

		cmbIDType = (Spinner) findViewById(R.id.cmb_m10i01_idtype);
		edtIDNumber = (EditText) findViewById(R.id.edt_m10i01_id_num);

		btnBirthday = (Button) findViewById(R.id.btn_m10i01_DateSelector);
		btnBirthday.setOnClickListener(this);

		btnQuery = (Button) findViewById(R.id.btn_m10i01_query);
		btnQuery.setOnClickListener(this);

		btnSelect = (Button) findViewById(R.id.btn_m10i01_selectuser);
		btnSelect.setOnClickListener(this);

		btnMain = (Button) findViewById(R.id.btn_m10i01_main);
		btnMain.setOnClickListener(this);

		btnBack = (Button) findViewById(R.id.btn_m10i01_back);
		btnBack.setOnClickListener(this);
		
		setupIdTypeSpinner();
	}

}
