/*
 * Shows the number each doctor is currently calling in one department for a chosen session, and
 * opens a progress page for a tapped row. onCreate preselects a session from the current Taipei
 * hour without triggering the change listener, then calls loadSeqs. loadSeqs fetches COPDSeq
 * records on a worker thread and builds row maps. A UI-thread Handler then attaches the adapter,
 * stamps the time and may restore the scroll position. A row tap runs openProgressUrl, which gets
 * a URL from ApiClient on another thread and opens it in CImageViewer. Both loads share one
 * progressDialog field.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import tw.org.zalbeto.app.android.dataclass.CGetOPDProcessUrlJsonWithPost;
import tw.org.zalbeto.app.android.dataclass.COPDSeq;

public class M06_I12_CallQryList extends ActivityParent implements View.OnClickListener {
	private String hospitalId;
	private String deptCode;
	private String deptNameCHT;
	public RadioGroup noonTypeGroup;
	public RadioButton noonTypeButton1;
	public RadioButton noonTypeButton2;
	public RadioButton noonTypeButton3;
	public RadioButton noonTypeButton4;
	private ProgressDialog progressDialog = null;
	private COPDSeq[] seqs ;
	private Button updateButton;
	private Button backButton;
	private ListView seqListView ;
	/**
	 * Set to "Y" only for an update-button reload, so the Handler restores the scroll position;
	 * every other load sets "N". It must be non-null before the first Handler runs.
	 */
	private String refreshFlag;
	/**
	 * True while onCreate checks the default button, so the listener skips that programmatic
	 * change. Only the explicit loadSeqs call then performs the load.
	 */
	private boolean restoringCheck;
	private ArrayList seqItems ;
	private SimpleAdapter seqAdapter ;
	//重新讀取前列表最上方顯示的位置
	private int lastPosition = 0;


	/**
	 * Maps the checked button to the session code sent to the server: first button "0", second
	 * "1", third "2". It is called from the worker thread in loadSeqs, so it reflects the
	 * selection at the moment that thread runs.
	 */
	private String getSelectedNoonType()
	{
		String noonType= "0";

		if (noonTypeGroup.getCheckedRadioButtonId() == noonTypeButton1.getId())
		{
			noonType = "0";
		}
		else if (noonTypeGroup.getCheckedRadioButtonId() == noonTypeButton2.getId())
		{
			noonType = "1";
		}
		else if (noonTypeGroup.getCheckedRadioButtonId() == noonTypeButton3.getId())
		{
			noonType = "2";
		}
		else if (noonTypeGroup.getCheckedRadioButtonId() == noonTypeButton4.getId())
		{
			noonType = "3";
		}

		return noonType;
	}

	private RadioGroup.OnCheckedChangeListener noonTypeChangeListener =
			new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					// A session change made by the user reloads without restoring the scroll
					// position, since the old position belongs to a different list.
					if (!restoringCheck) {
						refreshFlag = "N";
						loadSeqs();
					}

				}
			};


	private void goToHospitalMain() {
		
		Bundle bundle = new Bundle();	 
		bundle.putString("hospitalID",hospitalId);
		
		Intent intent = new Intent();	 
		intent.setClass(M06_I12_CallQryList.this, M01_I03_HospitalMain.class); 
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The checks avoid a null field and avoid dismissing a dialog that is already closed.
	 */
	private void dismissProgress2() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showProgress2() {
		// Reuses a dialog that is already showing instead of stacking a second one on top.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		}
	}

	public void openProgressUrl(int position)
	{
		if (seqItems != null && position <= seqItems.size()) {
			
		  	// The session and department come from the tapped row's map, as filled in by loadSeqs.
		  	String noonType = (String) ((HashMap) seqItems.get(position)).get("NoonType");
		  	String deptCode = (String) ((HashMap) seqItems.get(position)).get("DeptCode");

	  		showProgress2();
		  	final Handler dataLoadHandler = new Handler()
		  	{
	  			@Override
	  			public void handleMessage(Message msg) 
	  			{
	  				dismissProgress2();
	  				
	  				// what 0 carries a non-empty URL. what 1 (an error, or no URL) only closes the
	  				// dialog.
	  				if (msg.what == 0)
	  				{
	  					final String url = msg.getData().getString("url");
	  					
				    	Bundle b = new Bundle();
				    	
				    	// Tells CImageViewer to load the URL as a page with this title.
				    	b.putString("isURL", "Y");
				    	b.putString("title", "看診進度");
				    	b.putString("URL", url);
				    	
						
						Intent intent = new Intent();   
						intent.setClass(M06_I12_CallQryList.this, CImageViewer.class );
						intent.putExtras(b);
						startActivity(intent);
	  				}

	  			}
		  	};
		  	
		  	new Thread()
		  	{
		  		public void run() 
	  			{
		  			ApiClient commUtility = new ApiClient();
		  			
		  			CGetOPDProcessUrlJsonWithPost oDate = commUtility.getOpdProcessUrl(hospitalId, noonType, deptCode);
		  			
					Message msg = new Message();
					Bundle b = new Bundle();
					
					// Success needs a null or empty errMsg plus a non-empty URL in the result.
					// Anything else is reported as what 1.
					if (oDate.getErrMsg() == null || oDate.getErrMsg().isEmpty()) {
						
				  		if (oDate.getResult() != null && (oDate.getResult().getUrl() != null && !oDate.getResult().getUrl().isEmpty())) {
							b.putString("url",  oDate.getResult().getUrl());
							msg.what = 0;
				  		} else {
				  			msg.what = 1;
				  		}
					} else {
						msg.what = 1;
						b.putString("errMsg", oDate.getErrMsg());
					}
					
					msg.setData(b);
					dataLoadHandler.sendMessage(msg);
	  			}
	  		}.start();	
		}
	}

	public void loadSeqs() {

    	final NetRegClient netRegClient = new NetRegClient();
    	// Shown unconditionally, unlike showProgress2, which first checks for a dialog already
    	// showing.
    	progressDialog = ProgressDialog.show( M06_I12_CallQryList.this , "" , getString(R.string.loading) , true );

    	
    	final Handler handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			if ( !netRegClient.errorCode.equals("") ) {
    				progressDialog.dismiss();
    				
    				final AlertDialog.Builder alert = new AlertDialog.Builder(M06_I12_CallQryList.this);
    				Context c = getApplicationContext();
    				DateUtils.showErrorDialog(c, netRegClient.errorCode, netRegClient.errorMessage, alert);					
    				
    				return;
    			}
    	    	
    			// On success the adapter is attached first. setSelection below must come after
    			// setAdapter to apply to the new rows.
    			seqListView.setAdapter(seqAdapter);
    			seqListView.setTextFilterEnabled(true);
    			TextView txtDate = (TextView)findViewById(R.id.txtDateNow);
    			Date dateNow = new Date();
    			// "HH" gives hours 0-23, so 00:05 shows as 00:05. The time uses the device's
    			// default zone.
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");    			
    	    	txtDate.setText(sdf.format(dateNow));


    	    	
    	    	// Restores the first visible row saved in onClick. For example, 7 puts row 7 back
    	    	// at the top if the new list is that long.
    	    	if (refreshFlag.equals("Y")) {
    	    		seqListView.setSelection(lastPosition);
    	    	}
    	    	
    	    	// An empty list is still attached, then the Err05 dialog is shown.
    	    	if (seqs.length == 0)
    	    	{
    	    		final AlertDialog.Builder alert = new AlertDialog.Builder(M06_I12_CallQryList.this);
    	    		DateUtils.showErrorDialog(getApplicationContext(), "Err05", "", alert);
    	    	}    	    
    			
    			progressDialog.dismiss();
    		}
    	};
    	
    	new Thread() {
    		
    		public void run() {
    			seqs =  netRegClient.getOpdSeqList(hospitalId,getSelectedNoonType(),deptCode);

				seqItems = new ArrayList();

		    	HashMap map  ;
		    	
		    	for (int i = 0 ; i < seqs.length ; i++)
		    	{
		    		map = new HashMap();
		    		map.put("CurrentSeq",seqs[i].CurrentSeq) ;
		    		map.put("Doctor",seqs[i].Doctor) ;
		    		map.put("DoctorID",seqs[i].DoctorID) ;
		    		map.put("NoonType",seqs[i].NoonType) ;
		    		map.put("RealDeptNameCHT",seqs[i].RealDeptNameCHT) ;
		    		map.put("RealDeptNameEN",seqs[i].RealDeptNameEN) ;
		    		map.put("DeptNameCHT",seqs[i].DeptNameCHT);
                    map.put("DeptCode",seqs[i].DeptCode);
                    map.put("DeptNameEN",seqs[i].DeptNameEN) ;
                    map.put("TakePlaceDoctor",seqs[i].TakePlaceDoctor) ;
                    map.put("TakePlaceDoctorID",seqs[i].TakePlaceDoctorID) ;
                    map.put("orderFlag",seqs[i].orderFlag) ;
                    
                    
			    	// Defaults to the substitute doctor with the replacement label. A
			    	// TakePlaceDoctor of "-" means no substitute, so the scheduled Doctor is shown
			    	// and the label is blank. For example, Doctor "A" with TakePlaceDoctor "B"
			    	// shows "B" marked as a replacement.
			    	map.put("RealDoctor",seqs[i].TakePlaceDoctor) ;
			    	map.put("isReplace",getString(R.string.Replace));
                    
		    		if ("-".equals(seqs[i].TakePlaceDoctor)){
				    	map.put("RealDoctor",seqs[i].Doctor) ;
				    	map.put("isReplace","");
		    		}
		    		
		    		seqItems.add(map);
		    	}
		    	
		    	seqAdapter  = new SimpleAdapter(M06_I12_CallQryList.this,seqItems,
    					R.layout.m06_i12_seq_query_item,
    					new String[] {"CurrentSeq","RealDoctor","DeptNameCHT","isReplace","orderFlag"},
    					new int[] {R.id.txtCallSeq,R.id.txtDoctor,R.id.txtRealDeptNameCHT,R.id.txtReplace,R.id.orderFlag});
    			

		    	handler.sendEmptyMessage( 0 );
    		}
    	}.start();
    	
    }
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnSeqBack:
        	finish();
            break;
        case R.id.btnUpdateSeq:
        	//設定重新讀取更新
        	refreshFlag="Y";
        	//記錄住停留在此的最上方
        	lastPosition = seqListView.getFirstVisiblePosition();
        	loadSeqs();
        	break;
        case R.id.btn_m06i12_main:
        	goToHospitalMain();
        	break;
		}
	}	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m06_i12_call_qry_list);
    	Bundle bundle = this.getIntent().getExtras();
    	hospitalId   = bundle.getString("hospital");
    	deptCode = bundle.getString("DeptCode");
    	deptNameCHT = bundle.getString("DeptNameCHT");
    	
    	((TextView)findViewById(R.id.txtQryCallDeptTitle)).setText( deptNameCHT );
    	
    	updateButton = (Button)findViewById(R.id.btnUpdateSeq);
    	backButton = (Button)findViewById(R.id.btnSeqBack);
    	backButton.setOnClickListener(this);
    	updateButton.setOnClickListener(this);

    	// Get the radiogroup view
    	noonTypeGroup = (RadioGroup) findViewById(R.id.rgNoonTypes);
    	//Get the radiobutton view
    	noonTypeButton1 = (RadioButton) findViewById(R.id.rNoonType1);
    	noonTypeButton2 = (RadioButton) findViewById(R.id.rNoonType2);
    	noonTypeButton3 = (RadioButton) findViewById(R.id.rNoonType3);


    	// Attached before the default check below, which is why restoringCheck is needed.
    	noonTypeGroup.setOnCheckedChangeListener(noonTypeChangeListener);

    	seqListView = (ListView) findViewById(R.id.lstCurrSeq);
    	//对ListView设置监听器
    	seqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {

				openProgressUrl(position);
			}
		});    	
    	
    	// Set before the first loadSeqs so that the Handler's refreshFlag.equals call has a value.
    	refreshFlag="N";
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
		Button btnMain = (Button)findViewById(R.id.btn_m06i12_main);
		btnMain.setOnClickListener(this);
		
    	// The hour uses Asia/Taipei whatever the device zone. 18 and later picks the third button
    	// (code "2"), 12 to 17 the second ("1"), and earlier the first ("0"). At 13:30 the request
    	// goes out with "1".
    	int now = cal.get(Calendar.HOUR_OF_DAY); //目前24小時

    	//依目前時間預設選到時段，選取時不觸發重新讀取
    	restoringCheck = true;
    	RadioButton radio;
    	if (now >= 18) {
    		radio = noonTypeButton3;
    	} else if (now >= 12) {
    		radio = noonTypeButton2;
    	} else {
    		radio = noonTypeButton1;
    	}
    	noonTypeGroup.check(radio.getId());
    	restoringCheck = false;
		
		// The only load at startup, since the listener ignored the default check.
		loadSeqs();
    }
}
