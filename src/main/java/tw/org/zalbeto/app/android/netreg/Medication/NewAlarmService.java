/*
 * Reschedules and fires medication reminders; the service itself only stays sticky, and the work
 * happens in AlarmReceiver. On boot the receiver loads every active reminder after the current
 * minute from the medication database and hands them to AlarmScheduler. On the alarm action it
 * reads the reminder's extras, looks up today's medicines for that hospital, set time, department
 * and MMO_NO, posts a notification with the default sound, and shows an overlay dialog listing
 * them. The dialog's wait button resends the same reminder from alarmValues, which the receiver
 * keeps as a field between the broadcast and the button click.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.app.NotificationChannel;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;

import androidx.core.app.NotificationCompat;

import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.R;

public class NewAlarmService extends Service {

    /**
     * Action that alarm intents must carry to reach the reminder branch of onReceive.
     */
    public static String alarmAction="ALARM.SERVICE.ACTION";
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers can only start the service.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return Service.START_STICKY;
    }

    public static class AlarmReceiver  extends BroadcastReceiver {
        /**
         * Set on each onReceive so startAlarm, run later from a dialog button, still has a
         * context.
         */
        private Context	 context;

        /**
         * Built per alarm broadcast; startAlarm resends it when the user picks wait.
         */
        private ContentValues alarmValues=null;
        /**
         * Created lazily on the first alarm this receiver instance handles; while it is non-null,
         * no further notification is posted.
         */
        NotificationManager notificationManager;

        private void startAlarm() {
            MyAlarmListener myAlarmListener=new MyAlarmListener();
            myAlarmListener.setOnAlarmListener(new MyAlarmListener.OnAlarmListener() {
                @Override
                public void onComplete() {
                    Log.v("OnAlarmSetComplete ","OK");
                }
            });
            AlarmScheduler alarmScheduler=new AlarmScheduler(context,null,myAlarmListener);
            // Passes only the single alarmValues with a null list, the reverse of the boot path,
            // which passes a list and null.
            alarmScheduler.setAlarms(null,alarmValues,false);
        }

        private void cancelNotifications() {
            if(notificationManager!=null) {
                // Removes every notification this app has posted, not only the reminder's.
                notificationManager.cancelAll();
            }
        }
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Stored before any early return so later callbacks use this broadcast's context.
            this.context=context;
            if(intent==null)
                return;
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // Posting with zero delay defers the work to a later turn of the current thread's
                // looper, after onReceive has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A minute-precision timestamp, twelve digits in yyyyMMddHHmm, used as the
                        // lower bound for active reminders.
                        String nowDT = DateUtils.formatNow("yyyyMMddHHmm");
                        ArrayList<ContentValues> contentValues=new ArrayList<>();
                        try {
                            DB_MedNotify_Helper db_medNotify_helper = new DB_MedNotify_Helper(context);
                            contentValues = db_medNotify_helper.queryActiveAfter(nowDT);
                        }
                        catch (Exception ex) {

                        }

                        // A database error is swallowed and leaves the list empty, so nothing is
                        // rescheduled in that case.
                        if(contentValues!=null && contentValues.size()>0) {
                            MyAlarmListener myAlarmListener=new MyAlarmListener();
                            myAlarmListener.setOnAlarmListener(new MyAlarmListener.OnAlarmListener() {
                                @Override
                                public void onComplete() {
                                    Log.v("OnAlarmSetComplete ","OK");
                                }
                            });
                            AlarmScheduler alarmScheduler=new AlarmScheduler(context,null,myAlarmListener);
                            alarmScheduler.setAlarms(contentValues,null,false);

                        }
                    }
                }, 0);

            }
            else if (action.equals(alarmAction)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The extras must include these keys; parent_key falls back to 0 when it
                        // is absent.
                        BaseBundle bundle = intent.getExtras();
                        String   ringString=bundle.getString("RingString");
                        String hospitalID=bundle.getString("hospitalID");
                        int parent_key=bundle.getInt("parent_key");
                        String deptID=bundle.getString("deptID");
                        String MMO_NO=bundle.getString("MMO_NO");
                        String setTime=bundle.getString("setTime");
                        Log.v("notification ! ", setTime);
                        String todayDate= DateUtils.getTodayDate();
                        ArrayList<ContentValues> assignDrugList=new ArrayList<>();
                        DB_MedNotify_Helper db_medNotify_helper=new DB_MedNotify_Helper(context);
                        // Matches today's rows for the alarm's hospital, set time, department and
                        // MMO_NO.
                        ArrayList<ContentValues> medList=db_medNotify_helper.queryMatchingSlot(hospitalID,todayDate,setTime,deptID,MMO_NO);
                        String str="";
                        if(medList!=null && medList.size()>0) {
                            for(int i=0;i < medList.size();i++) {
                                // Each medicine becomes one line made of its Chinese name, an
                                // ideographic space, then usage and dosage; two matches give two
                                // newline-terminated lines, and none leaves str empty.
                                str=str + medList.get(i).getAsString("CHINESENAME") + "　" + medList.get(i).getAsString("USAGEANDDOSAGE") + "\n";
                            }
                        }

                        alarmValues = new ContentValues();
                        String msg=str;
                        alarmValues.put("msg", msg);
                        // These keys, plus the extras copied below, are what startAlarm hands to
                        // AlarmScheduler if the user chooses wait.
                        alarmValues.put("wait", true);
                        alarmValues.put("setDays", 1);
                        alarmValues.put("isCancel", false);
                        alarmValues.put("RingString",ringString);
                        alarmValues.put("DEPT_ID",deptID);
                        alarmValues.put("MMO_NO",MMO_NO);
                        alarmValues.put("HOSPITALID",hospitalID);
                        alarmValues.put("PARENT_KEY",parent_key);
                        alarmValues.put("SETTIME",setTime);

                        if(notificationManager==null) {
                            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                            // Notification channels exist only from Android 8 (API 26), where the
                            // "alarm" channel must be created before notifying on it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notificationManager.createNotificationChannel(new NotificationChannel("alarm", context.getString(R.string.Alarm_Title), NotificationManager.IMPORTANCE_DEFAULT));
                            }
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarm").setSound(sound).setSmallIcon(android.R.drawable.ic_popup_reminder);

                            android.app.Notification notification = builder.build();

                            // The fixed id 0 makes a new post replace any earlier reminder
                            // notification instead of stacking.
                            notificationManager.notify(0, notification);
                        }
                        // With no matching medicines no dialog appears, though the notification
                        // above may already have been posted.
                        if (!msg.equals("")) {

                            final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK only clears notifications; nothing is rescheduled.
                                    cancelNotifications();
                                }
                            };

                            final DialogInterface.OnClickListener waitListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reschedule the same alarm for later
                                    if (alarmValues != null && alarmValues.size() > 0) {
                                        startAlarm();
                                    }
                                }
                            };
                            // buildAlertDialog receives the message, title, OK label and listener,
                            // then the wait label and listener.
                            Dialog alertDialog = DateUtils.buildAlertDialog(context, msg, context.getString(R.string.Alarm_Title), context.getString(R.string.Alarm_OK), okListener, context.getString(R.string.Alarm_Wait10), waitListener).create();
                            // TYPE_SYSTEM_ALERT, or TYPE_APPLICATION_OVERLAY from Android 8, lets the
                            // dialog show from a receiver context over
                            // other apps, and it needs the overlay permission.
                            alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alertDialog.show();
                        }
                    }
                }
                        ,0);

            }

        }
    }
}
