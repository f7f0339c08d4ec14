/*
 * Main payment menu: it reads a hospital id from the starting intent and offers several ways on,
 * each guarded by a network check that shows an error dialog instead of leaving when offline.
 * Manual ID entry, family account and record query forward the hospital id to the next screen.
 * Scanning launches a barcode scanner whose result comes back through onActivityResult. A
 * 20-character scan goes straight to the fee list, and any other length shows a dialog whose OK
 * restarts the scan. The back button clears the stored scan preferences before closing.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import scanner.QrScanner;

public class M11_I01_Payment_Main extends ActivityParent implements
		View.OnClickListener {

	/**
	 * Set by onClick to 1 for ID entry, 2 for scanning and 3 for the family account before the
	 * matching action starts; being static, it keeps the last choice across instances, and record
	 * query leaves it unchanged.
	 */
	public static int entryType;
	public static String idKeyinEventKey = "Id_keyin_time";
	public static String scanEventKey = "Scan_time";
	public static String relativeEventKey = "Relative_time";

	// buttons
	private Button btnBackHospitalParameter, btnEnterID, btnScanCode,
			btnFamilyAccount, btnRecordsQuery;
	// TextView
	private TextView txtViewTitle;
	// passing parameter
	private String hospitalId;

	private void openIdEntry() {
		if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DateUtils.showErrorDialog(getApplicationContext(), "Err01", "",
					builder);
		} else {
			FlurryAgent.logEvent("Id_keyin");
			Bundle bundle = new Bundle();
			bundle.putString("hospital", hospitalId);
			Intent intent = new Intent(this,
					tw.org.zalbeto.app.android.netreg.M11_I02_ID_Enter.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
	}

	private void startScan() {
		if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DateUtils.showErrorDialog(getApplicationContext(), "", "Err01",
					builder);
		} else {
			FlurryAgent.logEvent("scan");
			QrScanner qrScanner;
			qrScanner = new QrScanner(this);
			qrScanner.setDesiredBarcodeFormats(QrScanner.CODE_TYPES);
			// Request code 0 is the value handed back to onActivityResult and passed on to
			// QrScanner.parseActivityResult.
			qrScanner.setRequestCode(0);
			qrScanner.setCaptureActivity(CaptureActivityAnyOrientation.class);
			qrScanner.setBeepEnabled(true);
			qrScanner.initiateScan();
		}
	}

	private void clearScanFile() {
		// Mode 0 is Context.MODE_PRIVATE; commit writes the cleared file synchronously, so it is
		// already empty when finish closes the screen.
		SharedPreferences settings = getSharedPreferences("myScanFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		try {
			editor.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	private void openFamilyAccount() {
		if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DateUtils.showErrorDialog(getApplicationContext(), "Err01", "",
					builder);
		} else {
			FlurryAgent.logEvent("Relative");
			Bundle bundle = new Bundle();
			bundle.putString("hospital", hospitalId);
			// Both this button and record query open the same family list screen, and only the
			// "fun" extra differs between the two launches: familyAccount here, query in
			// openQueryRecords.
			bundle.putString("fun", "familyAccount");

			Intent intent = new Intent(this,
					tw.org.zalbeto.app.android.netreg.M12_I02_My_Family_List.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
	}

	private void openQueryRecords() {
		if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DateUtils.showErrorDialog(getApplicationContext(), "Err01", "",
					builder);
		} else {
			FlurryAgent.logEvent("Record_search");
			Bundle bundle = new Bundle();
			bundle.putString("hospital", hospitalId);
			bundle.putString("fun", "query");

			Intent intent = new Intent(this,
					tw.org.zalbeto.app.android.netreg.M12_I02_My_Family_List.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
	}

	// scan return
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			// Parsing bar code reader result
			if (QrScanner.parseActivityResult(requestCode, resultCode,
					intent) == null) {
				// Returns without a dialog or navigation when the scanner parses no result for
				// this request.
				return;
			}
			if (resultCode == RESULT_OK) {
				String scanRes = intent.getStringExtra("SCAN_RESULT");

				// Only a 20-character code is accepted. For example, a 20-character scan gives
				// substring(12) its last 8 characters (indexes 12 to 19) as IDNumber, while the
				// whole code is passed on as clinicNo.
				if (scanRes.length() != 20) {

					final AlertDialog.Builder builder = new AlertDialog.Builder(
							this);

					builder.setMessage(R.string.scanErr);

					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// OK starts a new scan, so a bad code loops back to the
									// scanner rather than to this menu.
									startScan();
								}
							});

					builder.create();
					Dialog dialog = builder.show();

					TextView messageText = dialog
							.findViewById(android.R.id.message);
					// findViewById on the dialog finds the message view only because show has
					// already built the dialog's views.
					messageText.setGravity(Gravity.CENTER);
					dialog.show();
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("hospitalID", hospitalId);
					bundle.putString("IDNumber", scanRes.substring(12));
					bundle.putString("clinicNo", scanRes);
					// Each fee-list launch from a scan carries type "S".
					bundle.putString("type", "S");

					Intent intent1 = new Intent(this,
							tw.org.zalbeto.app.android.netreg.M11_I03_Fee_List.class);
					intent1.putExtras(bundle);
					this.startActivity(intent1);
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHospitalBack:
			clearScanFile();
			finish();
			break;
		case R.id.btnEnterID:
			// The boolean true makes Flurry log a timed event under the key held in the public
			// static field.
			FlurryAgent.logEvent(idKeyinEventKey, true);
			entryType = 1;
			openIdEntry();
			break;
		case R.id.btnScanCode:
			FlurryAgent.logEvent(scanEventKey, true);
			entryType = 2;
			startScan();
			break;
		case R.id.btnFamilyAccount:
			FlurryAgent.logEvent(relativeEventKey, true);
			entryType = 3;
			openFamilyAccount();
			break;
		case R.id.btnQueryPay:
			openQueryRecords();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.m11_i01_payment_main);

		// get data from intent
		hospitalId = getIntent().getExtras().getString("hospital");

		txtViewTitle = (TextView) findViewById(R.id.txtPaymentTitle);

		btnBackHospitalParameter = (Button) findViewById(R.id.btnHospitalBack);
		btnBackHospitalParameter.setOnClickListener(this);

		btnEnterID = (Button) findViewById(R.id.btnEnterID);
		btnEnterID.setOnClickListener(this);

		btnScanCode = (Button) findViewById(R.id.btnScanCode);
		btnScanCode.setOnClickListener(this);

		btnFamilyAccount = (Button) findViewById(R.id.btnFamilyAccount);
		btnFamilyAccount.setOnClickListener(this);

		btnRecordsQuery = (Button) findViewById(R.id.btnQueryPay);
		btnRecordsQuery.setOnClickListener(this);
	}

}
