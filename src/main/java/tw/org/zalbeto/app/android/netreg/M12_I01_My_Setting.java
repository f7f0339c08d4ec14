/*
 * Settings menu that reads the hospital code and name from the launching intent and passes them on
 * when the family-list button opens the family list in edit mode; Back closes the screen. The
 * remind and privacy buttons also get this listener, but onClick has no case for their ids, so
 * taps on them do nothing.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class M12_I01_My_Setting extends ActivityParent implements OnClickListener {
	private Button backButton;
	private Button familyListButton;
	private Button remindButton;
	private Button privacyButton;
	private String hospitalCode;
	private String hospitalName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m12_i01_my_setting);
	 
		Intent intent = getIntent();
		// getExtras must not return null here: the caller has to supply extras, or the next line
		// throws.
		Bundle bundle = intent.getExtras();
		hospitalCode = bundle.getString("hospital");
		hospitalName = bundle.getString("hospitalName");
		
		backButton = (Button)findViewById(R.id.btnHospitalBack);
		backButton.setOnClickListener(this);
		
		familyListButton = (Button)findViewById(R.id.btnFamilyList);
		familyListButton.setOnClickListener(this);
		
		remindButton = (Button)findViewById(R.id.btnRemind);
		remindButton.setOnClickListener(this);
		
		privacyButton = (Button)findViewById(R.id.btnPrivacy);
		privacyButton.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.btnFamilyList:
				openFamilyList();
				break;
			case R.id.btnHospitalBack:
				finish();
				break;
		}
	}
	
	private void openFamilyList(){
		// Without a network, shows the Err01 dialog instead and stays on this screen.
		if (DateUtils.isNetworkAvailable(getApplicationContext())){
			 Bundle bundle = new Bundle();						
			 bundle.putString("hospital", hospitalCode);
			 bundle.putString("hospitalName", hospitalName);
			 bundle.putString("fun", "edit");					
			 Intent intent = new Intent(this, M12_I02_My_Family_List.class);		
			 intent.putExtras(bundle);
			 startActivity(intent);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(M12_I01_My_Setting.this);
			DateUtils.showErrorDialog(getApplicationContext(), "Err01", "", builder);
		}
	}
	
	

}
