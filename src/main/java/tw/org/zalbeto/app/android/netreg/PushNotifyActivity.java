/*
 * Lets the user enter an ID number and a birthday, and subscribe to or cancel push messages. The
 * birthday comes from a date picker or, with the ID, from the family list screen's result. It is
 * kept as eight digits and shown with slashes. onCreate fills the fields from what the last
 * subscribe saved. subscribe writes the flags, ID and birthday in one commit, and cancelling also
 * blanks the fields on screen.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import picker.DatePickCallback;

/**
 * 推播訂閱. The subscription is kept in prefs "pushNotify": isPushNotify opens the message list
 * and the receive switch of the settings screen, isReceiveNotify lets pushes show.
 */
public class PushNotifyActivity extends ActivityParent implements View.OnClickListener
{
	private EditText idNumberEdit;
	private Button birthdayButton;
	private TextView statusText;
	/**
	 * yyyyMMdd, as the family list returns it.
	 */
	private String birthday = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notify);

		idNumberEdit = (EditText)findViewById(R.id.edt_push_id_number);
		birthdayButton = (Button)findViewById(R.id.btn_push_birthday);
		statusText = (TextView)findViewById(R.id.txt_push_status);
		birthdayButton.setOnClickListener(this);
		findViewById(R.id.btn_push_family).setOnClickListener(this);
		findViewById(R.id.btn_push_subscribe).setOnClickListener(this);
		findViewById(R.id.btn_push_unsubscribe).setOnClickListener(this);
		findViewById(R.id.btn_push_back).setOnClickListener(this);

		// After a cancel, both stored values are empty, so the edit box is blank and the button
		// shows its placeholder label.
		SharedPreferences pref = getSharedPreferences("pushNotify", Activity.MODE_PRIVATE);
		idNumberEdit.setText(pref.getString("IDNumber", ""));
		setBirthday(pref.getString("Birthday", ""));
		showStatus();
	}

	private void setBirthday(String date)
	{
		birthday = date == null ? "" : date;
		// Only an eight-character value is formatted, so "19800105" shows as "1980/01/05". Null,
		// empty or any other length shows the push_birthday label, and null is stored as "".
		if (birthday.length() == 8) {
			birthdayButton.setText(birthday.substring(0, 4) + "/" + birthday.substring(4, 6) + "/" + birthday.substring(6, 8));
		} else {
			birthdayButton.setText(R.string.push_birthday);
		}
	}

	private void showStatus()
	{
		// The flag is read back from prefs rather than kept in a field, so the status shows
		// whatever was last committed.
		boolean subscribed = getSharedPreferences("pushNotify", Activity.MODE_PRIVATE).getBoolean("isPushNotify", false);
		statusText.setText(subscribed ? R.string.push_subscribed : R.string.push_not_subscribed);
	}

	private void subscribe(boolean subscribe)
	{
		String idNumber = idNumberEdit.getText().toString().trim();
		// Both values are needed only to subscribe; cancelling goes ahead with empty fields.
		if (subscribe && (idNumber.equals("") || birthday.equals(""))) {
			Toast.makeText(this, R.string.push_need_id, Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferences("pushNotify", Activity.MODE_PRIVATE).edit();
		editor.putBoolean("isPushNotify", subscribe);
		// Subscribing also switches receiving on; cancelling switches it off.
		editor.putBoolean("isReceiveNotify", subscribe);
		// Cancelling stores empty ID and birthday, so the next onCreate shows blank fields.
		editor.putString("IDNumber", subscribe ? idNumber : "");
		editor.putString("Birthday", subscribe ? birthday : "");
		// commit() writes synchronously, and showStatus below reads the new flag.
		editor.commit();
		if (!subscribe) {
			idNumberEdit.setText("");
			setBirthday("");
		}
		showStatus();
		Toast.makeText(this, subscribe ? R.string.push_subscribed : R.string.push_not_subscribed, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the code the family button uses. With no extras nothing changes; a missing
		// Birthday key gives null, which setBirthday turns into "".
		if (requestCode == 101 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			idNumberEdit.setText(data.getExtras().getString("IDNumber"));
			setBirthday(data.getExtras().getString("Birthday"));
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_push_birthday:
				// The current birthday, possibly empty, is passed as the picker's starting value.
				DateUtils.DialogHelper.showDatePicker(this, birthday, new DatePickCallback() {
					@Override
					public void onDatePicked(int requestCode, int resultCode, String date) {
						if (resultCode == RESULT_OK && date != null && !date.equals("")) {
							// Slashes are stripped to give the stored eight-digit form:
							// "1980/01/05" becomes "19800105". Cancelled or empty picks leave the
							// birthday unchanged.
							setBirthday(date.replace("/", ""));
						}
					}
				});
				break;
			case R.id.btn_push_family:
				// The family list returns IDNumber and Birthday in this mode.
				Intent intent = new Intent(this, M12_I02_My_Family_List.class);
				intent.putExtra("fun", "pushNotify");
				startActivityForResult(intent, 101);
				break;
			case R.id.btn_push_subscribe:
				subscribe(true);
				break;
			case R.id.btn_push_unsubscribe:
				subscribe(false);
				break;
			case R.id.btn_push_back:
				finish();
				break;
		}
	}
}
