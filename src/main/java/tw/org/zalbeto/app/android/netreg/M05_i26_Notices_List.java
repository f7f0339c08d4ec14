/*
 * Lists the upcoming notices of one notify type from the local Notification table and lets the
 * user delete them or move their time. loadNotices fills the notices array from the database and
 * sets a fresh NoticeAdapter, whose rows read that array by position. In edit mode each row shows
 * delete and change-time buttons. Deletions are only staged in pendingDeletes and reach the
 * database and the alarm service when edit mode is switched off, while a time change is written
 * and rescheduled at once. onCreate must set up the database, the views and both staging arrays
 * before the first loadNotices.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import picker.DatePickCallback;

import tw.org.zalbeto.app.android.dataclass.CMyNotices;

public class M05_i26_Notices_List extends ActivityParent implements View.OnClickListener {
	private ListView noticeListView ;
	private  String hospitalId ;
	/**
	 * Rows currently shown, in ascending date_notification order; the adapter indexes this array
	 * by list position, so it is replaced wholesale and a new adapter is set after each
	 * replacement.
	 */
	private CMyNotices[] notices  ;
	private Button backButton ;
	private String hospitalName ;
	/**
	 * Notices taken off the list whose database rows and alarms still exist; cancelAlarms
	 * processes and empties it.
	 */
	private CMyNotices[] pendingDeletes ;
	/**
	 * Scratch reference that removeNotice reuses to hold the old copy of whichever array it is
	 * rebuilding.
	 */
	private CMyNotices[] previousPendingDeletes ;
	private SQLiteDatabase database ;
	private Button editButton ;
	private boolean editMode ;
	private String NotifyType ;
	/**
	 * Picked time in yyyyMMddHHmm form, set by the picker callback just before scheduleAlarm reads
	 * it.
	 */
	private String newNoticeTime ;
	
	/**
	 * Caches one row's views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	public final class NoticeViewHolder {
		TextView dateView ;
		TextView messageView ;
		Button deleteButton ;
		Button changeTimeButton ;
	}
	
	private void changeNoticeTime ( final int index )
	{
        DateUtils.DialogHelper.showDateTimePicker(this,this.notices[index].noticesDateTime, new DatePickCallback(){
        	
        	@Override
        	public void onDatePicked(int year, int month, String dateString){
        		// Acts only when the picker reports month -1 together with a non-empty string; any
        		// other callback leaves the notice unchanged.
        		if( (month==-1) && (dateString !=null) && !dateString.equals("")) 
        		{
        			newNoticeTime = dateString ;
        			// Reorders the picked value from slash-separated fields into the 12-digit
        			// yyyyMMddHHmm form that scheduleAlarm slices by position and the table
        			// stores.
        			newNoticeTime = DateUtils.formatDateWithPattern(M05_i26_Notices_List.this.context,newNoticeTime,"yyyy/MM/dd/HH/mm","yyyyMMddHHmm",99) ;
        			M05_i26_Notices_List.this.scheduleAlarm(index) ;
        			// Reload so the list shows the new time in its sorted place.
        			M05_i26_Notices_List.this.loadNotices() ;
        			return ;
        		}
        		return ;
        	}
        });
	}
	
	private class NoticeAdapter extends BaseAdapter
	{
	    private LayoutInflater inflater;

	    /**
	     * 构造方法
	     * 
	     * @param context
	     */
	    public NoticeAdapter(Context context)
	    {
	        inflater = LayoutInflater.from(context);
	    }
	
	
		@Override
		public int getCount() {
			// Reads the array live, so the count follows whichever notices array is current when
			// the list asks.
			return M05_i26_Notices_List.this.notices.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
	    {
			NoticeViewHolder holder = null;
			if (convertView == null) 
			{	

	            convertView = inflater.inflate(R.layout.m05_i26_notices_list_item, null);

	            holder = new NoticeViewHolder();
	            holder.dateView = 
	            		(TextView) convertView.findViewById(R.id.txt_m05i26_notices_list_item_date);
	            
	            holder.messageView = 
	            		(TextView) convertView.findViewById(R.id.txt_m05i26_notices_list_item_message);

	            holder.deleteButton = 
	            		(Button) convertView.findViewById(R.id.btn_m05i26_notices_list_item_message_delete);
	            
	            
	            holder.changeTimeButton = 
	            		(Button) convertView.findViewById(R.id.btn_m05i26_changetime);
	           
	            convertView.setTag(holder);
	        } else 
	        {
	            holder = (NoticeViewHolder) convertView.getTag();
	        }
	       
	        
	        holder.dateView.setText(formatNoticeTime(M05_i26_Notices_List.this.notices[position].noticesDateTime)); 
	
	        holder.messageView.setText(M05_i26_Notices_List.this.notices[position].noticesMessage);
	
	        // Outside edit mode the buttons are hidden, and recycled rows must be set both ways on
	        // each bind so they do not keep an earlier row's visibility.
	        if (editMode)
	        {
	            holder.deleteButton.setVisibility(View.VISIBLE);
	            holder.changeTimeButton.setVisibility(View.VISIBLE) ;
	        }
	        else
	        {
	        	 holder.deleteButton.setVisibility(View.GONE);
	        	 holder.changeTimeButton.setVisibility(View.GONE);
	        }
	        
	        // Listeners are reattached on every bind because a recycled view may have served
	        // another position.
	        holder.deleteButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					confirmDelete( position) ;
				}
	        });
	        
	        holder.changeTimeButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					changeNoticeTime ( position ) ;
				}
	        });
	  
	        
			return convertView;
	
	    }
	
	
	}
	
	private void goToHospitalMain() 
	{
	      //設定要傳遞的資料
		Bundle bundle = new Bundle();
	    // The hospital main screen gets the id under the key hospitalID, unlike the hospital key
	    // this screen reads in onCreate.
	    bundle.putString("hospitalID", this.hospitalId);
	    //連結到主要頁面
	    Intent intent = new Intent(M05_i26_Notices_List.this, M01_I03_HospitalMain.class);
	    intent.putExtras(bundle); 
	    startActivity(intent);

	}
	
	private void scheduleAlarm ( int index )
	{
		String orgMessage = this.notices[index].noticesMessage ;
		// Saving first yields the alarm serial, which is also the pending intent's request code
		// and travels in the broadcast as pid.
		String pid = this.saveNoticeRecord(this.notices[index].hospitalID, this.notices[index].alarmID,newNoticeTime, orgMessage) ;
		Calendar calNow = Calendar.getInstance();
		Calendar calSet = (Calendar)calNow.clone() ;
		
		// Slices the fixed-width string: chars 0-3 year, 4-5 month, 6-7 day, 8-9 hour, 10-11
		// minute; the month is lowered by one because Calendar months start at 0, so "03" becomes
		// 2.
		calSet.set(Calendar.YEAR,   Integer.valueOf(newNoticeTime.substring(0,4)).intValue());
		calSet.set(Calendar.MONTH,  Integer.valueOf(newNoticeTime.substring(4,6)).intValue()-1);
		calSet.set(Calendar.DATE,   Integer.valueOf(newNoticeTime.substring(6,8)).intValue());
		calSet.set(Calendar.HOUR_OF_DAY,Integer.valueOf(newNoticeTime.substring(8,10)).intValue());
		calSet.set(Calendar.MINUTE, Integer.valueOf(newNoticeTime.substring(10,12)).intValue());
		// Seconds are zeroed so the alarm fires at the start of the picked minute; the cloned
		// calendar keeps the current time in the fields not set here.
		calSet.set(Calendar.SECOND,0);
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("msg", orgMessage);
		bundle.putString("pid", pid);
	    intent.putExtras(bundle);  
	    
		intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");      
		// Limits the broadcast to receivers in this app's own package.
		intent.setPackage(getPackageName());
		
		// The serial is the request code and the flag is FLAG_UPDATE_CURRENT, which for a matching
		// pending intent replaces its extras instead of creating a second one.
		PendingIntent sender = NotifyHelper.getBroadcastPendingIntent(this,Integer.valueOf(pid),intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm=(AlarmManager)getSystemService(ALARM_SERVICE);
		//設定排程
		alarm.set( AlarmManager.RTC_WAKEUP,calSet.getTimeInMillis(), sender);
 	}
	
	/**
	 * Updates the time of a row matched by hospital and serial, or inserts a new row under a fresh
	 * serial, and returns the serial as a string either way. Write errors are printed and not
	 * rethrown, so the returned serial does not prove the row was written.
	 */
	private String saveNoticeRecord( String hId,  String alarmId ,   String NoticesDateTime , String msg )
	{
		String pid = "" ;
		String strSelect = "select alarmsn from Notification where "+
						   " hospitalID = ? " +
						   " and  alarmsn = ? ";
		Cursor c = this.database.rawQuery (strSelect, new String[]{String.valueOf(hId), String.valueOf(alarmId)});
		
		 if (c.moveToFirst())
		 {
			 pid= Integer.toString(c.getInt(c.getColumnIndex("alarmsn")));
			 
			 String strSql = "update Notification set " +
			 		"date_notification=? " +
			 		"where " +
			 		"alarmsn=? " +
			 		"and hospitalid=? " +
			 		"" ;	
	    		
			   try { this.database.execSQL(strSql, new Object[]{String.valueOf(NoticesDateTime), pid, String.valueOf(hId)}); } catch (Exception e) { e.printStackTrace();}
		 } 
		 else 
		 {
			  // No match: the new serial is one above the largest in the whole table, so a maximum
			  // of 5007 gives 5008.
			  strSelect = "select max(alarmsn) as alarmsn from Notification" ;
			  c.close();
			  c = this.database.rawQuery (strSelect, null);
			  
			  if (c.moveToFirst())
			  {
				  pid= Integer.toString(c.getInt(c.getColumnIndex("alarmsn")));
				  pid= Integer.toString(Integer.valueOf(pid).intValue()+1) ;
			  } 
			  else
			  {
				  pid = "5001" ;
			  }
			

			  String strSql = "insert into Notification(alarmsn,hospitalid,date_notification,msg) " +
		    		"values(?,?,?,? )";
			  
			  try { this.database.execSQL(strSql, new Object[]{pid, String.valueOf(hId), String.valueOf(NoticesDateTime), String.valueOf(msg)});  } catch (Exception e) { e.printStackTrace();}
		 }
		 
		 c.close();
		 return pid ;
		 
	}
	
	private void toggleEditMode (   )
	{
		

		// The XOR assignment flips editMode and tests the new value; true means edit mode was just
		// entered and the button now offers save.
		if (this.editMode ^= true) this.editButton.setText("儲存");
		else 
		{
			// Leaving edit mode commits the staged deletions before the reload, so the deleted
			// rows do not come back from the database.
			this.cancelAlarms() ;
			this.editButton.setText("編輯");
		}
		this.loadNotices() ;
	}
	   
    /**
     * Turns "yyyyMMddHHmm" into display text with a 24-hour hour.
     */
    private String formatNoticeTime(String NoticesDateTime)
    {
		Date d = new Date();
		 Calendar c =  Calendar.getInstance();
	    // Calendar.set leaves seconds and milliseconds at the current time, which the minute-level
	    // pattern never shows; the month is lowered by one for zero-based Calendar months.
	    c.set(Integer.valueOf(NoticesDateTime.substring(0,4)).intValue(),
	    	  Integer.valueOf(NoticesDateTime.substring(4,6)).intValue() - 1, 
	    	  Integer.valueOf(NoticesDateTime.substring(6,8)).intValue(), 
	    	  Integer.valueOf(NoticesDateTime.substring(8,10)).intValue(), 
	    	  Integer.valueOf(NoticesDateTime.substring(10,12)).intValue());
	    d = c.getTime() ;
       // HH gives a 0-23 hour, so hour 14 shows as 14.
       SimpleDateFormat formatter=new SimpleDateFormat("yyyy/MM/dd HH:mm");
       String ctime=formatter.format(d);
    	return ctime;
    }

	private void removeNotice( final int index )
	{
		  // Appends the notice to pendingDeletes by copying into an array one element longer.
		  this.previousPendingDeletes = this.pendingDeletes ;
		  this.pendingDeletes = new CMyNotices[this.previousPendingDeletes.length + 1] ;
		  
		  for(int i = 0  ;i<this.previousPendingDeletes.length;i++ ) this.pendingDeletes[i] =  this.previousPendingDeletes[i] ;
		  this.pendingDeletes[this.pendingDeletes.length - 1] = this.notices[index] ;
		  
		  // Then rebuilds notices one element shorter, skipping index: with 4 notices and index 1,
		  // old 0 goes to 0, old 2 to 1 and old 3 to 2.
		  this.previousPendingDeletes = this.notices ;
		  this.notices = new CMyNotices[this.previousPendingDeletes.length - 1] ;
		
		  for(int i = 0,j = 0 ;i<this.previousPendingDeletes.length;i++ )
		  {
			  if ( i == index ) continue ;
			  if ( i > index) j = i - 1 ;
			  else j = i ;
			  this.notices[j] =  this.previousPendingDeletes[i] ;
		  }
		
		  // A new adapter makes the list redraw from the shortened array; nothing is written to
		  // the database here.
		  final NoticeAdapter NoticeAdapter = new NoticeAdapter(this);
		  this.noticeListView.setAdapter(NoticeAdapter) ;
	}
	
	private void confirmDelete( final int index )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.WantDeleteNotices));
		// Only the positive button stages the removal; the negative button does nothing.
		builder.setPositiveButton(this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {				
			               public void onClick(DialogInterface dialog, int which) 
			                { 
				               M05_i26_Notices_List.this.removeNotice(index) ;
			                }
		                        }); 
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}
	     						});
	    builder.create();
	    builder.show();
	}

	
	private void deleteNoticeRecord( String alarmId )
	{
		// Deletes by serial alone, whatever the hospital; errors are printed and ignored.
		String strSql = "delete from Notification where alarmsn=? " ;
		
		try { 
			this.database.execSQL(strSql, new Object[]{String.valueOf(alarmId)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void cancelAlarms ( )
	{
		// For each staged notice, removes its row and cancels its alarm using the same action,
		// package and serial request code that scheduleAlarm uses.
		for ( CMyNotices notice : this.pendingDeletes )
		{
			this.deleteNoticeRecord(notice.alarmID) ;
			Intent intent = new Intent();
			intent.setPackage(this.getPackageName());
			intent.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE); 
			PendingIntent sender = NotifyHelper.getBroadcastPendingIntent(this,Integer.valueOf(notice.alarmID),intent, 0);
			if (alarm!=null) alarm.cancel(sender);
		}
		// Cleared so a later save does not process the same notices again.
		this.pendingDeletes = new CMyNotices[0] ;
	}
	
    public void loadNotices ( )
    {
  	// Reset first so an empty query leaves a zero-length array, not the previous rows.
  	this.notices = new CMyNotices[0] ;
  	String strSelect = "select * from Notification where date_notification >? and Notify_TYPE =? order by date_notification" ; 
  	// Keeps only future rows of this notify type: fixed-width yyyyMMddHHmm strings compare in time
  	// order as text, so > now works as a time test.
  	Cursor c = database.rawQuery(strSelect, new String[]{(new SimpleDateFormat("yyyyMMddHHmm")).format(new Date()), String.valueOf(NotifyType)});
 
	if (c.moveToFirst())
	{
		this.notices = new CMyNotices[c.getCount()];
		for(int i=0; i<c.getCount();i++)
        {
			CMyNotices oneNotice = new CMyNotices () ;
			oneNotice.hospitalID = c.getString(c.getColumnIndex("hospitalID"));
			oneNotice.noticesDateTime = c.getString(c.getColumnIndex("date_notification")) ;
			oneNotice.noticesMessage = c.getString(c.getColumnIndex("msg")) ;
			oneNotice.alarmID = c.getString(c.getColumnIndex("alarmsn")) ;
			
			this.notices[i]=oneNotice ;
			c.moveToNext();
        }
	}
	
	c.close();
	final NoticeAdapter NoticeAdapter = new NoticeAdapter(this);
	this.noticeListView.setAdapter(NoticeAdapter) ;
	
    // With no future notices an Err05 error dialog is shown over the empty list.
    if (this.notices.length==0){
        
        AlertDialog.Builder builder= new AlertDialog.Builder(this);  
        DateUtils.showErrorDialog(getApplicationContext(), "Err05","", builder);
    }
    
    }
	
	@Override
	public void onClick(View v)
	{
	  switch (v.getId()) {
	        case R.id.btn_m05i26_back:  finish() ; break ;
	        // Each press flips edit mode; the press that leaves it commits staged deletions.
	        case R.id.btn_m05i26_edit:  this.toggleEditMode() ; break ;
	        case R.id.btn_m05i26_main:  this.goToHospitalMain() ; break ;
	  }
	}
	
	/** 
	 * 建立Activity時觸發 
	 */ 
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
	 super.onCreate(savedInstanceState);
	 this.setContentView(R.layout.m05_i26_notices_list);
	

	 //接收前一個activity的資料
	 Intent intent = this.getIntent();
	 Bundle bundle = intent.getExtras(); 
	 // The extras are read without a null check, so the launching intent must carry a bundle.
	 this.NotifyType= bundle.getString("NotifyType");
	 this.hospitalId= bundle.getString("hospital");
	 this.hospitalName = bundle.getString("hospitalName");
	 
	 // Opened by a fixed absolute path, the same file the user list screen opens.
	 this.database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
	//接收這個畫面的物件
  
	 this.backButton = (Button)findViewById(R.id.btn_m05i26_back);
	 this.backButton.setOnClickListener(this);
      
	 this.noticeListView = (ListView) findViewById(R.id.lst_m05i26_notices);
	  
	 this.editButton = (Button)this.findViewById(R.id.btn_m05i26_edit) ;
	 this.editButton.setOnClickListener(this);
	 
	 this.editMode = false ; 
	  //元件事件處理   
	 Button mainButton = (Button) this.findViewById(R.id.btn_m05i26_main) ;  
	 mainButton.setOnClickListener(this);

       // The staging arrays start empty before loadNotices so removeNotice and cancelAlarms can
       // copy and iterate them.
       this.previousPendingDeletes = new CMyNotices[0] ;
       this.pendingDeletes = new CMyNotices[0] ;
       
       this.loadNotices() ;
     

	}

}
