/*
 * Static helpers that parse compact digit dates with Joda-Time, count or shift days, compare them
 * with today or the current minute, and reformat them. The day methods share the yyyyMMdd pattern.
 * Parse errors propagate to the caller, except in formatDateTime.
 */
package tw.org.zalbeto.app.android.netreg.Model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CommonDate {

    /**
     * Counts days inclusively as daysBetween plus one, so the same day gives 1 and an end two days
     * later gives 3.
     */
    public static int  countDay(String start, String end){
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyyMMdd");
        DateTime startDateTime =  format.parseDateTime(start);
        DateTime endDateTime = format.parseDateTime(end);
        Days d = Days.daysBetween(startDateTime, endDateTime);
        int days = d.getDays();
        return days + 1;
    }

    /**
     * Negative days shift backwards, and zero returns the start unchanged.
     */
    public static String getEndDate(String startDay, int days){
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyyMMdd");
        DateTime startDateTime =  format.parseDateTime(startDay);
        DateTime endDateTime = startDateTime.plusDays(days);
        String endDay =  format.print(endDateTime);
        return endDay;
    }

    /**
     * Returns false only when the start and the end both lie before today.
     */
    public static boolean compareDate(String startDay, String endDay){
        String format = "yyyyMMdd";
        DateTimeFormatter f = DateTimeFormat.forPattern(format);
        DateTime startDateTime =  f.parseDateTime(startDay);
        DateTime endDateTime =  f.parseDateTime(endDay);
        // Printing now and parsing it back drops the time of day, so equality with a parsed day
        // string works.
        DateTime todayDateTime  = f.parseDateTime(DateTime.now().toString(f));
        //本日後
        if (startDateTime.isAfter(todayDateTime)) {
            Log.v("","");
            return true;
        }
        //當日
        boolean isToday = startDateTime.equals(todayDateTime);
        Log.v("","");
        if (isToday) {
            return true;
        }
        //本日前
        boolean isEnded = endDateTime.isBefore(todayDateTime);
        Log.v("","");
        return !isEnded;
    }

    /**
     * Returns true only when the input is strictly after the current Taipei minute; the same
     * minute gives false.
     */
    public static boolean compareDateTime(String inputDateTime){
        if(inputDateTime.length()!=12) return false;
        String format = "yyyyMMddHHmm";
        DateTimeFormatter f = DateTimeFormat.forPattern(format);
        DateTime inputDateTimeData =  f.parseDateTime(inputDateTime);

        TimeZone tz = TimeZone.getTimeZone("Asia/Taipei");
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(tz);

        Date todayData = new Date();
        String today = sdf.format(todayData);
        // Both values are parsed by the same formatter, so they compare as wall-clock minutes.
        DateTime todaytz =  f.parseDateTime(today);

        boolean success = (inputDateTimeData.isAfter(todaytz));
        return success;
    }

    /**
     * Returns true only for days strictly before today.
     */
    public static boolean compareToday(String checkDate){
        String format = "yyyyMMdd";
        DateTimeFormatter f = DateTimeFormat.forPattern(format);
        DateTime day =  f.parseDateTime(checkDate);
        DateTime todayDateTime  = f.parseDateTime(DateTime.now().toString(f));
        if (day.isAfter(todayDateTime)) {
            //之後
            Log.v("","");
            return false;
        }
        else if (day.equals(todayDateTime)) {
            //當日
            Log.v("","");
            return false;
        }
        return true;
    }

    public static String formatDateTime(String dateTime, String formatNew){
        String formatSource = "yyyyMMddHHmm";
        SimpleDateFormat formatDate = new SimpleDateFormat(formatSource);
        Date m = new Date();
        try {
            m = formatDate.parse(dateTime);
        } catch (ParseException e) {
            // On a parse failure, m keeps the current time, so the result is now written in the
            // new pattern.
            e.printStackTrace();
        }
        // Both formatters use the default zone, so the clock time carries over unchanged.
        String strNewFormat = new SimpleDateFormat(formatNew).format(m);

        return strNewFormat;
    }
}
