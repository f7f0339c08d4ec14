/*
 * Shows one doctor's contact details and resume, and links to that doctor's schedule. onCreate
 * reads the hospital and doctor from the intent and sets the title. loadDoctorDetail fetches the
 * resume on a background thread into doctorResume. A UI-thread Handler then fills the views or
 * shows the client's error. The schedule button passes the doctor on to the schedule screen.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import tw.org.zalbeto.app.android.dataclass.CDoctorResume;

public class M08_I28_Doctor_Info_Detail extends ActivityParent implements OnClickListener{
	
	private String hospitalId;
	private String hospitalName;
	private String doctorId;
	private String doctorName;
	private TextView tv_m08i28_title;
	private TextView tv_m08i28_contact;
	private TextView tv_m08i28_resume;
	private Button btn_m08i28_back;
	private Button btn_m08i28_schedule;
	private ProgressDialog progressDialog;
	/**
	 * Written by the worker thread before it messages the handler, which reads it on the UI
	 * thread.
	 */
	private CDoctorResume doctorResume;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m08_i28_doctor_info_detail);
		
		Bundle b = this.getIntent().getExtras();
		// The keys match those the doctor list puts: hospitalID, hospitalName, doctorID and
		// doctorCName.
		hospitalId = b.getString("hospitalID");
		hospitalName = b.getString("hospitalName");
		doctorId = b.getString("doctorID");
		doctorName = b.getString("doctorCName");		
		
		
		tv_m08i28_title = (TextView)findViewById(R.id.txt_m08i28_title);
		tv_m08i28_contact = (TextView) findViewById(R.id.txt_m08i28_contact);
		tv_m08i28_resume = (TextView) findViewById(R.id.txt_m08i28_resume);
		btn_m08i28_back = (Button) findViewById(R.id.btn_m08i28_back);
		btn_m08i28_schedule = (Button) findViewById(R.id.btn_m08i28_schedule);
		
		tv_m08i28_title.setText(doctorName);
		
		loadDoctorDetail();
		
		btn_m08i28_back.setOnClickListener(this);
		btn_m08i28_schedule.setOnClickListener(this);
		((Button) findViewById(R.id.btn_m08i28_main)).setOnClickListener(this);
	}
	
	private void loadDoctorDetail() {
		final NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true);
		final Handler handler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {				
				// Success is decided by the result's isSuccess flag, not by the client's
				// errorCode. Any value other than "Y" leads to the error dialog with the client's
				// code and message.
				if (doctorResume.isSuccess.equals("Y")) {
					tv_m08i28_contact.setText(doctorResume.contact);
					// Html.fromHtml turns the resume's HTML markup into styled text for the
					// TextView.
					tv_m08i28_resume.setText(Html.fromHtml(doctorResume.resume));
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							M08_I28_Doctor_Info_Detail.this);
					DateUtils.showErrorDialog(
							M08_I28_Doctor_Info_Detail.this
									.getApplicationContext(), client.errorCode,
							client.errorMessage, builder);	
				}
			}
		};
		
		new Thread() {
			public void run() {
				doctorResume = client.getDoctorResume(hospitalId, doctorId);
				
				handler.sendEmptyMessage(0);
			}
		}.start();
		
	}
	
	private void goToSchedule() {
		Bundle b = new Bundle();
		b.putString("hospitalID", hospitalId);
		b.putString("hospitalName", hospitalName);
		// The schedule screen gets the fixed type DOCT together with the doctor's id and name.
		b.putString("type", "DOCT");
		b.putString("doctorID", doctorId);
		b.putString("doctorCName", doctorName);

		Intent intent = new Intent(this, M03_I01_Reg_schedule.class);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	private void goToHospitalMain(){
		Bundle b = new Bundle();
		// The main screen is given only the hospital id, under the key "hospitalID".
		b.putString("hospitalID", hospitalId);
		
		Intent intent =new Intent(this , M01_I03_HospitalMain.class);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.btn_m08i28_back:
			finish();
			break;
		case R.id.btn_m08i28_schedule:
			goToSchedule();
			break;
		case R.id.btn_m08i28_main:
			goToHospitalMain();
			break;
		}
	}
	
}
