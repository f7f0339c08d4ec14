/*
 * Collects a mobile number for a patient whose name, birthday, ID number and hospital arrive in
 * the launching Intent, and asks the server to start authentication. onCreate reads those extras
 * and wires both buttons to onClick, which either runs requestAuth or closes the screen.
 * requestAuth validates the number, runs NetRegClient.authenticate on a worker thread and hands
 * control back to a main-thread Handler through the shared authResult field. On success the
 * Handler opens M12_I08_Certify_Confirm with request code 330. onActivityResult then relays that
 * screen's auth code and result, plus the ID number, to this activity's own caller.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.org.zalbeto.app.android.dataclass.CAuth;

//認證資料登錄
public class M12_I07_Certify extends ActivityParent
		implements View.OnClickListener {

	private EditText phoneEdit;
	private TextView nameView, birthdayView;
	private Button backButton, certifyButton;

	/**
	 * Filled from the launching Intent's extras in onCreate; idNumber is neither shown nor sent to
	 * the server, only returned to the caller in onActivityResult.
	 */
	private String patientName, idNumber, birthday, hospital;
	/**
	 * Written by the worker thread and read by the Handler once the message arrives.
	 */
	private CAuth authResult;
	/**
	 * Shown before the request starts and dismissed first thing in handleMessage.
	 */
	private ProgressDialog progressDialog;

	/**
	 * 發出認證請求
	 */
	private void requestAuth() {
		final NetRegClient netReg = new NetRegClient();
		authResult = new CAuth();

		// 檢查手機欄位
		if (phoneEdit.getText().toString().trim().length() == 0) {
			// An empty or all-space number stops here with a prompt, and no request is sent.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.PleaseInputTel1);
			alertDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Nothing
						}
					});
			alertDialog.create();
			alertDialog.show();
			return;
		}

		// 手機號碼開頭必須是09，且長度至少10碼
		final boolean check = phoneEdit.getText().toString().startsWith("09")
				&& phoneEdit.getText().toString().trim().length() >= 10;

		// Example: "0912345678" has the prefix and ten characters, so it passes; "091234567" has
		// only nine and falls through to the MobileError dialog.
		if (check) {

			progressDialog = ProgressDialog.show(M12_I07_Certify.this, "", getString(R.string.loading), true);

			// Created here on the main thread, so handleMessage runs on the UI thread, where it
			// may dismiss dialogs and start activities.
			final Handler myHandler = new Handler() {
				@Override
				public void handleMessage(Message Msg) {

					progressDialog.dismiss();

					// Only "Y" counts as success; any other value shows the server's errorMessage
					// under the AuthFail title.
					if (authResult.isSuccess.equals("Y")) { // 認證請求成功
						Bundle b = new Bundle();
						b.putString("hospital", hospital);
						b.putString("Name", patientName);
						b.putString("Birthday", birthday);
						// eqptNo and memberID come from the server response; the confirm screen
						// sends them back when it completes authentication.
						b.putString("eqptNo", authResult.eqptNo);
						b.putString("memberID", authResult.memberID);

						Intent intentM12_I08 = new Intent(M12_I07_Certify.this, M12_I08_Certify_Confirm.class);
						intentM12_I08.putExtras(b);
						// onActivityResult matches 330 to pick up the confirm screen's result.
						startActivityForResult(intentM12_I08, 330);

					} else {
						AlertDialog.Builder alertDialog =
								new AlertDialog.Builder(M12_I07_Certify.this);
						alertDialog.setTitle(R.string.AuthFail);
						alertDialog.setMessage(authResult.errorMessage);
						alertDialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						alertDialog.create();
						alertDialog.show();
					}
				}
			};
			new Thread() {
				public void run() {
					// The trimmed number is read from the field on the worker thread; the other
					// arguments are fixed values, the device's Build.PRODUCT and a key from
					// Md5Util.
					authResult = netReg.authenticate(hospital, "886", phoneEdit.getText().toString().trim(), "", "", "A",
							Build.PRODUCT, "", "zh-TW", "", Md5Util.getAuthKey());
					// Sent only after authResult is assigned, so the Handler reads the server's
					// answer.
					myHandler.sendEmptyMessage(0);
				}
			}.start();
		} else {
			// 錯誤，手機號碼必須是09開頭，且長度至少10碼
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(M12_I07_Certify.this);
			alertDialog.setMessage(R.string.MobileError);
			alertDialog.setPositiveButton(android.R.string.ok, null);
			alertDialog.create();
			alertDialog.show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancel from the confirm screen, leaves this screen open.
		if (requestCode == 330 && resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			// The Intent only carries the extras back through setResult.
			Intent i = new Intent(M12_I07_Certify.this, this.getClass());
			Bundle ii = new Bundle();
			ii.putString("AuthCode", b.getString("AuthCode"));
			ii.putString("AuthResult", b.getString("AuthResult"));
			// Added here because the confirm screen's result holds only hospital, AuthCode and
			// AuthResult.
			ii.putString("IDNumber", idNumber);
			i.putExtras(ii);
			setResult(RESULT_OK, i);
			this.finish();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_m11i07_certify:
				requestAuth();
				break;
			case R.id.btn_m11i07_Back:
				this.finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m12_i07_certify);

		// Expects extras holding Name, IDNumber, Birthday and hospital.
		Bundle b = this.getIntent().getExtras();
		patientName = b.getString("Name");
		idNumber = b.getString("IDNumber");
		birthday = b.getString("Birthday");
		hospital = b.getString("hospital");

		// 回前一頁按鈕
		backButton = this.findViewById(R.id.btn_m11i07_Back);
		// 認證按鈕
		certifyButton = this.findViewById(R.id.btn_m11i07_certify);
		backButton.setOnClickListener(this);
		certifyButton.setOnClickListener(this);
		// 手機號碼輸入欄
		phoneEdit = this.findViewById(R.id.edt_m11i07_cell_phone);
		// 病患姓名
		nameView = findViewById(R.id.txt_m11i07_name);
		// 病患生日
		birthdayView = findViewById(R.id.txt_m11i07_birthday);

		nameView.setText(patientName);
		birthdayView.setText(birthday);
	}
}
