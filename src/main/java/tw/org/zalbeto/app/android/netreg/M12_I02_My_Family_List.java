/*
 * Lists the family members stored on the device and, depending on the fun extra, turns a row tap
 * into a fee list, an authorization query, an edit, a progress screen or a result returned to the
 * caller. The members live in one HashMap keyed by ID number, stored serialized under myFamily in
 * the myFamilyFile preferences; loadFamilies reads it, while deleteFamily and the certification
 * result write it back. FamilyAdapter draws rows from that map, and each draw also refreshes
 * familyInfos, the list the row handlers index by position. Add and edit return on request 112 and
 * certification on 312, and onActivityResult handles both.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.org.zalbeto.app.android.dataclass.CFamilyInfo;

public class M12_I02_My_Family_List extends ActivityParent implements OnClickListener {
	
	private Button backButton, mainButton, addButton, editButton, selectDeptButton, deptButton;
	private TextView headerText, floorInfoTitle;
	private String hospitalId, hospitalName,function;
	
	private ListView familyListView;	
	/**
	 * Raw map from ID number to CFamilyInfo; the keys are idNumber values, since deletion and the
	 * certification result look entries up by them.
	 */
	private HashMap families;
	/**
	 * Snapshot of families.values() taken in getView; row handlers index into it by position, so
	 * they rely on its order matching the order in which the rows were drawn.
	 */
	private List familyInfos;
	/**
	 * Y shows each row's delete button; N leaves the button as inflated. The edit button toggles
	 * it.
	 */
	private String editMode = "N";
	private String selectedIdNumber;
	
	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder{
	    ImageView photoImage;
	    TextView nameText;
	    ImageView checkImage;
	    Button deleteButton;
	  }
	
	private class FamilyAdapter extends BaseAdapter { 
		private LayoutInflater inflater;
		private Bitmap defaultPhoto;
		
		public FamilyAdapter(Context context){
			inflater = LayoutInflater.from(context);
			defaultPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.user);
		}
		
		/**
		 * The row count comes straight from the map, so the map must be loaded before the adapter
		 * is attached.
		 */
		public int getCount() {
		     return families.size();
		}
		
		

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
		     return 0;
		}

		public View getView(final int p, View convertView, ViewGroup parent) {
			final int position = p;
		    ViewHolder holder = null;
		    
			if (convertView == null) {
			        
			      holder=new ViewHolder();            
			      convertView = inflater.inflate(R.layout.m11_i10_family_pay_list, null);
			      holder.photoImage = (ImageView)convertView.findViewById(R.id.imageFamily);
			      holder.nameText=(TextView)convertView.findViewById(R.id.textView1);
			      holder.checkImage=(ImageView)convertView.findViewById(R.id.imageCheck);
			      holder.deleteButton=(Button)convertView.findViewById(R.id.btn_m11i10_delete);
			      convertView.setTag(holder);
			      
			    }else {
			     holder = (ViewHolder)convertView.getTag();
			    }
			// Rebuilt from the map on every row draw; later taps and deletes read this same list
			// by position.
			familyInfos = new ArrayList(families.values());
			// photo is Base64 text; it is decoded to bytes and then to a bitmap on every draw.
			byte[] decodedPhoto = Base64.decode(((CFamilyInfo)familyInfos.get(position)).photo.getBytes(),Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(decodedPhoto, 0, decodedPhoto.length);
			holder.photoImage.setImageBitmap(bitmap);
			
			if(editMode.equalsIgnoreCase("Y")) holder.deleteButton.setVisibility(View.VISIBLE);
			holder.nameText.setText(((CFamilyInfo)familyInfos.get(position)).name);
			holder.checkImage.setVisibility(View.GONE);
			
			// Only in query mode does an authorized member (isAuth Y) get the check mark; every
			// other mode keeps it hidden.
			if(function.equalsIgnoreCase("query")){
				
				if(((CFamilyInfo)familyInfos.get(position)).isAuth.equalsIgnoreCase("Y")){
					holder.checkImage.setVisibility(View.VISIBLE);
				}
			}
			
			holder.deleteButton.setText(R.string.delete);
			// The listener captures this row's position, so the confirmation and deletion target
			// the member drawn in this row.
			holder.deleteButton.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {
					confirmDelete(position);
				}
				
			});
			return convertView;
			
		}	
			
		}
	
	/**
	 * Confirm deletes the member through deleteFamily; the cancel handler is empty, so the dialog
	 * simply closes.
	 */
	private void confirmDelete(final int position){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(M12_I02_My_Family_List.this);		
		builder.setTitle(getResources().getString(R.string.RealyWantDelete) );
		builder.setPositiveButton(getResources().getString(R.string.sure),new DialogInterface.OnClickListener() {                                   
			public void onClick(DialogInterface dialog, int whichButton) {                                                            
				deleteFamily(position);                                                     
				}
			});
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() 
			{                                                               
				public void onClick(DialogInterface dialog, int whichButton) 
				{            
                                                               
           		 
				}
			});
		builder.create();                                        
		builder.show();
	}
	
	private void deleteFamily(final int position){
		
		// Takes the member at this position in familyInfos and removes it from the map by its ID
		// number.
		families.remove(((CFamilyInfo)familyInfos.get(position)).idNumber);
		SharedPreferences fefs = this.getSharedPreferences("myFamilyFile", 0);
		SharedPreferences.Editor prefsPrivateEditor = fefs.edit();
	    
	    //Store HashMap as string in preference
	    try {
	        prefsPrivateEditor.putString(
	                               "myFamily",
	                               SerialCodec.serialize(families));
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    // commit runs even when serialization threw; in that case putString was skipped, so the
	    // stored map still holds the removed member although the in-memory map does not.
	    prefsPrivateEditor.commit();
		// A fresh adapter makes the list redraw from the reduced map, which also refreshes
		// familyInfos.
		FamilyAdapter sa = new FamilyAdapter(this);
		familyListView.setAdapter(sa);
	}
	
	private void loadFamilies(){
		
		SharedPreferences fefs = this.getSharedPreferences("myFamilyFile", 0);
		
	    try {
	    	
	    	// The default is a serialized empty map, so a first run with nothing stored gives an
	    	// empty HashMap.
	    	families = (HashMap) SerialCodec.deserialize(
	    			fefs.getString("myFamily", SerialCodec.serialize(new HashMap())));
	    } catch (Exception e) {
	        e.printStackTrace();
	        // On a failed read, a map from an earlier load is kept; only when none exists does it
	        // fall back to an empty one.
	        if (families == null) families = new HashMap();
	    }


		FamilyAdapter sa = new FamilyAdapter(this);
		familyListView.setAdapter(sa);
		
		// When the map is empty, No closes the screen and OK opens the add screen; when it has
		// members, this only logs each member's ID number and ID type.
		if(families.size() ==0){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(M12_I02_My_Family_List.this);
			
			builder.setMessage(R.string.addFamily);
			
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {		
		        public void onClick(DialogInterface dialog, int which) {
		        	finish();
		        }
		    })
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {						
		        public void onClick(DialogInterface dialog, int which) {
		        	// 新增家人資料
		        	goAddFamily();		        		        
		        }
		    });
		       
			builder.create();
			builder.show();
		}else{
			try{
				List familys = new ArrayList<CFamilyInfo>(families.values());
				for(int i=0; i<familys.size(); i++){
					
					Log.v("name ", ((CFamilyInfo)familys.get(i)).idNumber);
					Log.v("idtype ", ((CFamilyInfo)familys.get(i)).idType);
					
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	private void goAddFamily(){
		
		// Passes the current fun value to the add screen and waits on request 112, whose RESULT_OK
		// reloads the list; without a network, only the Err01 dialog appears.
		if (DateUtils.isNetworkAvailable(getApplicationContext())){
			 Bundle bundle = new Bundle();						
			 bundle.putString("hospital", hospitalId);
			 bundle.putString("hospitalName", hospitalName);
			 bundle.putString("fun", function);					
			 Intent intent = new Intent(this, M12_I03_Family_Add.class);		
			 intent.putExtras(bundle);
			 startActivityForResult(intent, 112);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(M12_I02_My_Family_List.this);
			DateUtils.showErrorDialog(getApplicationContext(), "Err01", "", builder);
		}
		
	}
	
	private void openFeeList(int position){
		// This screen receives the hospital under hospitalID, unlike the hospital key sent to the
		// add, edit and progress screens, and type is fixed to family.
		Bundle bundle = new Bundle();						
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("IDNumber", ((CFamilyInfo)familyInfos.get(position)).idNumber);
		bundle.putString("Birthday", ((CFamilyInfo)familyInfos.get(position)).birthday);
		bundle.putString("BankNo", ((CFamilyInfo)familyInfos.get(position)).bankNo);
		bundle.putString("BankAccount", ((CFamilyInfo)familyInfos.get(position)).bankAccount);
		bundle.putString("BankName", ((CFamilyInfo)familyInfos.get(position)).bankName);
		bundle.putString("type", "family");
		Intent intent = new Intent(M12_I02_My_Family_List.this, M11_I03_Fee_List.class);		
		intent.putExtras(bundle);
		startActivity(intent);		
		
	}
	
	private void openProgress(int position){
		
		Bundle bundle = new Bundle();						
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);		
		bundle.putString("USERNAME", ((CFamilyInfo)familyInfos.get(position)).name);
		bundle.putString("BIRTHDAY", ((CFamilyInfo)familyInfos.get(position)).birthday);
		bundle.putString("IDNUMBER", ((CFamilyInfo)familyInfos.get(position)).idNumber);	
		// ID type is always sent as 0 here, whatever idType the member has stored.
		bundle.putString("IDTYPE", "0");
		Intent intent = new Intent(M12_I02_My_Family_List.this, M06_I01_User_OPD.class);		
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
	
	private void goHospitalMain() {
		Bundle bundle = new Bundle();												
		bundle.putString("hospitalID", hospitalId);										
		Intent intent = new Intent(this, M01_I03_HospitalMain.class);
		intent.putExtras(bundle);
		startActivity(intent);		
	}
	
	/**
	 * Unlike goAddFamily, there is no network check and no fun value; it passes the member's
	 * IDNumber besides the hospital fields. Both use request 112, so either result reloads the
	 * list.
	 */
	protected void openFamilyEdit(int position){
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("IDNumber", ((CFamilyInfo) familyInfos.get(position)).idNumber);
		
		Intent intent = new Intent(this, M12_I03_Family_Add.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 112);
	}
	
	private void openQuery(int position){
		
		// Authorized members go straight to the query screen; others go to certification on
		// request 312, and a successful result marks them authorized in onActivityResult.
		if (((CFamilyInfo)familyInfos.get(position)).isAuth.equalsIgnoreCase("Y")){
			Bundle bundle = new Bundle();						
			bundle.putString("hospitalID", hospitalId);
			bundle.putString("hospitalName", hospitalName);
			bundle.putString("IDNumber", ((CFamilyInfo)familyInfos.get(position)).idNumber);
			bundle.putString("Birthday", ((CFamilyInfo)familyInfos.get(position)).birthday);
			Intent intent = new Intent(M12_I02_My_Family_List.this, M11_I06_Query.class);		
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			Bundle bundle = new Bundle();						
			bundle.putString("hospital", hospitalId);
			bundle.putString("Name", ((CFamilyInfo)familyInfos.get(position)).name);
			bundle.putString("IDNumber", ((CFamilyInfo)familyInfos.get(position)).idNumber);
			bundle.putString("Birthday", ((CFamilyInfo)familyInfos.get(position)).birthday);
			Intent intent = new Intent(M12_I02_My_Family_List.this, M12_I07_Certify.class);		
			intent.putExtras(bundle);
			startActivityForResult(intent, 312);
		}
		
	}
	
	private void returnWithIdType(int position){

		Intent intent = new Intent(M12_I02_My_Family_List.this, super.getClass());
		Bundle bundle = new Bundle();
		
		// Fallback ID type, the second entry of idTypes_id, which is kept if resolveIdType throws.
		String idType = getResources().getStringArray(R.array.idTypes_id)[1];

		try{
			String familyIdType = ((CFamilyInfo)familyInfos.get(position)).idType;
			// The result is resolved from the member's ID number; both other arguments are null.
			idType = DateUtils.resolveIdType(context, null, null, ((CFamilyInfo)familyInfos.get(position)).idNumber);
		}catch(Exception e){
			Log.e("goReg family idtype", e.toString());
			e.printStackTrace();
		}
		
		// Returned under Family_idType together with the ID number and birthday as RESULT_OK,
		// after which this screen closes.
		bundle.putString("Family_idType", idType);
		bundle.putString("IDNumber", ((CFamilyInfo)familyInfos.get(position)).idNumber);
		bundle.putString("Birthday", ((CFamilyInfo)familyInfos.get(position)).birthday);
		intent.putExtras(bundle);			
		setResult(RESULT_OK, intent);				
		finish();
	
	}
	/**
	 * Returns the chosen member's ID number and birthday as RESULT_OK and closes; the push-notify
	 * and payment-query variants below build the same result.
	 */
	private void returnForDrawBlood(int position) {
		Intent intent = new Intent(M12_I02_My_Family_List.this, super.getClass());
		Bundle bundle = new Bundle();
		bundle.putString("IDNumber", ((CFamilyInfo)familyInfos.get(position)).idNumber);
		bundle.putString("Birthday", ((CFamilyInfo)familyInfos.get(position)).birthday);
		intent.putExtras(bundle);			
		setResult(RESULT_OK, intent);				
		finish();
	}
	
	private void returnForPushNotify(int position) {
		Intent intent = new Intent(M12_I02_My_Family_List.this, super.getClass());
		Bundle bundle = new Bundle();
		bundle.putString("IDNumber", ((CFamilyInfo)familyInfos.get(position)).idNumber);
		bundle.putString("Birthday", ((CFamilyInfo)familyInfos.get(position)).birthday);
		intent.putExtras(bundle);			
		setResult(RESULT_OK, intent);				
		finish();
	}
	
	private void returnForPaymentQuery(int position) {
		Intent intent = new Intent(M12_I02_My_Family_List.this, super.getClass());
		Bundle bundle = new Bundle();
		bundle.putString("IDNumber", ((CFamilyInfo)familyInfos.get(position)).idNumber);
		bundle.putString("Birthday", ((CFamilyInfo)familyInfos.get(position)).birthday);
		intent.putExtras(bundle);			
		setResult(RESULT_OK, intent);				
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m11_i10_family_pay);
		
		Intent intent = getIntent();
		// Extras are required: hospital, hospitalName and a non-null fun, on which the mode checks
		// below call equalsIgnoreCase.
		Bundle bundle = intent.getExtras();		
		
		backButton = (Button)findViewById(R.id.btn_m11i10_back);
		backButton.setOnClickListener(this);
		mainButton = (Button)findViewById(R.id.btn_m11i10_main);
		mainButton.setOnClickListener(this);
		addButton = (Button)findViewById(R.id.btn_m11i10_add);
		addButton.setOnClickListener(this);
		editButton = (Button)findViewById(R.id.btn_m11i10_edit);
		editButton.setOnClickListener(this);
		selectDeptButton = (Button)findViewById(R.id.btn_m11i10_user_select_dept);
		selectDeptButton.setOnClickListener(this);
		// Same view id as selectDeptButton, so both fields hold one button; the progress branch
		// below makes it visible.
		deptButton = (Button)findViewById(R.id.btn_m11i10_user_select_dept);
		
		headerText = (TextView)findViewById(R.id.txt_m11i10_textView1);
		floorInfoTitle = (TextView)findViewById(R.id.txtFloorInfoTitle);		
		
		hospitalId = bundle.getString("hospital");
		hospitalName = bundle.getString("hospitalName");		
		function=bundle.getString("fun");
			
		// These modes hide the edit button; progress also sets a new floor-info title and shows
		// the dept button; any other fun, such as edit from the settings screen, hides the header
		// text instead.
		if(function.equalsIgnoreCase("familyAccount") 
				||function.equalsIgnoreCase("reg")
				||function.equalsIgnoreCase("query")
				||function.equalsIgnoreCase("drawBlood")
				||function.equalsIgnoreCase("pushNotify")
				||function.equalsIgnoreCase("paymentQuery"))
		{
			
			editButton.setVisibility(View.GONE);
			
		}else if(function.equalsIgnoreCase("progress")){
			editButton.setVisibility(View.GONE);
			floorInfoTitle.setText(R.string.qryCallingStatus2);
			deptButton.setVisibility(View.VISIBLE);
		}else{
			headerText.setVisibility(View.GONE);
		}

		familyListView=(ListView)findViewById(R.id.lst_m11i10_familylist);
		familyListView.setOnItemClickListener(new OnItemClickListener(){
            // Dispatches on fun, and a value with no branch makes row taps do nothing. reg,
            // drawBlood, pushNotify and paymentQuery return a result and close; the other modes
            // open another screen.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
              {
            	if(function.equalsIgnoreCase("familyAccount")){
  					openFeeList(position);
  					
  				}else if(function.equalsIgnoreCase("query")){
  					openQuery(position);
  					
  				}else if(function.equalsIgnoreCase("edit")){
  					openFamilyEdit(position);
  					
  				}else if(function.equalsIgnoreCase("reg")){
  					returnWithIdType(position);
  				}else if(function.equalsIgnoreCase("progress")){
  					openProgress(position);
  				}else if(function.equalsIgnoreCase("drawBlood")){
  					returnForDrawBlood(position);
  				}else if(function.equalsIgnoreCase("pushNotify")){
  					returnForPushNotify(position);
  				}else if(function.equalsIgnoreCase("paymentQuery")){
  					returnForPaymentQuery(position);
  				}
            	
	           }

		});
		// Runs after familyListView is found, because loadFamilies attaches the adapter to it.
		loadFamilies();		
	}

	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_m11i10_back:
				finish();				
				break;
			case R.id.btn_m11i10_main:																
				goHospitalMain();
				break;
			case R.id.btn_m11i10_add:
				goAddFamily();
				break;
			case R.id.btn_m11i10_edit:
				toggleEditMode();
				break;
				
			case R.id.btn_m11i10_user_select_dept:   // 選擇科別
				openDeptList();
				break;	
				
		}
	}
	
	/**
	 * Flips between Y and N and rebuilds the adapter so every row redraws with the new
	 * delete-button state.
	 */
	private void toggleEditMode(){
		if(editMode.equalsIgnoreCase("N")){
			editMode ="Y";
		}else{
			editMode ="N";
		}
		FamilyAdapter sa = new FamilyAdapter(this);
		familyListView.setAdapter(sa);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 112 is shared by add and edit, and a RESULT_OK from either rereads the stored
		// map.
		if (requestCode == 112 && resultCode == RESULT_OK){
			loadFamilies();
		}
		
		if (requestCode == 312  && resultCode == RESULT_OK){
			Bundle bundle = data.getExtras();
			
			// Needs AuthResult Y (trimmed, in any case) and a non-empty AuthCode; any other result
			// leaves the stored map unchanged.
			if(bundle.getString("AuthResult").trim().equalsIgnoreCase("Y") && bundle.getString("AuthCode").length()>0){
				selectedIdNumber = bundle.getString("IDNumber").trim();
				SharedPreferences fefs = this.getSharedPreferences("myFamilyFile", 0);
				
				// The returned IDNumber, trimmed, must be a key in families; its entry is marked
				// authorized, put back, and the whole map is saved.
				CFamilyInfo tmpUser = (CFamilyInfo)families.get(selectedIdNumber);
				tmpUser.isAuth = "Y";
				families.put(selectedIdNumber, tmpUser);
				SharedPreferences.Editor prefsPrivateEditor = fefs.edit();
			    //Store HashMap as string in preference
			    try {
			        prefsPrivateEditor.putString(
			                               "myFamily",
			                               SerialCodec.serialize(families));
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
		           
			    prefsPrivateEditor.commit();
		           
				// Opens a new list in query mode with only the hospital and fun extras; this
				// instance is not finished and stays underneath it.
				Bundle bundle2 = new Bundle();						
				bundle2.putString("hospital", hospitalId);
				bundle2.putString("fun", "query");
				Intent intent = new Intent(this, M12_I02_My_Family_List.class);		
				intent.putExtras(bundle2);
				startActivity(intent);
				
			}
		}
	}	
	
	/**
	 * Opens the department list for the current hospital; reached through the dept button that
	 * progress mode shows.
	 */
	private void openDeptList(){
		Bundle bundle = new Bundle();						
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);				
		Intent intent = new Intent(this, M06_I09_CallDeptList.class);
		intent.putExtras(bundle);
		startActivity(intent);		
	}
}
