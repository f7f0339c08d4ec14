/*
 * Schedules or cancels exact wake-up broadcast alarms for medication reminders, one per day over a
 * date range, each delivered to NewAlarmService.AlarmReceiver. setAlarms walks ContentValues rows
 * and writes each row's time, message, ring URI and cancel decision into shared fields. It then
 * calls scheduleAlarms, which reads those fields for every day in the range. When a row carries an
 * OLDSETTIME, cancelAlarm removes that day's alarm at the old time unless another row still uses
 * it. The listener is told once the last day of the last row is done, and if anything was
 * cancelled the pendingList rows are scheduled first.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import notification.NotificationReset;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.Model.CommonDate;
import tw.org.zalbeto.app.android.netreg.NotifyHelper;

public class AlarmScheduler {
	private Context context;
	/**
	 * Rows passed back into setAlarms after a pass that cancelled at least one alarm.
	 */
	private ArrayList pendingList;
	private MyAlarmListener listener;
	private int setDays, childId;
	/**
	 * alarmTime has the form "yyyy:MM:dd:HH:mm". setAlarms writes it for each row and
	 * scheduleAlarms splits it on colons.
	 */
	private String alarmTime, message, ringUri, endTime;
	private boolean cancelFlag;
	private Calendar calendar;
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;
	private boolean waitFlag = false;
	private long nowMillis;
	/**
	 * Index of the row being processed, compared with the list size to detect the final row.
	 */
	private int dataIndex = 0;
	/**
	 * Set by any cancel in the current pass and cleared only when the final completion check reads
	 * it.
	 */
	private boolean cancelled = false;
	
	public AlarmScheduler(Context context,ArrayList pendingList, MyAlarmListener listener) {
		this.context = context;
		this.pendingList = pendingList;
		this.listener = listener;
		
		
	}
	  /**
	   * Rebuilds the same intent that scheduleAlarms uses (action, package, category, request code
	   * 0) so that cancel matches the registered PendingIntent. It returns false when the alarm
	   * service is missing or the time can't be parsed.
	   */
	  private boolean  cancelAlarm( int days,int yearINT, int monthINT,
	  			int dayINT,String timeStr,String hospitID, String deptId, String MMO_NO,
	  			String contentStr, String ringUri) {
	  		Calendar calendar = null;
	  		PendingIntent pendingIntent = null;
	  		boolean isSetAlarm = false;
	  		try {
	  			// timeStr must start with four digits in HHmm form, e.g. "0830" gives hour 8,
	  			// minute 30; a shorter string throws, the exception is caught and the method
	  			// returns false.
	  			int hour = Integer.valueOf(timeStr.substring(0, 2));
	  			int minute = Integer.valueOf(timeStr.substring(2, 4));
	  			
	  			calendar = Calendar.getInstance();
	  			calendar.set(Calendar.YEAR, yearINT);
	  			calendar.set(Calendar.MONTH, monthINT - 1);
	  			calendar.set(Calendar.DAY_OF_MONTH, dayINT);
	  			// The day offset is added after the base date is set, so month ends roll over,
	  			// e.g. day 31 plus 1 becomes day 1 of the next month.
	  			calendar.add(Calendar.DAY_OF_MONTH, days);
	  				
	  			calendar.set(Calendar.HOUR_OF_DAY, hour);
	  			calendar.set(Calendar.MINUTE, minute);
	  			calendar.set(Calendar.SECOND, 0);
	  			// Intents that differ only in extras count as the same PendingIntent, so this
	  			// formatted time plus deptId and MMO_NO, put in as a category, is what tells
	  			// alarms apart; the format must stay identical in both builders.
	  			String time = (String) String.format("%1$tA %1$tb %1$td %1$tY at %1$tI:%1$tM %1$Tp", calendar);
	  			Intent intent = new Intent(context, NewAlarmService.AlarmReceiver.class);
	  			Bundle bundle = new Bundle();
	  			
	  			bundle.putString("hospitalID", hospitID);
	  			bundle.putString("deptID", deptId);
	  			bundle.putString("MMO_NO", MMO_NO);
	  			bundle.putString("setTime", timeStr);
				bundle.putString("msg", contentStr);
				bundle.putString("RingString", ringUri);

	  			intent.setAction(NewAlarmService.alarmAction);
	  			intent.putExtras(bundle);
	  			intent.addCategory(time+deptId+MMO_NO);

		    	intent.setPackage(context.getPackageName());
	  			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	  			pendingIntent =  NotifyHelper.
	  					getBroadcastPendingIntent(context,
	  							0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
	  			
	  			if (alarmManager != null) {
	  				alarmManager.cancel(pendingIntent);
	  				isSetAlarm = true;
	  			} else {
	  				isSetAlarm = false;
	  			}
	  		} catch (Exception exP) {
	  			exP.printStackTrace();
	  		}
	  		Log.v("cancelAnAlarm ", String.valueOf(isSetAlarm));
	  		return isSetAlarm;
	  	}
		/**
		 * Returns the current time plus the given minutes in the colon form scheduleAlarms
		 * expects, e.g. 09:55 plus 10 yields hour 10, minute 05 in the last two fields.
		 */
		private static String formatTimeAfterMinutes(int minutes){
			
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, minutes);
			Date time = c.getTime();                //Get the time
			DateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm");
			
			String out = null;
			try {
				out = df.format(time);
				System.out.println(out);
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
			return out;
		}
		/**
		 * Builds one intent per day for i from 0 to setDays-1, starting at the date in alarmTime.
		 * It then either cancels it or sets it with setExact, and reports completion after the
		 * last day.
		 */
		private void scheduleAlarms(ArrayList data, int setDays, boolean cancelFlag,
				String deptId,String MMO_NO,String hospitalId, int parentId,
				String setTime, String oldSetTime) {
			Log.v("ddddddddd ",
					"dataCount "+String.valueOf(dataIndex)
					+"\n"+"setDays "+String.valueOf(setDays)
					+"\n"+"dataCount "+String.valueOf(dataIndex));
			
			ArrayList timeIntArr = new ArrayList();
			// Without a colon nothing is scheduled and the listener is never notified; the five
			// parts are read as year, month, day, hour and minute.
			if(alarmTime!=null && alarmTime.indexOf(":")>-1){
				String timeStrArr[] = alarmTime.split(":");

				
			for (String timeString : timeStrArr)
				timeIntArr.add(Integer.parseInt(timeString));
				
			// A setDays of zero or less skips the loop, so no completion is reported from here.
			for (int i = 0; i < setDays; i++) {
				
				calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, (Integer) timeIntArr.get(0));
				calendar.set(Calendar.MONTH, (Integer) timeIntArr.get(1) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, (Integer) timeIntArr.get(2));
				calendar.add(Calendar.DAY_OF_MONTH, i);

				calendar.set(Calendar.HOUR_OF_DAY, (Integer) timeIntArr.get(3));
				calendar.set(Calendar.MINUTE, (Integer) timeIntArr.get(4));
				calendar.set(Calendar.SECOND, 0);
				String time = (String) String.format("%1$tA %1$tb %1$td %1$tY at %1$tI:%1$tM %1$Tp",calendar);	
				
				Log.v("time ", time);
				
				Intent intent = new Intent(context, NewAlarmService.AlarmReceiver.class);
				Bundle bundle = new Bundle();
		
				bundle.putString("hospitalID", hospitalId);
				bundle.putString("deptID", deptId);
				bundle.putString("MMO_NO", MMO_NO);
				bundle.putString("setTime", setTime);
				bundle.putString("msg", message);
				bundle.putString("RingString", ringUri);
				
				intent.setAction(NewAlarmService.alarmAction);
				intent.setPackage(context.getPackageName());
				intent.putExtras(bundle);
				intent.addCategory(time+deptId+MMO_NO);
				alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Request code 0 with FLAG_UPDATE_CURRENT means an alarm with the same category is
				// replaced and its extras are updated rather than duplicated.
				pendingIntent =  NotifyHelper.
						getBroadcastPendingIntent(context,
								0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
			
				if (cancelFlag ) {
					Log.v("tag ", "cancel ");
					alarmManager.cancel(pendingIntent);
					cancelled = true;
				} else {
					String target = new SimpleDateFormat("yyyyMMddHHmm").format(calendar.getTime());			
					// The alarm is set only when CommonDate.compareDateTime accepts the
					// yyyyMMddHHmm target; otherwise this day is skipped silently.
					if(CommonDate.compareDateTime(target))
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, 
								   calendar.getTimeInMillis(),
								   pendingIntent);
					 // 舊鬧鐘不為空的,如果舊鬧鐘和新鬧鐘不重疊,就把舊鬧鐘取消
					 if (oldSetTime!=null&& !oldSetTime.equals("")) {
					 ArrayList conflicting=new
					 ArrayList();
					 DB_MedNotify_Helper helper=new
					 DB_MedNotify_Helper(context);
					 conflicting = helper.queryMatchingSlot(hospitalId,
					  new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()), oldSetTime, deptId, MMO_NO);//當天是否還有別的藥用舊時間 
					 // The helper's database is closed right after the single query.
					 helper._db.close();
					
					  // Passing day offset i with the base date makes cancelAlarm rebuild exactly
					  // this day's alarm at oldSetTime.
					  if(conflicting.size()==0)//沒重疊到就取消原本的
					 
					    cancelAlarm(i,(Integer) timeIntArr.get(0),
					  (Integer) timeIntArr.get(1), (Integer)timeIntArr.get(2),oldSetTime,hospitalId,deptId, MMO_NO,message,ringUri);
					 
				}//oldSetTime 不為空
				} //else
				// With no data (the retry path) completion follows the last day. With data it
				// follows only the last day of the last row, and if this pass cancelled anything
				// and pendingList has rows, those rows are scheduled instead and report completion
				// themselves.
				if ((data == null || data.size() == 0) && i == setDays - 1) {
					listener.notifyComplete();
				} else if (data != null && dataIndex == data.size() - 1 && i == setDays - 1) {
					if(cancelled){
						cancelled = false;
						if(pendingList !=null && pendingList.size()>0){
							
							setAlarms(pendingList, null, false);
						}else{
							listener.notifyComplete();
						}
					}else {
						listener.notifyComplete();
					}
					// Measures the time since setAlarms stored nowMillis.
					DateUtils.logElapsed("set alarm time ", nowMillis);
				}
			}
			
		}else{
			Log.v("tag ", "setOrCancelAlarm fail 'timeStr' format wrong");
		}
		
	}

	/**
	 * Fills the shared fields from each row before calling scheduleAlarms. When data is null or
	 * empty it builds a single alarm ten minutes ahead from msgData instead.
	 */
	public void setAlarms(ArrayList data, ContentValues msgData, boolean cancel) {
		nowMillis = DateUtils.now();
		String setTime = "";

		if (data != null && data.size() != 0) {
			for (int i = 0; i < data.size(); i++) {		
				String hospitID = ((ContentValues) data.get(i)).getAsString("HOSPITALID");
				int parentId = ((ContentValues) data.get(i)).getAsInteger("PARENT_KEY");

				String startTime = ((ContentValues) data.get(i)).getAsString("STARTTIME");
				endTime = ((ContentValues) data.get(i)).getAsString("ENDTIME");
				// Defaults to today; the start date from the row is used only when compareToday
				// rejects it.
				String safeStart = DateUtils.getTodayDate();   
				
				// Start from today when the start date has already passed
				boolean isBeforeDay = false;
				
				if(CommonDate.compareToday(startTime)){
					Log.v("adfasdfsa", startTime+" isBeforeDay ");
					isBeforeDay = true;
				}
				
				if(!isBeforeDay){
					safeStart = startTime;
				}
				
				setTime = ((ContentValues) data.get(i)).getAsString("SETTIME");
				String oldSetTime = "";
				try {
					oldSetTime = ((ContentValues) data.get(i)).getAsString("OLDSETTIME");
				} catch (Exception e) {
					Log.v("OLDSETTIME Exception",e.toString());
					e.printStackTrace();
				}				
				
				// SETTIME is left-justified to four characters and the spaces are turned into
				// zeros, e.g. "83" becomes "8300". It is appended to the start date and formatted
				// into the colon form.
				alarmTime = CommonDate.formatDateTime(safeStart + String.format("%-4s", ((ContentValues) data.get(i)).getAsString("SETTIME")).replace(' ', '0'), "yyyy:MM:dd:HH:mm");
				
				message = ((ContentValues) data.get(i)).getAsString("CHINESENAME")+ "\n"+ ((ContentValues) data.get(i)).getAsString("USAGEANDDOSAGE");
				ringUri = ((ContentValues) data.get(i)).getAsString("RINGURI");
				
				// Alarms are set only when both ENABLE_P and ENABLE_C are "Y"; the cancel argument
				// forces cancelling for every row.
				if(((ContentValues) data.get(i)).getAsString("ENABLE_P").equals("Y") && ((ContentValues) data.get(i)).getAsString("ENABLE_C").equals("Y")){
					cancelFlag = false;
				}else{
					cancelFlag = true;
				}				
				if (cancel) {				
					cancelFlag = true;
				} 			
				childId = ((ContentValues) data.get(i)).getAsInteger("CHILD_ID");
				waitFlag = false;
				setDays = CommonDate.countDay(safeStart, endTime);		
				
				dataIndex = i;
				String deptId = ((ContentValues) data.get(i)).getAsString("DEPT_ID");
				String MMO_NO = ((ContentValues) data.get(i)).getAsString("MMO_NO");
				Log.v("setOrCancelAlarm start ", "setDays "+ String.valueOf(setDays));
				
				// On the last row a non-positive day count reports completion here. On earlier
				// rows scheduleAlarms still runs, with an empty loop.
				if(setDays <= 0 &&  i ==data.size()-1){
					Log.v("setDays <=0 & last ", "setDays <=0 & last");
					listener.notifyComplete();
					
					
				}else
				scheduleAlarms(data, setDays,cancelFlag,deptId,MMO_NO,hospitID,parentId,setTime,oldSetTime);
			}
			
		}else{//single retry
			// In the retry branch msgData must hold every key read below, because missing boolean
			// or integer values fail when unboxed.
			NotificationReset.reset(context);
			alarmTime = formatTimeAfterMinutes(10);
			message = msgData.getAsString("msg");
			waitFlag = msgData.getAsBoolean("wait");
			setDays = msgData.getAsInteger("setDays");
			cancelFlag = msgData.getAsBoolean("isCancel");
			ringUri = msgData.getAsString("RingString");
			String deptId = msgData.getAsString("DEPT_ID");
			String MMO_NO = msgData.getAsString("MMO_NO");
			String hospitID =  msgData.getAsString("HOSPITALID");
			int parentId = msgData.getAsInteger("PARENT_KEY");
			setTime = msgData.getAsString("SETTIME");
			// Passing null data makes scheduleAlarms complete after its last day, and the empty
			// oldSetTime skips the conflict check.
			scheduleAlarms(null, setDays,cancelFlag,deptId,MMO_NO,hospitID,parentId,setTime,"");	
		}
	}


	
}
