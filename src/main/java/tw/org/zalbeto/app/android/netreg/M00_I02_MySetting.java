/*
 * Runs the settings screen: two yes/no preferences from "USERDATA" are shown on toggles and
 * written back as "Y"/"N" on save, after which the screen closes. Other buttons and rows clear
 * every stored registration record after a confirmation, or open the family list, the hospital
 * main screen, the about screen and the push screens. onCreate must run first, because it keeps
 * the hospital id and name from the launching intent for later intents and opens the database that
 * onDestroy closes. The push-receive toggle is restored from "pushNotify" preferences in onCreate
 * and onResume, and its listener writes the flag back only when a subscription flag is set.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Each clickable view registered in onCreate routes to the single onClick below, which dispatches
 * on the view id.
 */
public class M00_I02_MySetting extends ActivityParent implements View.OnClickListener
{
	private ToggleButton autoSaveToggle;
	private ToggleButton autoNotifyToggle;
	private Button saveButton;
	private Button deleteAllButton;
	private LinearLayout familyListLayout;
	private String hospitalName;
	/**
	 * Opened in onCreate, used only by deleteAllRecords, and closed in onDestroy.
	 */
	private SQLiteDatabase database;
	private String hospitalId;
	/**
	 * Raw stored strings; onCreate treats only the exact value "Y" as on.
	 */
	private String autoSaveSetting;
	private String autoNotifySetting;
	private TextView familyText;
	private TextView pushNotifyHintText;

	LinearLayout pushNotifyLayout;
	LinearLayout pushNotifyMessageLayout;
	LinearLayout pushServiceLayout;
	ToggleButton pushNotifyToggle;

