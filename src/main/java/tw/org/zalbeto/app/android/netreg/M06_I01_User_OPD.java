/*
 * Shows the signed-in patient's outpatient registrations for today and how far calling has
 * progressed at each clinic. onCreate reads the credentials from the Intent extras. loadOpdRecords
 * shows a progress dialog, fetches COPDSeq records on a worker thread and turns each one into a
 * row map for a SimpleAdapter. It then posts to a Handler created on the UI thread, which either
 * shows the client's error dialog or fills in the count line and the list from fields the worker
 * set. The update button repeats the whole load, and the main button opens the hospital main page.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.zalbeto.app.android.dataclass.COPDSeq;

public class M06_I01_User_OPD extends ActivityParent implements View.OnClickListener {

	private String hospitalId;
	private String hospitalName;
	private String userName;
	private String birthday;
	private String password;
	private String idNumber;
	private String idType;
	private ProgressDialog progressDialog = null;
	private COPDSeq[] opdSeqs ;
	private ArrayList opdItems ;
	private SimpleAdapter opdAdapter ;
	private Button backButton;
	private Button updateButton;


	private void loadOpdRecords() {
    	
    	// A new client is made for each load, so the errorCode and errorMessage read in the
    	// Handler belong to this request only.
    	final NetRegClient netRegClient = new NetRegClient();

    	progressDialog = ProgressDialog.show( M06_I01_User_OPD.this , "" , getString(R.string.loading) , true );

    	// The Handler is created on the calling UI thread, so handleMessage runs there and may
    	// touch views. It reads opdSeqs and opdAdapter, which the worker assigns before sending
    	// the message.
    	final Handler handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			// An empty errorCode means success. On failure the dialog is closed and the list
    			// keeps whatever adapter it had before.
    			if (!netRegClient.errorCode.equals("")) {
    				progressDialog.dismiss();
    				final AlertDialog.Builder alert = new AlertDialog.Builder(M06_I01_User_OPD.this);
    				Context c = getApplicationContext();
    				DateUtils.showErrorDialog(c, netRegClient.errorCode, netRegClient.errorMessage, alert);					

    				return;
    			}
    	    	progressDialog.dismiss();
    	    	((TextView)findViewById(R.id.txt_m06i01_TotalCount)).setText( userName + "，您共有 " + Integer.toString(opdSeqs.length) + " 筆本機掛號記錄於今日看診");
    	    	((ListView)findViewById(R.id.lst_m06i01_user_odp)).setAdapter( opdAdapter );
    		}
    	};

    	new Thread() {
    		
    		public void run() {
    	    	final String szIDType;
    	    	// idType must be a decimal index into idTypes_id. For example, "1" selects that
    	    	// array's second entry, and that entry is sent instead of the raw extra.
    	    	szIDType = getResources().getStringArray(R.array.idTypes_id)[Integer.valueOf(idType)];

				opdSeqs = netRegClient.getPatientOpdProgress( hospitalId ,  idNumber ,  birthday ,  password ,  szIDType );

				opdItems = new ArrayList();
		    	HashMap map  ;
		    	
		    	String[] noonTypesCode = getResources().getStringArray( R.array.noonTypesCode2);
		    	String[] noonTypes = getResources().getStringArray( R.array.noonTypes);
		    	
		    	for (int i = 0 ; i < opdSeqs.length ; i++)
		    	{
		    		map = new HashMap();
		    		map.put("DeptNameCHT", opdSeqs[i].RealDeptNameCHT);
		    		map.put("Doctor",opdSeqs[i].Doctor) ;
		    		//目前診號如果為空白時出現文字訊息
		    		String opdNumberStr = "" + opdSeqs[i].CurrentSeq.toString().trim();
		    		// A value that is blank or "0" after trimming shows the not-yet-seen text. Any
		    		// other value is stored untrimmed, so " 12 " stays " 12 ".
		    		if ( opdNumberStr.equals("") || opdNumberStr.equals("0") ){
		    			opdNumberStr = "尚未看診";
		    		} else {
		    			opdNumberStr = opdSeqs[i].CurrentSeq;
		    		}
		    		map.put("CurrentSeq", opdNumberStr);
		    		
		    		//列出時段的文字
		    		String tempNoonTypeStr = "";
		    		// Looks up the code case-insensitively in the parallel code and label arrays.
		    		// A later match overwrites an earlier one, and no match leaves the time-slot
		    		// label empty. noonTypes must be at least as long as noonTypesCode.
		    		for ( int k = 0 ; k < noonTypesCode.length ; k++){
		    			if ( opdSeqs[i].NoonType.toString().toUpperCase().equals( noonTypesCode[k].toString().toUpperCase() ) ){
		    				tempNoonTypeStr = noonTypes[k];
		    			}
		    		}
		    		map.put("NoonType",tempNoonTypeStr);
		    		map.put("PatientOPDNumber",opdSeqs[i].PatientOPDNumber);
		    		
		    		opdItems.add(map);
		    	}
		    	opdAdapter = new SimpleAdapter(M06_I01_User_OPD.this,opdItems,
    					R.layout.m06_i01_user_odp_item,
    					new String[] {"NoonType","DeptNameCHT","Doctor","PatDigNo","CurrentSeq","memo","PatientOPDNumber"},
    					new int[] {R.id.txt_m06i01_noon_type,R.id.txt_m06i01_dept_name,R.id.txt_m06i01_doctor,R.id.txt_m06i01_your_odp,R.id.txt_m06i01_opd_now,R.id.txt_m06i01_memo2,R.id.txt_m06i01_your_odp});
    			
				// Sent only after opdSeqs and opdAdapter are both assigned, so the Handler never
				// sees a half-built list.
				handler.sendEmptyMessage( 0 );
    		}
    	}.start();    	
    }
	
	private void goToHospitalMain() {
		//-- 前行Acitivity傳遞資訊.............................................................
		Bundle bundle = new Bundle();	 
		// The id is sent under the "hospitalID" key, while this screen reads its own id from
		// "hospital". This activity is not finished, so Back returns here.
		bundle.putString("hospitalID",hospitalId);
		
		Intent intent = new Intent();	 
		intent.setClass(M06_I01_User_OPD.this, M01_I03_HospitalMain.class); 
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		//離開
		case R.id.btn_m06i01_back:
			finish();
			break;
		//回醫院主頁面
		case R.id.btn_m06i01_main:
			goToHospitalMain();
			break;
			
		case R.id.btn_m06i01_update:
			//重新讀取列表
			loadOpdRecords();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m06_i01_user_odp);
		//-- 接收前行Acitivity傳遞資訊.............................................................
		Bundle bundle = this.getIntent().getExtras();
		// getExtras must return non-null. Each key is read once here and reused by every reload.
		hospitalId   = bundle.getString("hospital");
		hospitalName = bundle.getString("hospitalName");
		userName     = bundle.getString("USERNAME");
		birthday     = bundle.getString("BIRTHDAY");
		password     = bundle.getString("PASSWORD");
		idNumber     = bundle.getString("IDNUMBER");
		idType       = bundle.getString("IDTYPE");


    	backButton 	= (Button)findViewById(R.id.btn_m06i01_back);
    	updateButton = (Button)findViewById(R.id.btn_m06i01_update);

    	backButton.setOnClickListener(this);
    	updateButton.setOnClickListener(this);
    	
		Button btnMain = (Button)findViewById(R.id.btn_m06i01_main);
		btnMain.setOnClickListener(this);
    	
    	// Listeners are attached first, so the buttons respond while the first load is still
    	// running.
    	loadOpdRecords();
	}

}
