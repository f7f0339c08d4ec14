/*
 * Collects a patient's ID number and birthday, then opens the fee list for that patient. The
 * hospital id arrives in the "hospital" extra. The birthday is chosen through a date picker, which
 * returns "yyyy/MM/dd"; it is stored as yyyyMMdd while the button shows the picked text. The query
 * step checks, in order, the ID, the birthday and the network, and opens M11_I03_Fee_List only
 * when all three pass.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import picker.DatePickCallback;

/**
 * ID number and birthday entry. Opens the fee list for that patient; the fee list checks the
 * birthday against the server's (no type and no clinicNo are passed).
 */
public class M11_I02_ID_Enter extends ActivityParent implements OnClickListener {
	private Button backButton, birthdayButton, queryButton;
	private EditText idNumberEdit;
	private String hospitalId;
	/**
	 * The empty default is how openFeeList tells that no birthday has been picked yet.
	 */
	private String birthday = ""; // yyyyMMdd

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i02_id_enter);

		Bundle bundle = getIntent().getExtras();
		// Read without a default, so a missing "hospital" extra leaves hospitalId null and passes
		// that null on to the fee list.
		hospitalId = bundle.getString("hospital");

		backButton = (Button) findViewById(R.id.btn_m11i02_back);
		backButton.setOnClickListener(this);
		birthdayButton = (Button) findViewById(R.id.btn_m11i02_Birthday);
		birthdayButton.setOnClickListener(this);
		queryButton = (Button) findViewById(R.id.btn_m11i02_query);
		queryButton.setOnClickListener(this);
		idNumberEdit = (EditText) findViewById(R.id.edt_m11i02_id_num);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m11i02_back:
			finish();
			break;
		case R.id.btn_m11i02_Birthday:
			DateUtils.DialogHelper.showDatePicker(this, birthday, new DatePickCallback() {
				@Override
				public void onDatePicked(int requestCode, int resultCode, String date) {
					// A cancelled pick gives an empty date, which is ignored so the previous
					// birthday and button text stay.
					if (date != null && !date.equals("")) {
						// Converts the picked "yyyy/MM/dd" into the yyyyMMdd form that is stored
						// and sent on.
						birthday = DateUtils.formatDateWithPattern(context, date, "yyyy/MM/dd", "yyyyMMdd", 99);
						birthdayButton.setText(date);
					}
				}
			});
			break;
		case R.id.btn_m11i02_query:
			openFeeList();
			break;
		}
	}

	private void openFeeList() {
		// The ID is trimmed, so an input of spaces only counts as empty.
		String idNumber = idNumberEdit.getText().toString().trim();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (idNumber.length() == 0) {
			builder.setMessage(R.string.PleaseInputID).setPositiveButton(R.string.ok, null).show();
			return;
		}
		if (birthday.length() == 0) {
			builder.setMessage(R.string.PleaseInputBirthday).setPositiveButton(R.string.ok, null).show();
			return;
		}
		// Without a network, the dialog shows error code Err01 and no screen is opened.
		if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
			DateUtils.showErrorDialog(getApplicationContext(), "Err01", "", builder);
			return;
		}
		Bundle bundle = new Bundle();
		// The keys here, hospitalID, IDNumber and Birthday, differ from the "hospital" key this
		// screen reads, and are the ones the fee list receives.
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("IDNumber", idNumber);
		bundle.putString("Birthday", birthday);
		Intent intent = new Intent(this, M11_I03_Fee_List.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