	/**
	 * Deletion is two-step: only the positive button calls deleteAllRecords, and the negative
	 * button just dismisses the dialog.
	 */
	private void showDeleteAllConfirm()
	{
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
		deleteDialog.setMessage(this.getResources().getString(R.string.RegRecAllDeleteMessage));
		deleteDialog.setPositiveButton(this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

				deleteAllRecords();
			}
		});
		deleteDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		deleteDialog.create();
		deleteDialog.show();
	}

	private void deleteAllRecords()
	{
		// With no WHERE clause every row of REG_RECORD is removed; execSQL returns after the
		// delete, so the completion dialog below only appears once the rows are gone.
		database.execSQL("DELETE FROM REG_RECORD ");

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(M00_I02_MySetting.this);

		alertDialog.setTitle("完成");
		alertDialog.setMessage("手機資料已刪除");
		alertDialog.setPositiveButton(this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		alertDialog.create();
		alertDialog.show();
	}

	private void openFamilyList()
	{
		// Without a network the screen shows the "Err01" error dialog and returns before building
		// any intent.
		if (!DateUtils.isNetworkAvailable(getApplicationContext()))
		{
			AlertDialog.Builder errorBox = new AlertDialog.Builder(this);
			DateUtils.showErrorDialog(getApplicationContext(), "Err01", "" , errorBox);
			return;
		}
		// Forwards the hospital id and name kept from onCreate, with "fun" set to "edit".
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("fun", "edit");
		
		Intent pushIn = new Intent(this, M12_I02_My_Family_List.class);
		pushIn.putExtras(bundle); //記得把資料塞進去Bundle中

		startActivity(pushIn);
	}

	private void openHospitalMain()
	{
		Bundle bundle = new Bundle();
		// The main screen reads the id under "hospital", or under "hospitalID" as sent here.
		bundle.putString("hospitalID", hospitalId);
		Intent pushIn = new Intent(this, M01_I03_HospitalMain.class);
		pushIn.putExtras(bundle); //記得把資料塞進去Bundle中
		this.startActivity(pushIn);
	}

	private void saveSettings()
	{
		// Mode 0 is the value of MODE_PRIVATE, the same file onCreate reads.
		SharedPreferences pre = getSharedPreferences("USERDATA", 0);
		SharedPreferences.Editor editor = pre.edit();
		// Written as "Y"/"N" strings so the equals("Y") checks in onCreate restore them on the
		// next visit.
		editor.putString("regAutoSave", autoSaveToggle.isChecked() ? "Y" : "N");
		editor.putString("AutoNotify", autoNotifyToggle.isChecked() ? "Y" : "N");
		// commit writes synchronously, so the values are stored before finish closes the screen.
		editor.commit();
		Toast.makeText(this, this.getResources().getString(R.string.SaveFinish), Toast.LENGTH_LONG).show();
		finish();
	}

	private void showAlert( String message ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( message ).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface p_dialog, int p_which) {

			}
		}).setCancelable( false );
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onClick(View p_view) {

		int viewId = p_view.getId();
		Intent intent = null;

		// Ids without a case fall through the switch and do nothing.
		switch(viewId)
		{
			case R.id.btn_m00i02_back:
				finish();
				break;
			case R.id.btn_m00i02_save:
				saveSettings();
				break;
			case R.id.btn_m00i02_delete_all:
				showDeleteAllConfirm();
				break;
			case R.id.btn_m00i02_main:
				openHospitalMain();
				break;
			case R.id.ll_m00i02_familyList:
				openFamilyList();
				break;
			case R.id.ll_about_system:
				intent = new Intent(this, M00_I00_About.class);
				startActivity(intent);
				break;
			case R.id.lynPushNotify:
				// 推播
				intent = new Intent(this, PushNotifyActivity.class);
				startActivity(intent);

				break;
			case R.id.lynPushNotifyMessage:
				// 是否有訂閱推播
				SharedPreferences pushPreferences = getSharedPreferences("pushNotify", Activity.MODE_PRIVATE);
				// The message screen opens only when "isPushNotify" is true; a missing key
				// defaults to false and shows the subscribe prompt instead.
				if (pushPreferences.getBoolean("isPushNotify", false)) {
					Bundle bundle = new Bundle();
					bundle.putString("hospitalID", hospitalId);
					intent = new Intent(this, PushNotifyMessageActivity.class);
					intent.putExtras(bundle); // 把資料塞進去Bundle中
					startActivity(intent);
				} else {
					showAlert("請先訂閱推播");
				}

				break;
		}
	}

	@Override
	public void onCreate(Bundle p_saveInstanceState)
	{

		super.onCreate(p_saveInstanceState);

		this.setContentView(R.layout.m00_i02_my_setting);

		// The launching intent must carry extras, and "hospital" and "hospitalName" are kept for
		// the family-list and main-screen intents.
		Bundle bundle = this.getIntent().getExtras();
		hospitalId = bundle.getString("hospital");
		hospitalName = bundle.getString("hospitalName");

		// open database
		database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);

		SharedPreferences pref = this.getSharedPreferences("USERDATA", 0);
		// When nothing has been saved yet, auto-save defaults to off ("N") and auto-notify to on
		// ("Y").
		autoSaveSetting = pref.getString("regAutoSave", "N");
		autoNotifySetting = pref.getString("AutoNotify", "Y");

		autoSaveToggle = (ToggleButton)this.findViewById(R.id.btn_m00i02_autosave);
		autoNotifyToggle = (ToggleButton)this.findViewById(R.id.btn_m00i02_autonitices2);
		saveButton = (Button)this.findViewById(R.id.btn_m00i02_save);
		saveButton.setOnClickListener(this);

		Button backButton = (Button)this.findViewById(R.id.btn_m00i02_back);
		backButton.setOnClickListener(this);

		deleteAllButton = (Button)this.findViewById(R.id.btn_m00i02_delete_all);
		deleteAllButton.setOnClickListener(this);

		Button mainButton = (Button)this.findViewById(R.id.btn_m00i02_main);
		mainButton.setOnClickListener(this);

		familyListLayout = (LinearLayout)this.findViewById(R.id.ll_m00i02_familyList);
		familyListLayout.setOnClickListener(this);

		findViewById(R.id.ll_about_system).setOnClickListener(this);
		
		familyText = (TextView)this.findViewById(R.id.txtFamily);

		// Only "Y" calls setChecked(true); any other value leaves the toggle in the state the
		// layout gives it.
		if (autoSaveSetting.equals("Y"))
		{
			autoSaveToggle.setChecked(true);
		}

		if (autoNotifySetting.equals("Y"))
		{
			autoNotifyToggle.setChecked(true);
		}

		// 推播訊息設定
		pushNotifyHintText = (TextView)findViewById(R.id.textView10);
		SharedPreferences pushPreferences = this.getSharedPreferences("pushNotify", Activity.MODE_PRIVATE);
		pushNotifyLayout = (LinearLayout)findViewById(R.id.lynPushNotify);
		pushNotifyLayout.setOnClickListener(this);
		pushNotifyMessageLayout = (LinearLayout)findViewById(R.id.lynPushNotifyMessage);
		pushNotifyMessageLayout.setOnClickListener(this);;
		pushServiceLayout = (LinearLayout)findViewById(R.id.lynPushSer);
		pushNotifyToggle = (ToggleButton)findViewById(R.id.toggleBtnPushNotify);

		// The saved state is set before the listener is attached, so restoring it does not run the
		// listener's write or alert.
		pushNotifyToggle.setChecked(pushPreferences.getBoolean("isReceiveNotify", false));

		pushNotifyToggle.setOnCheckedChangeListener(pushToggleListener);

		// 關閉此功能
		pushNotifyHintText.setVisibility(View.GONE);
		pushNotifyLayout.setVisibility(View.GONE);
		pushServiceLayout.setVisibility(View.GONE);
		pushNotifyMessageLayout.setVisibility(View.GONE);

	}

	protected void onResume()
	{
		super.onResume();

		// The flag is re-read on every resume so the toggle matches it after returning from other
		// screens.
		SharedPreferences pushPres = getSharedPreferences("pushNotify",
				Activity.MODE_PRIVATE);

		boolean isReceiveNotify = pushPres.getBoolean("isReceiveNotify", false);
		// The listener is already attached here, so this call runs it whenever the stored value
		// differs from the toggle's current state.
		pushNotifyToggle.setChecked(isReceiveNotify);
	}

	@Override
	protected void onDestroy()
	{
		// Closing here pairs with the open in onCreate.
		if (database != null)
		{
			database.close();
		}
		super.onDestroy();
	}

	// 是否接收推播
	ToggleButton.OnCheckedChangeListener pushToggleListener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// 是否有訂閱推播
			SharedPreferences pushPreferences = getSharedPreferences("pushNotify", Activity.MODE_PRIVATE);
			// Receiving is only stored while the subscription flag is set; otherwise the user is
			// prompted and the toggle is forced back to unchecked, and "isReceiveNotify" is left
			// unchanged.
			if (pushPreferences.getBoolean("isPushNotify", false)) {
				SharedPreferences.Editor editor = null;
				if (isChecked) {
					editor = pushPreferences.edit().putBoolean("isReceiveNotify", true);
				} else {
					editor = pushPreferences.edit().putBoolean("isReceiveNotify", false);
				}
				// apply saves in the background and does not wait for the write to finish.
				editor.apply();
			} else {
				showAlert("請先訂閱推播");
				buttonView.setChecked(false);
			}

		}
	};
}
