/*
 * Stores medication reminders in a local SQLite database as parent rows and child rows. There is
 * one parent row per drug order in MED_NOTIFICATION, and one child row per daily reminder time in
 * MED_NOTIFICATION_TIME, linked by PARENT_KEY to the parent _ID. insertNewNotifications adds
 * parents not yet stored and then their slots through insertTimeSlots. updateNotification rewrites
 * a parent and its slots, and deleteExpired prunes rows whose end date has passed. The query
 * methods read the join of both tables and return each row as ContentValues, with the two ENABLE
 * columns exposed as ENABLE_P and ENABLE_C.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import tw.org.zalbeto.app.android.dataclass.CDrugList;
import tw.org.zalbeto.app.android.netreg.Model.CommonDate;
import tw.org.zalbeto.app.android.netreg.Model.MyListener;
import tw.org.zalbeto.app.android.netreg.DateUtils;

// This Class For Insert New Notification data to SQLite DB and Query 

public class DB_MedNotify_Helper implements Serializable {
  
  public static String MED_NOTIFICATION_TABLE = "MED_NOTIFICATION";
  public static String MED_NOTIFICATION_TIME_TABLE = "MED_NOTIFICATION_TIME";
  
  /**
   * Passed as the table argument of query, so SQLite returns every parent paired with each of its
   * time slots; a parent with no slots yields no row at all.
   */
  public static String JOINED_TABLES = "MED_NOTIFICATION A JOIN MED_NOTIFICATION_TIME B ON A._ID= B.PARENT_KEY";
  
  public static String APP_TAG = "Hospital APP";
  
  /**
   * Identifies one parent row by hospital, order date, order number, drug code and the
   * semicolon-separated time list; insertNewNotifications uses it to skip orders already stored.
   */
  private static String uniqueKeyWhere = "HOSPITALID = ? and MMODate = ? and MMO_NO = ? and MEDCODE = ? and TIME = ? ";
  /**
   * Static and overwritten right before each query or update that uses it, so it is shared by all
   * instances and only meaningful just after that assignment.
   */
  private static String uniqueKeyArgs[];
  
  SQLiteDatabase _db ;
  public Context context ;
    
  /**
   * Leaves _db null, so on such an instance only the methods that take a SQLiteDatabase argument
   * can be used.
   */
  public DB_MedNotify_Helper() {} ;
  
  public DB_MedNotify_Helper(Context _context) {
		context = _context;
		// Opens the database at a fixed app-data path, creating the file when absent; the tables
		// themselves come from createNotificationTable and createTimeTable.
		_db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
	}
  
  public static ArrayList queryJoined(SQLiteDatabase db,String where , String[] args) {
	  // Both tables have an ENABLE column, so each is selected again under its own alias; where
	  // clauses and callers read ENABLE_P for the order and ENABLE_C for the slot.
	  String query_field[]=new String[]{"*,A.ENABLE as ENABLE_P,B.ENABLE as ENABLE_C"};
	  Cursor mCursor = db.query(JOINED_TABLES, query_field, where, args, null, null, null);
	  ArrayList returnData = new ArrayList();
		// moveToFirst is false on an empty result, so the method returns an empty list rather than
		// null.
		if (mCursor.moveToFirst()) {
			do {
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(mCursor, cvs);
				returnData.add(cvs);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return returnData;
	}  
  
  public void createNotificationTable(SQLiteDatabase db) {
	  try {
		  // ENABLE holds 'Y' or 'N'; STARTTIME, ENDTIME and MMODATE are text, so the date filters
		  // elsewhere compare them as strings.
		  db.execSQL(" CREATE TABLE "+MED_NOTIFICATION_TABLE+" ( _ID INTEGER PRIMARY KEY   AUTOINCREMENT , " + 
	        " HOSPITALID  VARCHAR( 20 ), " + 
	        " DEPT_ID  VARCHAR( 20), " + 
	        " DEPT_NAME  VARCHAR( 50), " + 
	        " ID_NUMBER  VARCHAR( 20), " + 
	        " USER_NAME  VARCHAR( 50), " + 
	        " MEDCODE  VARCHAR( 100), " + 
	        " PRODUCTNAME  VARCHAR( 100 ), " + 
	        " CHINESENAME      VARCHAR( 100 ), " + 
	        " DOSAGEFORM    VARCHAR( 50 ), " + 
	        " USAGEANDDOSAGE  VARCHAR, " + 
	        " USAGE  VARCHAR, " + 
	        " DAY  VARCHAR( 10 ), " + 
	        " TIME  VARCHAR, MMO_NO VARCHAR( 20 ), MMODATE VARCHAR(20) , STARTTIME VARCHAR( 20 ) , ENDTIME VARCHAR(20) , " + 
	        " ENABLE VARCHAR(2) DEFAULT 'Y' , RINGURI VARCHAR , RINGTITLE VARCHAR )");
	  }catch (Exception ex) {
		  // A failure such as the table already existing is printed and ignored, so calling this
		  // twice does no harm.
		  ex.printStackTrace();
	  }
  }
  
  public void createTimeTable(SQLiteDatabase db) {
	  try {
		  // CHILD_ID is the primary key, which lets insertTimeSlots and updateTimeSlots use
		  // replace to overwrite a slot in place.
		  db.execSQL(" CREATE TABLE "+MED_NOTIFICATION_TIME_TABLE+" ( PARENT_KEY INTEGER , CHILD_ID INTEGER PRIMARY KEY, SETTIME  VARCHAR( 20) , ENABLE  VARCHAR(2) DEFAULT 'Y' )");
	  }catch (Exception ex) {
		  ex.printStackTrace();
	  }
	    	    
  }
  
  public boolean deleteFromTable(String tableName, String where, String... args) {
	  // The where text is spliced in as is while the values are bound through args; false means
	  // the statement threw.
	  String equery="delete from "+tableName+" where "+where;
	  boolean success =  true;
	  try {
		  _db.execSQL(equery, args);
	  } 
	  catch (Exception ex) {
		  success = false;
		  ex.printStackTrace();
	  } 
	  return success;
  }
  
  public ArrayList queryEnabledByHospital(String hospitalId) {
	  // Returns only rows where both the order and the individual slot are switched on.
	  String where = "HOSPITALID = ? and ENABLE_P = ? and ENABLE_C = ? ";
	  String args[] = new String[]{hospitalId,"Y","Y"};
	  String query_field[]=new String[]{"*,A.ENABLE as ENABLE_P,B.ENABLE as ENABLE_C"};
	  Cursor mCursor = _db.query(JOINED_TABLES, query_field, where, args, null, null, null);
	  ArrayList returnData = new ArrayList();
	  if (mCursor.moveToFirst()) {
	        do {
	          ContentValues cvs = new ContentValues();
	          DatabaseUtils.cursorRowToContentValues(mCursor, cvs);               
	          returnData.add(cvs);
	        } while (mCursor.moveToNext());
	  }
	  mCursor.close();
	  return returnData;
  }
  
  public ArrayList insertTimeSlots(SQLiteDatabase db, int parentId, String timeSlots[] , ArrayList enableFlag , String endDate, String parentEnable) {
	  ArrayList result = new ArrayList();
	  String timeStr ;
	  for (int i=0;i<timeSlots.length;i++){ 
		  ContentValues cv = new ContentValues();
	      cv.put("PARENT_KEY",parentId);
	      // CHILD_ID is the parent id followed by the slot index as digits, e.g. parent 12 and
	      // slot 3 give 123.
	      cv.put("CHILD_ID",String.valueOf(parentId)+String.valueOf(i));
	      // Pads the time on the right with zeros to four characters: "930" becomes "9300" and an
	      // empty slot becomes "0000".
	      timeStr = String.format("%-4s", timeSlots[i]).replace(' ','0');
	      cv.put("SETTIME",timeStr);
	      String enableStr = "Y";
	      // A slot is off when its parent is off or when CommonDate.compareDateTime rejects the
	      // end date joined with the slot time.
	      if (!parentEnable.equals("Y")||!CommonDate.compareDateTime(endDate+timeStr)) {
	    	  enableStr = "N";
	      }
	      cv.put("ENABLE",enableStr);
	      long x = 0;
	      try {
	    	  // replace overwrites any row with the same CHILD_ID; if it throws, x stays 0 and the
	    	  // built row is still added to the result.
	    	  x = db.replace(MED_NOTIFICATION_TIME_TABLE, null, cv); 
	      }catch(Exception ex) {
	    	  ex.printStackTrace();
	      }
	      Log.v("tag b",String.valueOf(x));
	      result.add(cv);
	  	}
	  return(result);
  }
  
  /**
   * For each order with no stored parent row, inserts the parent and its slots and returns one
   * merged row per slot, shaped like a joined query row; orders already stored add nothing to the
   * result.
   */
  public ArrayList insertNewNotifications(SQLiteDatabase db, CDrugList[] data, String isActive) {
		ArrayList returnData = new ArrayList();
		String endDate = "";
		String timeSlots[] = new String[]{};
		for (int i=0;i<data.length;i++) {
			String[] args = new String[]{data[i].HOSPITALID,data[i].MMODate,data[i].MMO_NO,data[i].MedCode,data[i].Time};
			uniqueKeyArgs = args;
			int flag = -1;
			Cursor mCursor = db.query(MED_NOTIFICATION_TABLE, null, uniqueKeyWhere, uniqueKeyArgs, null, null, null);
			try {
				// flag 0 means no row matches the unique key; any other outcome, including an
				// exception, leaves -1 and skips the order.
				flag = mCursor.getCount()==0 ? 0 : -1 ;
			}catch(Exception ex) {
				
			}finally {
				mCursor.close();
			}
			if (flag==0) {
			 	ContentValues cv = new ContentValues();
			 	// The end date is derived from the order date and the Day count, and is stored as
			 	// ENDTIME.
			 	endDate = CommonDate.getEndDate(data[i].MMODate, Integer.valueOf(data[i].Day));
			 	String active = isActive;
			 	// With isActive "Y" the order stays on only if CommonDate.compareDateTime accepts
			 	// its last slot time; any other isActive value is stored unchanged.
			 	if (isActive.equals("Y")) {
			 		// The -1 limit keeps trailing empty entries, so "0800;1200;" gives three
			 		// slots, the last one empty and padded to "0000".
			 		timeSlots = data[i].Time.split(";",-1);
			 		active = !CommonDate.compareDateTime(endDate+String.format("%-4s", timeSlots[timeSlots.length-1]).replace(' ','0')) ? "N" : "Y" ;
			 	}
			 	//For query Data where
			 	cv.put("HOSPITALID",data[i].HOSPITALID);
			 	cv.put("DEPT_NAME",data[i].DEPT_NAME);
			 	cv.put("DEPT_ID",data[i].DEPT_ID);
			 	cv.put("ID_NUMBER",data[i].ID_NUMBER);
			 	cv.put("USER_NAME",data[i].USER_NAME);
		        cv.put("MEDCODE",data[i].MedCode); 
		        cv.put("PRODUCTNAME",data[i].ProductName);
		        cv.put("CHINESENAME",data[i].ChineseName);
		        cv.put("DOSAGEFORM",data[i].DosageForm);
		        cv.put("USAGEANDDOSAGE",data[i].UsageAndDosage);
		        cv.put("USAGE",data[i].Usage);
		        cv.put("DAY",data[i].Day);
		        cv.put("TIME",data[i].Time); 
		        cv.put("STARTTIME",data[i].MMODate);
		        cv.put("ENDTIME",endDate);
		        //For query Data where
		        cv.put("MMO_NO",data[i].MMO_NO);
		        cv.put("MMODATE",data[i].MMODate);
		        cv.put("ENABLE",active);
		        cv.put("RINGURI","");
		        cv.put("RINGTITLE",""); 
		        long x=0;
		        try {
		        	x = db.insert(MED_NOTIFICATION_TABLE, null, cv); 
		        	Log.v("tag a",String.valueOf(x));
		        	timeSlots = data[i].Time.split(";",-1);
		        	// The new _ID is read back by re-running the unique-key query; column 0 is _ID
		        	// because it is the table's first column.
		        	mCursor = db.query(MED_NOTIFICATION_TABLE, null, uniqueKeyWhere, uniqueKeyArgs, null, null, null);
		        	try {
		        		if (mCursor.getCount()>0 && mCursor.moveToFirst()) {
		        			int parent_id = mCursor.getInt(0);
		        			ArrayList enableFlag = new ArrayList();
		        			for (int j=0;j<timeSlots.length;j++) {
			        				enableFlag.add("Y");
		        			}
			        		ArrayList insertChildFlag = new ArrayList();
			        		insertChildFlag = insertTimeSlots(db, parent_id, timeSlots, enableFlag, endDate, active);
			        		if (insertChildFlag!=null)
			        			for (int k=0;k<insertChildFlag.size();k++) {
				                    // Copies the parent values and adds the slot keys and both
				                    // flags, so these rows have the fields updateNotification
				                    // reads.
				                    ContentValues cv_return = new ContentValues(cv);
				                    cv_return.put("PARENT_KEY", ((ContentValues)insertChildFlag.get(k)).getAsInteger("PARENT_KEY"));
				                    cv_return.put("CHILD_ID", ((ContentValues)insertChildFlag.get(k)).getAsInteger("CHILD_ID"));
				                    cv_return.put("SETTIME", ((ContentValues)insertChildFlag.get(k)).getAsString("SETTIME"));
				                    cv_return.put("ENABLE_P", cv.getAsString("ENABLE"));
				                    // ENABLE_C repeats the test insertTimeSlots applied, so it
				                    // matches the stored slot.
				                    cv_return.put("ENABLE_C", cv.getAsString("ENABLE").equals("Y") && CommonDate.compareDateTime(endDate+((ContentValues)insertChildFlag.get(k)).getAsString("SETTIME")) ? "Y" : "N");
				                    returnData.add(cv_return);
			        		}
		        		}
		        			
		        	}catch (Exception ex) {
		        		ex.printStackTrace();
		        	}finally {
		        		mCursor.close();
		        	}
		        }catch (Exception ex) {
		        	ex.printStackTrace();
		        }

			}
		}
		return returnData ;
	}
  
  /**
   * Every element of media is expected to belong to one order. The first element supplies the
   * unique key plus the ring tone and ENABLE_P written to the parent, then every element rewrites
   * one slot. Exactly one of the complete or fail callbacks runs, decided by exceptions thrown
   * here, while slot failures are reported separately by updateTimeSlots. An empty list throws
   * before the try, so then no callback runs.
   */
  public void updateNotification(SQLiteDatabase db,ArrayList media, MyListener callback) {
    String[] args = new String[]{((ContentValues)media.get(0)).getAsString("HOSPITALID"),((ContentValues)media.get(0)).getAsString("MMODATE"),((ContentValues)media.get(0)).getAsString("MMO_NO"),((ContentValues)media.get(0)).getAsString("MEDCODE"),((ContentValues)media.get(0)).getAsString("TIME")};
    uniqueKeyArgs = args;
    Cursor mCursor = db.query(MED_NOTIFICATION_TABLE, null, uniqueKeyWhere, uniqueKeyArgs, null, null, null);
    mCursor.close();
    ContentValues cv = new ContentValues();
    cv.put("_ID",((ContentValues)media.get(0)).getAsInteger("_ID"));
    cv.put("RINGURI",((ContentValues)media.get(0)).getAsString("RINGURI"));
    cv.put("RINGTITLE",((ContentValues)media.get(0)).getAsString("RINGTITLE"));
    cv.put("ENABLE",((ContentValues)media.get(0)).getAsString("ENABLE_P")); 
    String error = "";
    try {
    	db.update(MED_NOTIFICATION_TABLE, cv, uniqueKeyWhere, uniqueKeyArgs);
    	updateTimeSlots(db,media,callback);
    }catch (Exception ex) {
    	error = String.valueOf(ex);
    	ex.printStackTrace();
    }finally {
    	if (error.equals("")) 
    		callback.OnMedTableUpdateComplete();
    	else 
    		callback.OnMedTableUpdateFail(error);
    }

  }
  
  /**
   * Replaces each slot by CHILD_ID with the SETTIME and ENABLE_C of the matching element; a
   * failing slot calls OnMedTimeTableUpdateFail and the loop continues with the rest.
   */
  public void updateTimeSlots(SQLiteDatabase db,ArrayList media, MyListener callback) {
	  String error ;
	  for (int i=0;i<media.size();i++) {
	    	ContentValues cv = new ContentValues();
	      	cv.put("PARENT_KEY",((ContentValues)media.get(i)).getAsInteger("PARENT_KEY"));
	      	cv.put("CHILD_ID",((ContentValues)media.get(i)).getAsInteger("CHILD_ID"));
	      	cv.put("SETTIME",((ContentValues)media.get(i)).getAsString("SETTIME"));
	      	cv.put("ENABLE",((ContentValues)media.get(i)).getAsString("ENABLE_C")); 
	      	long x = 0;
	      	// Reset for each slot so only the current slot's failure is reported.
	      	error = "";
	      	try {
	      		x = db.replace(MED_NOTIFICATION_TIME_TABLE, null, cv); 
	      	}catch(Exception ex) {
	    	  error = String.valueOf(ex);
	    	  ex.printStackTrace();
	      	}finally {
	    	  if (!error.equals(""))
	    		  callback.OnMedTimeTableUpdateFail(error);
	    	  	Log.v("tag b",String.valueOf(x));
	      	}
	    }
    
  }
  
  /**
   * table 0 removes slots whose parent's ENDTIME sorts before today's date string, and table 1
   * removes such parents; any other value runs nothing and still returns true. Call 0 before 1,
   * since the slot query finds slots through their parents and matches nothing once they are gone.
   */
  public boolean deleteExpired(int table) {
	  Log.v(APP_TAG,"Start Delete Expired DATA");
	  String today = DateUtils.getTodayDate();
	  // Today's date is concatenated into the SQL and compared as text, so ENDTIME and
	  // DateUtils.getTodayDate must share one format.
	  String equery_1 = " delete from "+ MED_NOTIFICATION_TIME_TABLE +" where parent_key in (select B.PARENT_KEY from "+MED_NOTIFICATION_TABLE+" A JOIN "+ MED_NOTIFICATION_TIME_TABLE + " B ON A._ID= B.PARENT_KEY where A.ENDTIME < '"+today+"')";
	  String equery_2 = " delete from "+ MED_NOTIFICATION_TABLE +" where _ID in (select A._ID from "+MED_NOTIFICATION_TABLE+" A cross JOIN "+ MED_NOTIFICATION_TIME_TABLE + "  where A.ENDTIME and A.ENDTIME < '"+today+"' group by _ID)";
	  boolean success = true; 
	  try {
		  switch(table) {
		  	case 0 : 
		  		 _db.execSQL(equery_1);
		  		 break;
	        case 1 : 
	          _db.execSQL(equery_2);
	          break;
		  }
		  Log.v(APP_TAG,"Delete Expired DATA Success!");
	  }catch(Exception ex) {
		  success = false ;
		  Log.v(APP_TAG,"Delete Expired Fail = >"+ex.toString());
		  ex.printStackTrace();
	  }finally {
		  Log.v(APP_TAG,"Finish Delete Expired DATA");
	  }
	  return success; 
  }
  
  public ArrayList queryActiveAfter(String timeString) {
	  // ENDTIME || SETTIME joins end date and slot time into one string compared textually with
	  // timeString, so timeString must use the same date-then-time layout.
	  String where = " ENABLE_P = ? and ENABLE_C = ? and  (ENDTIME || SETTIME) >= ? ";
	  String args[] = new String[]{"Y","Y",timeString};
	  String query_field[]=new String[]{"*,A.ENABLE as ENABLE_P,B.ENABLE as ENABLE_C"};
	  Cursor mCursor = _db.query(JOINED_TABLES, query_field, where, args, null, null, null);
	  ArrayList returnData = new ArrayList();
	  if (mCursor.moveToFirst()) {
	        do {
	          ContentValues cvs = new ContentValues();
	          DatabaseUtils.cursorRowToContentValues(mCursor, cvs);               
	          returnData.add(cvs);
	        } while (mCursor.moveToNext());
	  }
	  mCursor.close();
	  return returnData;
  }
  
  public ArrayList queryConflicting(String hospitalId,String endTimeString, String deptId, String mmoNumber, String settime,int currentParent) {
	  // Finds enabled slots of the same hospital, department and order number that started on or
	  // before endTimeString and ring later than settime, leaving out the slots of currentParent.
	  String where = "HOSPITALID = ? and DEPT_ID = ? and MMO_NO = ? and ENABLE_P = ? and ENABLE_C = ? and STARTTIME <= ? and SETTIME > ? and PARENT_KEY != ? ";
	  String args[] = new String[]{hospitalId,deptId,mmoNumber,"Y","Y",endTimeString,settime,String.valueOf(currentParent)};
	  String query_field[]=new String[]{"*,A.ENABLE as ENABLE_P,B.ENABLE as ENABLE_C"};
	  Cursor mCursor = _db.query(JOINED_TABLES, query_field, where, args, null, null, null);
	  ArrayList returnData = new ArrayList();
	  if (mCursor.moveToFirst()) {
	        do {
	          ContentValues cvs = new ContentValues();
	          DatabaseUtils.cursorRowToContentValues(mCursor, cvs);               
	          returnData.add(cvs);
	        } while (mCursor.moveToNext());
	  }
	  mCursor.close();
	  return returnData;
  }
  
  public ArrayList queryMatchingSlot(String hospitalId,String startTimeString, String settime, String deptId, String mmoNumber) {
	  // startTimeString is bound twice so it must fall between STARTTIME and ENDTIME inclusive,
	  // and the slot time must equal settime exactly.
	  String where = "HOSPITALID = ? and DEPT_ID = ? and MMO_NO = ? and ENABLE_P = ? and ENABLE_C = ? and STARTTIME <= ? and ENDTIME >= ? and SETTIME = ? ";
	  String args[] = new String[]{hospitalId,deptId,mmoNumber,"Y","Y",startTimeString,startTimeString,settime};
	  String query_field[]=new String[]{"*,A.ENABLE as ENABLE_P,B.ENABLE as ENABLE_C"};
	  Cursor mCursor = _db.query(JOINED_TABLES, query_field, where, args, null, null, null);
	  ArrayList returnData = new ArrayList();
	  if (mCursor.moveToFirst()) {
	        do {
	          ContentValues cvs = new ContentValues();
	          DatabaseUtils.cursorRowToContentValues(mCursor, cvs);               
	          returnData.add(cvs);
	        } while (mCursor.moveToNext());
	  }
	  mCursor.close();
	  return returnData;
  }
}
