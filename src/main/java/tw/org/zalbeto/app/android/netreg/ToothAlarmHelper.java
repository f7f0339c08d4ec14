/*
 * Schedules and cancels AlarmManager broadcasts to AlarmReceiver for records held in
 * ToothRsvStore. scheduleAlarms loads every record and acts only on those whose isNotify is "1".
 * An alert time already past sends the record to cancelAlarm, which stores isNotify "0" and
 * cancels the pending broadcast. A future alert time gets an RTC_WAKEUP alarm carrying the
 * record's details as extras. The record key idNo + chartNo + schedulingDate is also the intent
 * category, which is how cancelAlarm rebuilds a matching intent.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public abstract class ToothAlarmHelper {
    /**
     * Parses a yyyy-MM-dd HH:mm:ss time and reports whether now is strictly after it, so an equal
     * instant counts as not passed. On a parse failure, alertCal keeps its creation time, taken
     * just before the current time is read.
     */
    private static boolean isTimePassed(String alertTime) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        Calendar alertCal = Calendar.getInstance();
        try {
            alertCal.setTime(format.parse(alertTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long currentTime = Calendar.getInstance().getTimeInMillis();
        long alertTimeMillis = alertCal.getTimeInMillis();

        return currentTime > alertTimeMillis;
    }

    public static void scheduleAlarms(Context context) {
        ToothRsvStore store = new ToothRsvStore(context);
        SharedPreferences prefs = store.getPrefs();
        // An empty file means no records, so the method does nothing.
        if (prefs.getAll().size() > 0) {
            List<ToothRsvStore> records = store.getRecords();
            for (ToothRsvStore rsv : records) {
                // Records already switched to "0" by an earlier cancel are skipped here.
                if (rsv.getIsNotify().equals("1")) {

                    if (isTimePassed(rsv.getAlertTime())) {
                        // The write to isNotify "0" goes through a separate store instance, so the
                        // detached list being iterated does not change.
                        cancelAlarm(context, rsv.getIdNo() + rsv.getChartNo() + rsv.getSchedulingDate());
                    } else {
                        Log.d("demo", "addAlarm: " + rsv.getAlertTime());

                        Bundle extras = new Bundle();
                        extras.putString("title", "toothRsv");
                        extras.putString("hospitalName", rsv.getHospitalName());
                        extras.putString("schedulingDate", rsv.getSchedulingDate());
                        extras.putString("classify", rsv.getClassify());
                        extras.putString("desc", rsv.getDesc());
                        // The same concatenated key is passed on as an extra so the receiver can
                        // tell which record fired.
                        extras.putString("key", rsv.getIdNo() + rsv.getChartNo() + rsv.getSchedulingDate());

                        Intent intent = new Intent(context, AlarmReceiver.class);
                        intent.putExtras(extras);
                        intent.setPackage(context.getPackageName());
                        // Intent matching for a PendingIntent ignores extras, so this category is
                        // what separates records and lets cancelAlarm find this alarm again.
                        intent.addCategory(rsv.getIdNo() + rsv.getChartNo() + rsv.getSchedulingDate());

                        // Request code 1 is also used by cancelAlarm. FLAG_UPDATE_CURRENT
                        // refreshes the extras of a matching pending intent that already exists.
                        PendingIntent pendingIntent = NotifyHelper.getBroadcastPendingIntent(
                                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        Calendar calendar = Calendar.getInstance();
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                        try {
                            calendar.setTime(format.parse(rsv.getAlertTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Setting again with an equal pending intent replaces the previous alarm
                        // for this record. A failed parse leaves calendar at the current time.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * Stores isNotify "0" for key and cancels its broadcast. A key with no stored entry leaves the
     * file unchanged, but the cancel still runs.
     */
    public static void cancelAlarm(Context context, String key) {
        Log.d("demo", "cancelAlarm: " + key);

        new ToothRsvStore(context).updateField(key, "isNotify", "0");

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(key);
        intent.setPackage(context.getPackageName());

        // Class, package, category and request code must match scheduleAlarms for cancel to find
        // the alarm.
        PendingIntent pendingIntent = NotifyHelper.getBroadcastPendingIntent(
                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }
}
