/*
 * Shows the distinct registered users from the local REG_RECORD table and routes to other screens.
 * onCreate reads the hospital extras, opens the database and calls loadUsers. loadUsers builds one
 * map per user into users and binds each map's NAME_DISPLAY value to the list through a
 * SimpleAdapter. A tap passes the tapped map's fields to the user detail screen, and the buttons
 * open the hospital main screen, the department list or the registration query. The database
 * opened in onCreate is closed in onDestroy.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class M06_I00_UserList extends ActivityParent implements View.OnClickListener {
	private SimpleAdapter  userAdapter ;
	private SQLiteDatabase database ;
	/**
	 * One HashMap per list row, in adapter order, so a list position indexes it directly.
	 */
	private ArrayList  users ;
	private ListView userListView ;
	private  String hospitalId ;
	private  String hospitalName ;
	private Button backButton ;
	private Button selectDeptButton ; 
	
	private void goBackToHospital()
	{

	     Bundle bundle = new Bundle();
	     bundle.putString("hospitalID", this.hospitalId);
	     Intent intent = new Intent(M06_I00_UserList.this, M01_I03_HospitalMain.class);
	     intent.putExtras(bundle); 
	     startActivity(intent);
	}
	

	private void loadUsers() {
		android.util.Log.v("message","getData");
		
		
		// DISTINCT collapses repeated registrations of the same person; rows with ISFIRST 'Y' are
		// left out, and so, by SQL's NULL rules, are rows where ISFIRST is NULL.
		String strSelect = "SELECT DISTINCT USERNAME,BIRTHDAY,PATNUMBER,IDNAMBER FROM REG_RECORD WHERE ISFIRST<>'Y' " ;
		android.util.Log.v("message",strSelect);
		Cursor c = this.database.rawQuery(strSelect, null);
		
		android.util.Log.v("message","0");
		((LinearLayout)findViewById(R.id.l_m06i00_nouser)).setVisibility(View.VISIBLE) ;
		
		// Starts in the empty state; only a query that returns rows switches to the list.
		this.userListView.setVisibility(View.GONE) ;
		
     // 使用ArrayList保存資料
	    this.users =new ArrayList();
		if (c.moveToFirst())
		{
		 int UserCount=c.getCount();
		 View v = (LinearLayout)findViewById(R.id.l_m06i00_nouser) ;
		 if (UserCount==0)
		 {
			 v.setVisibility(View.VISIBLE) ;
			 this.userListView.setVisibility(View.GONE) ;
		 }
		 else
		 {
			 v.setVisibility(View.GONE) ;
			 this.userListView.setVisibility(View.VISIBLE) ;
		 }
		
		 for(int i=0;i<c.getCount();i++)
         {
			 android.util.Log.v("message","1");
			 HashMap map=new HashMap();
			 // IDTYPE is fixed at "0" and the IDNUMBER key is filled from PATNUMBER, not IDNAMBER;
			 // the detail screen receives them under these keys.
			 map.put("IDTYPE","0");
			 map.put("BIRTHDAY",c.getString(c.getColumnIndex("BIRTHDAY")));
			 map.put("IDNUMBER",c.getString(c.getColumnIndex("PATNUMBER")));
			 map.put("USERNAME", c.getString(c.getColumnIndex("USERNAME")));
			 android.util.Log.v("message","2");
			 
			 // A real name is shown with any literal "null" text removed, so "nullX" shows as "X".
			 if ( (!c.getString(c.getColumnIndex("USERNAME")).toString().equals(""))
					 &&
					 (!c.getString(c.getColumnIndex("USERNAME")).toString().equals(this.getResources().getString(R.string.FirstTimeReg)) )
				)
			 {
				 android.util.Log.v("message","5");
				 map.put("NAME_DISPLAY", c.getString(c.getColumnIndex("USERNAME")).replace("null",""));
				 android.util.Log.v("message","6");
			 }
			 else
			 {
				 android.util.Log.v("message","3");
				 // Empty or placeholder names fall back to the first-time label plus the first
				 // five characters of IDNAMBER and "..."; IDNAMBER must have at least five
				 // characters or substring throws StringIndexOutOfBoundsException.
				 map.put("NAME_DISPLAY", this.getResources().getString(R.string.FirstTimeReg)+c.getString(c.getColumnIndex("IDNAMBER")).substring(0, 5)+"...");
				 android.util.Log.v("message","4");
			 }
			 android.util.Log.v("message","7");
			this.users.add(map);
			c.moveToNext();
         }
    }
    c.close();

    // Only NAME_DISPLAY is bound, into txtListItem of the list_items layout.
    this.userAdapter= new SimpleAdapter(this,this.users,R.layout.list_items,
    		                 new String[]{"NAME_DISPLAY"},
    		                 new int[] {R.id.txtListItem });
     this.userListView.setAdapter(this.userAdapter);
     this.userListView.setTextFilterEnabled(true);
}
	
	private void openUserDetail(int position) 
	{
	
			// The tap position is used directly as an index into users.
			HashMap map = (HashMap) this.users.get(position);
			//設定要傳遞的資料
		     Bundle bundle = new Bundle();
		     bundle.putString("hospital",this.hospitalId);
		     bundle.putString("hospitalName",this.hospitalName);
		     bundle.putString("USERNAME",(String)map.get("USERNAME"));
			 bundle.putString("BIRTHDAY",(String)map.get("BIRTHDAY"));  
			 bundle.putString("PASSWORD",(String)map.get("PASSWORD"));  
			 bundle.putString("IDNUMBER",(String)map.get("IDNUMBER")); 
			 bundle.putString("IDTYPE",(String)map.get("IDTYPE")); 
			 
			 bundle.putString("NAME_DISPLAY",(String)map.get("NAME_DISPLAY"));

			 //連結到詳細頁面
			 Intent intent = new Intent(M06_I00_UserList.this, M06_I01_User_OPD.class);
			 intent.putExtras(bundle); 
			 startActivity(intent); 
	}
	
	private void goToMainPage() 
	{
	      //設定要傳遞的資料
		
		Bundle bundle = new Bundle();
	    bundle.putString("hospitalID", this.hospitalId);
	    //連結到主要頁面
	    Intent intent = new Intent(M06_I00_UserList.this, M01_I03_HospitalMain.class);
	    intent.putExtras(bundle); 
	    startActivity(intent);

	}
	
	private void openDeptList ( )
	{
		 Bundle bundle = new Bundle();
	     bundle.putString("hospitalID", this.hospitalId);
	     bundle.putString("hospitalName", this.hospitalName);
	     
	     Intent intent = new Intent(M06_I00_UserList.this, M06_I09_CallDeptList.class);  
	     intent.putExtras(bundle); 
	     startActivity(intent);
	}
	
	private void openRegQuery ( )
	{
		//連結到預約掛號紀錄查詢
		 Bundle bundle0 = new Bundle();
	     bundle0.putString("hospital", this.hospitalId);
	     bundle0.putString("hospitalName", this.hospitalName);
		 // Starts the hospital main screen and then the query screen, so the query screen opens
		 // above it; this first intent passes the id under hospital while the second uses
		 // hospitalID.
		 Intent intent1 = new Intent(M06_I00_UserList.this, M01_I03_HospitalMain.class);
		 intent1.putExtras(bundle0); 
		 startActivity(intent1);
		 
		 Bundle bundle = new Bundle();
	     bundle.putString("hospitalID", this.hospitalId);
	     bundle.putString("hospitalName", this.hospitalName);
		 Intent intent = new Intent(M06_I00_UserList.this, M04_i07_Reg_Query.class);  
	     intent.putExtras(bundle); 
	     
	     startActivity(intent);
	}
	
	
	/** 
	 * 建立Activity時觸發 
	 */ 
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
	 super.onCreate(savedInstanceState);
	 this.setContentView(R.layout.m06_i00_user);
	 //接收前一個activity的資料
	 Intent intent = this.getIntent();
	 Bundle bundle = intent.getExtras();
	 
	 // No null check: the launching intent must carry these extras.
	 this.hospitalId   = bundle.getString("hospital");
	 this.hospitalName = bundle.getString("hospitalName");
	 //接收這個畫面的物件
	 this.userListView=(ListView)findViewById(R.id.lst_m06i00_user);

	 this.userListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView a, View v, int position, long id) {
			M06_I00_UserList.this.openUserDetail(position) ;
		}
	});
 
	 // Same absolute database path as the notices screen; closed in onDestroy.
	 this.database=SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
	 
	 this.backButton = (Button)findViewById(R.id.btn_m06i00_back);
	 this.selectDeptButton = (Button)this.findViewById(R.id.btn_m06i00_user_select_dept) ;
	 this.backButton.setOnClickListener(this) ;
	 this.selectDeptButton.setOnClickListener(this) ;
	
	 //元件事件處理   
	 Button mainButton = (Button) this.findViewById(R.id.btn_m06i00_main) ;  
	 mainButton.setOnClickListener(this);
	 mainButton = (Button) this.findViewById(R.id.btn_m06i00_query_reg) ;  
	 mainButton.setOnClickListener(this) ;
       
        this.loadUsers() ;
        
	}
	
	@Override
	protected void onDestroy() {
		if (this.database != null) {
			this.database.close();
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v)
	{
	  // Back and main both open the hospital main screen with the id under hospitalID, through two
	  // separate methods.
	  switch (v.getId()) {
	        case R.id.btn_m06i00_back:  this.goBackToHospital()  ; break ;
	        case R.id.btn_m06i00_main:  this.goToMainPage()      ; break ;
	        case R.id.btn_m06i00_user_select_dept: this.openDeptList () ; break ;
	        case R.id.btn_m06i00_query_reg: this.openRegQuery () ; break ;
	  }  
	
	}

}
