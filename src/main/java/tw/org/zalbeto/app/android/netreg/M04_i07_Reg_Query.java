/*
 * Collects an ID number, ID type and birthday, then opens the registration list screen with them.
 * Two mode buttons switch between regular and first-visit mode. The mode sets isFirst, reloads the
 * spinner labels, and decides which value array the selected spinner position is read from at
 * query time. queryRegistrations checks the inputs, stores the ID number and birthday in the
 * USERDATA preferences, and starts the list screen with the values as extras.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import picker.DatePickCallback;

public class M04_i07_Reg_Query extends ActivityParent implements View.OnClickListener
{
	private String    hospitalId;
	private String    hospitalName;
	private String    birthday;
	/**
	 * "Y" for first-visit mode, "N" for regular; it is sent on as strisFirst.
	 */
	private String    isFirst;
	private Button	backButton;
	private Button  firstRegButton;
	private Button  regButton;
	private Button  dateButton;
	private Button  queryButton;
	private Spinner idTypeSpinner;
	private EditText idNumberEdit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m04_i07_qry_regiter);
		Bundle extras = getIntent().getExtras();
		// Empty until a date is picked; the picker also receives it as its starting value.
		birthday = "";
		hospitalId = extras.getString("hospital");
		hospitalName = extras.getString("hospitalName");
		backButton  = (Button) findViewById(R.id.btn_m04i07_Back);
		firstRegButton   = (Button) findViewById(R.id.btn_m04i07_reg_first);
		regButton   = (Button) findViewById(R.id.btn_m04i17_reg);
		dateButton  = (Button) findViewById(R.id.btn_m04i07_DateSelector);
		queryButton = (Button) findViewById(R.id.btn_m04i07_query);
		backButton.setOnClickListener(this);
		firstRegButton.setOnClickListener(this);
		regButton.setOnClickListener(this);
		dateButton.setOnClickListener(this);
		queryButton.setOnClickListener(this);
		idTypeSpinner   = (Spinner) findViewById(R.id.cmb_m04i07_idtype); 
		idNumberEdit    = (EditText) findViewById(R.id.edt_m04i07_id_num);
        // Starts in regular mode with the regular ID types; the button backgrounds keep their
        // layout state until a mode button is pressed.
        this.isFirst = "N";
		this.loadIdTypes();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_m04i07_Back :
				this.finish();
			break;
			case R.id.btn_m04i07_reg_first:
				this.setFirstRegMode();
			break;
			case R.id.btn_m04i17_reg:
			    this.setRegularMode();
			break;
			case R.id.btn_m04i07_query:
				this.queryRegistrations();
			break;
			case R.id.btn_m04i07_DateSelector:
				this.pickBirthday();
			break;
		}
	}
	
	
	
	/**
	 * Highlights the regular button and dims the first-visit one; reloading the list also resets
	 * the selection to position 1.
	 */
	private void setRegularMode()
	{
		this.regButton.setBackgroundResource(R.drawable.img_btn_reload);
        this.firstRegButton.setBackgroundResource(R.drawable.img_btn_disabled_light_blue);
        this.isFirst = "N";
        this.loadIdTypes();
	}
	
	
	/**
	 * A new adapter replaces the regular list; no explicit selection is set here.
	 */
	private void setFirstRegMode()
	{
		this.firstRegButton.setBackgroundResource(R.drawable.img_btn_reload);
        this.regButton.setBackgroundResource(R.drawable.img_btn_disabled_light_blue);
   	    this.isFirst  = "Y";
   	    this.loadFirstRegIdTypes();
	}
	
	
	private void pickBirthday()
	{
		DateUtils.DialogHelper.showDatePicker(this,birthday,new DatePickCallback(){
			@Override
			public void onDatePicked(int t, int resultCode, String date)
			{
				// The result code is not checked; any non-empty date is accepted. The button shows
				// the picker's "yyyy/MM/dd" text, while birthday keeps "yyyyMMdd".
				if((date != null) && !date.equals(""))
				{
					birthday = DateUtils.formatDateWithPattern(context,date,"yyyy/MM/dd","yyyyMMdd", 99);
					dateButton.setText(date);
				}
			}
		});
	}
	
	
	private void loadFirstRegIdTypes()
	{
		Resources resource  = getResources();
		String[] idTypes = resource.getStringArray(R.array.idTypes_first);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style, idTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		idTypeSpinner.setPrompt(getString(R.string.id_type));
		idTypeSpinner.setAdapter(adapter);
	}
	
	
	private void loadIdTypes()
	{
		Resources resource  = getResources();
		String[] idTypes = resource.getStringArray(R.array.idTypes);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style, idTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		idTypeSpinner.setPrompt(getString(R.string.id_type));
		idTypeSpinner.setAdapter(adapter);
		// Starts on the second entry of the regular list.
		idTypeSpinner.setSelection(1);
	}

	
	private void queryRegistrations()
	{
		// A blank ID number shows a message and stops; the dialog's OK only dismisses it.
		if (this.idNumberEdit.getText().toString().trim().length() == 0 )
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	        dialog.setMessage(R.string.PleaseInputID);
	        dialog.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
	        dialog.create();
	        dialog.show();
			return;
		}
		// The birthday check reads the date button's text, which pickBirthday sets together with
		// birthday.
		if (this.dateButton.getText().toString().trim().length() == 0 )
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	        dialog.setMessage(R.string.PleaseInputBirthday);
	        dialog.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
	        dialog.create();
	        dialog.show();
			return;
		}
	    
		// The value arrays are indexed by spinner position, so each must have the same order and
		// length as the label array loaded for that mode.
		String[] idTypeValue;
		if (this.isFirst.equals("Y"))
		{
			idTypeValue = getResources().getStringArray(R.array.idTypes_first_id);
		}
		else
		{
			idTypeValue = getResources().getStringArray(R.array.idTypes_id);
		}
		// commit writes the preferences synchronously before the next screen starts.
		SharedPreferences pp = getSharedPreferences("USERDATA", 0);
	    SharedPreferences.Editor se = pp.edit();
	    se.putString("IDNumber",this.idNumberEdit.getText().toString());
	    se.putString("Birthday", this.birthday);
	    se.commit();
		Bundle extras = new Bundle();
		extras.putString("hospitalID", this.hospitalId);
		extras.putString("hospitalName", this.hospitalName);
		extras.putString("IDType", idTypeValue[idTypeSpinner.getSelectedItemPosition()]);
		extras.putString("IDNumber", idNumberEdit.getText().toString());
		extras.putString("Birthday", birthday );
		extras.putString("strisFirst", this.isFirst);
		
		// This screen stays on the back stack below the list screen.
		Intent it = new Intent(this, M04_i24_Reg_Query_List.class);
		it.putExtras(extras);
		startActivity(it);
	}
}
