/*
 * Lists a hospital's departments and opens the call-progress list for the one tapped. loadDepts
 * fetches CDeptInfo records on a worker thread, keeps them in depts and builds parallel row maps
 * that display only the Chinese name. A UI-thread Handler then attaches the adapter or shows the
 * client's error. The item click handler indexes depts by list position, so rows and array entries
 * must stay in the same order.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.zalbeto.app.android.dataclass.CDeptInfo;

public class M06_I09_CallDeptList extends ActivityParent implements View.OnClickListener{
	private String hospitalId;	
	private String hospitalName;
	private CDeptInfo[] depts ;
	private ProgressDialog progressDialog = null;
	private ListView deptListView ;
	private ArrayList deptItems ;
	private SimpleAdapter deptAdapter ;


    private void loadDepts() {

    	final NetRegClient netRegClient = new NetRegClient();
    	progressDialog = ProgressDialog.show( M06_I09_CallDeptList.this , "" , getString(R.string.loading) , true );
    	// The list is looked up here, synchronously, because onCreate attaches the item click
    	// listener right after loadDepts returns. Finding it later in the thread or Handler would
    	// leave it null at that point.
    	deptListView = (ListView) findViewById(R.id.lstQueryCalling);
    	final Handler handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			// A non-empty errorCode means the request failed. The dialog closes and no adapter
    			// is set.
    			if (!netRegClient.errorCode.equals("")) {
    				progressDialog.dismiss();
    				
    				final AlertDialog.Builder alert = new AlertDialog.Builder(M06_I09_CallDeptList.this);
    				Context c = getApplicationContext();
    				DateUtils.showErrorDialog(c, netRegClient.errorCode, netRegClient.errorMessage, alert);					
    				
    				return;
    			}
    	    	

    			deptListView.setAdapter(deptAdapter);
    			deptListView.setTextFilterEnabled(true);
    			progressDialog.dismiss(); 
    			// An empty department list still gets an empty adapter before the Err05 dialog
    			// appears.
    			if (depts.length == 0){
    				final AlertDialog.Builder alert = new AlertDialog.Builder(M06_I09_CallDeptList.this);
    				DateUtils.showErrorDialog(getApplicationContext(), "Err05", "", alert);
    			}
    		}
    	};
    	
    	new Thread() {
    		
    		public void run() {
				depts =  netRegClient.getDeptInfos( hospitalId );
				
				deptItems = new ArrayList();
		    	HashMap map  ;
		    	
		    	// Row i holds the fields of depts[i]. Only DeptNameCHT is bound to a view;
		    	// DeptCode and DeptNameEN stay in the map unshown.
		    	for (int i = 0 ; i < depts.length ; i++)
		    	{
		    		map = new HashMap();
                    map.put("DeptNameCHT",depts[i].DeptNameCHT);
                    map.put("DeptCode",depts[i].DeptCode);
		    		map.put("DeptNameEN",depts[i].DeptNameEN) ;
		    		deptItems.add(map);
		    	}
		    	deptAdapter =new SimpleAdapter( M06_I09_CallDeptList.this,deptItems,
    	    				R.layout.list_items,
    	    				new String[] {"DeptNameCHT"},
    	    				new int[] {R.id.txtListItem});
		    	
				handler.sendEmptyMessage( 0 );
    		}
    	}.start();

    }
    

	private void goToHospitalMain() {
		
		Bundle bundle = new Bundle();	 
		// The main page receives the id under "hospitalID", not the "hospital" key read in
		// onCreate.
		bundle.putString("hospitalID",hospitalId);
		Intent intent = new Intent();	 
		intent.setClass(M06_I09_CallDeptList.this, M01_I03_HospitalMain.class); 
		intent.putExtras(bundle);
		startActivity(intent);	
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   	
		setContentView( R.layout.m06_i09_call_dept_list );
    	Bundle bundle = this.getIntent().getExtras();
    	hospitalId   = bundle.getString("hospital");
    	hospitalName = bundle.getString("hospitalName");
    	Button btnDeptBack = (Button)findViewById(R.id.btnDeptBack);
    	btnDeptBack.setOnClickListener(this);

		Button btnMain = (Button)findViewById(R.id.btn_m06i09_main);
		btnMain.setOnClickListener(this);
		
    	loadDepts();

    	deptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {

		    	// Passes the hospital, its name, the department code and the Chinese name; the
		    	// next screen reads "hospital", "DeptCode" and "DeptNameCHT". Until the load
		    	// finishes the list has no adapter, so no click can index depts early.
		    	Bundle b = new Bundle();
		    	b.putString("hospital",hospitalId);
		    	b.putString("hospitalName", hospitalName);
		    	b.putString("DeptCode",depts[position].DeptCode);
		    	b.putString("DeptNameCHT",depts[position].DeptNameCHT);
				
				Intent intent = new Intent();   
				intent.setClass(M06_I09_CallDeptList.this,M06_I12_CallQryList.class );
				intent.putExtras(b);
				startActivity(intent);
			}
		});

	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Back finishes this screen. The main button starts the main page without finishing, so
		// Back from there returns here.
		case R.id.btnDeptBack:finish();break;
		case R.id.btn_m06i09_main:
			goToHospitalMain();
		}
	}
}
