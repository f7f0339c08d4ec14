/*
 * Finishes the authentication started on M12_I07_Certify by sending the user's code to the server.
 * onCreate takes hospital, name, birthday, eqptNo and memberID from the Intent, shows the name and
 * birthday, and routes both buttons to onClick. confirmAuth rejects an empty code, then calls
 * NetRegClient.completeAuthenticate on a worker thread and passes control to a main-thread Handler
 * through the verifyResult field. On success the user confirms a dialog, after which the code and
 * a "Y" result are returned with RESULT_OK and the screen closes. On failure the server's message
 * is shown and the user may try again.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.org.zalbeto.app.android.dataclass.CVerify;

//認證資料確認
public class M12_I08_Certify_Confirm extends ActivityParent
		implements View.OnClickListener {

	private EditText authCodeEdit;

	private Button backButton, sureButton;

	private TextView nameView, birthdayView;

	/**
	 * eqptNo and memberId come from the authenticate response relayed by M12_I07_Certify and are
	 * passed unchanged to completeAuthenticate.
	 */
	private String patientName, birthday, eqptNo, hospital, memberId;

	/**
	 * Written on the worker thread and read in handleMessage after the message arrives.
	 */
	private CVerify verifyResult;

	private ProgressDialog progressDialog;

	/**
	 * 認證個人資訊
	 */
	private void confirmAuth() {
		final NetRegClient netReg = new NetRegClient();
		verifyResult = new CVerify();

		// Trimmed once and held as final, so the thread and the success dialog use the same value
		// even if the field changes afterwards.
		final String authCode = authCodeEdit.getText().toString().trim();

		// 檢查驗證碼欄位
		if (authCode.length() == 0) {
			// Empty or all-space input shows a prompt, and nothing is sent.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.PleaseInputAuthCode);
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


		progressDialog = ProgressDialog.show(M12_I08_Certify_Confirm.this, "", getString(R.string.loading), true);

		// Built on the main thread, so its callback runs on the UI thread where the dialogs are
		// shown.
		final Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message Msg) {

				progressDialog.dismiss();

				// Only "Y" counts as success; anything else shows the server's errorMessage.
				if (verifyResult.isSuccess.equals("Y")) { // 驗證成功
					AlertDialog.Builder alertDialog =
							new AlertDialog.Builder(M12_I08_Certify_Confirm.this);
					alertDialog.setTitle(R.string.AuthSuccess);
					alertDialog.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// The result is set only when the user taps OK, so the
									// previous screen sees RESULT_OK only after that tap.
									Bundle b1 = new Bundle();
									b1.putString("hospital", hospital);
									b1.putString("AuthCode", authCode);
									// Fixed at "Y" because this branch runs only on success;
									// M12_I07_Certify forwards it with AuthCode to its own caller.
									b1.putString("AuthResult", "Y");
									// The Intent only carries the extras back through setResult.
									Intent i = new Intent(M12_I08_Certify_Confirm.this, this.getClass());
									i.putExtras(b1);
									setResult(RESULT_OK, i);
									M12_I08_Certify_Confirm.this.finish();
								}
							});
					alertDialog.create();
					alertDialog.show();
				} else {
					AlertDialog.Builder alertDialog =
							new AlertDialog.Builder(M12_I08_Certify_Confirm.this);
					alertDialog.setTitle(R.string.AuthFail);
					alertDialog.setMessage(verifyResult.errorMessage);
					alertDialog.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Nothing
								}
							});
					alertDialog.create();
					alertDialog.show();
				}
			}
		};
		new Thread() {
			public void run() {
				verifyResult =
						netReg.completeAuthenticate(hospital, memberId, eqptNo, authCode, "zh-TW", "", Md5Util.getAuthKey());
				// Sent after verifyResult is assigned, so the Handler sees the response.
				myHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_m11i08_sure:
				confirmAuth();
				break;
			case R.id.btn_m11i08_Back:
				this.finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m12_i08_certify_confirm);

		// Expects extras holding hospital, Name, Birthday, eqptNo and memberID.
		Bundle b = this.getIntent().getExtras();
		hospital = b.getString("hospital");
		patientName = b.getString("Name");
		birthday = b.getString("Birthday");
		eqptNo = b.getString("eqptNo");
		memberId = b.getString("memberID");

		// 回前一頁按鈕
		backButton = findViewById(R.id.btn_m11i08_Back);
		// 確定按鈕
		sureButton = findViewById(R.id.btn_m11i08_sure);
		backButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);

		// 輸入驗證碼
		authCodeEdit = findViewById(R.id.edt_m11i08_auth_code);
		// 病患姓名
		nameView = findViewById(R.id.txt_m11i08_name);
		// 病患生日
		birthdayView = findViewById(R.id.txt_m11i08_birthday);

		nameView.setText(patientName);
		birthdayView.setText(birthday);
	}
}
