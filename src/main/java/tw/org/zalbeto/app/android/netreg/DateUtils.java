/*
 * Static helpers shared by the app's screens. They convert yyyyMMdd and other date strings between
 * Gregorian and Republic of China year forms and append weekday names taken from string-array
 * resources. They also map error codes to dialog titles and messages, set up the ID-type spinner
 * and date pickers, and check numbers and network state. The error helpers rely on the errCodes,
 * errTitle and errMsg arrays being parallel by index. The ID-type helpers rely on idTypes_id
 * positions matching the spinner's positions. A date string that SimpleDateFormat cannot parse
 * yields an empty string rather than an exception.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import picker.DatePickCallback;
import picker.DateTimePickerFragment;

import tw.org.zalbeto.app.android.netreg.Model.ValidIDorRCNumber;

/**
 * utility
 */

public abstract class DateUtils {

    /**
     * 西元年轉下掛型式的民國年
     */
    public static String formatRocDateWithWeekday(Context context, String strDate, int outputprn, int weekdayType) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date d = new Date();

        String[] wks = context.getResources().getStringArray(R.array.weekday_type1);
        String whichStringDate;
        String rocDatePrn;
        String rocWeekDay = "";

        // SimpleDateFormat is lenient by default, so out-of-range fields roll over; for example,
        // "20240230" parses as 1 March 2024. Only text it cannot read at all returns "".
        try {
            d = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        //星期顯示區分 (0,不顯示)
        switch (weekdayType) {
            case 0:
                break;
            case 1:
                wks = context.getResources().getStringArray(R.array.weekday_type1);
                break;
            case 2:
                wks = context.getResources().getStringArray(R.array.weekday_type2);
                break;
            case 3:
                wks = context.getResources().getStringArray(R.array.weekday_type3);
                break;
            case 4:
                wks = context.getResources().getStringArray(R.array.weekday_type4);
                break;
            default:
                break;
        }

        // d.getDay() gives 0 for Sunday through 6 for Saturday, so each weekday array needs seven
        // entries in that order. Any non-zero type outside 1 to 4 keeps the weekday_type1 array
        // loaded above.
        if (weekdayType != 0) {
            rocWeekDay = " " + wks[d.getDay()];
        }

        DecimalFormat df = new DecimalFormat("0000");

        // The ROC year is the Gregorian year minus 1911, taken straight from the first four input
        // characters: "20240315" gives 113 and "19100101" gives -1.
        int y = Integer.valueOf(strDate.substring(0, 4)) - 1911;

        df.format(y);
        rocDatePrn = Integer.toString(y);

        switch (outputprn) {
            case 0: //不顯示文字
                whichStringDate = "";
                break;
            case 1: //民國
                // Years before 1912 come out negative, so the sign is dropped and the prefix
                // changes; "19100101" becomes 民國前1年1月1日.
                if (y >= 0) {
                    whichStringDate = "民國";
                } else {
                    rocDatePrn = Integer.toString(Math.abs(y));
                    whichStringDate = "民國前";
                }
                break;
            case 2: //以斜線分隔
                whichStringDate = "";
                break;
            default:
                whichStringDate = "";
                break;
        }

        // For "20240315", outputprn 2 gives "113/3/15", 0 gives "113年3月15日", and 1 adds the 民國
        // prefix. Month and day are not zero-padded. Any other outputprn leaves only the weekday
        // text.
        if (outputprn == 2) {
            rocDatePrn = Integer.toString(y) + "/" + Integer.toString(d.getMonth() + 1) + "/" + Integer.toString(d.getDate());
        } else if (outputprn == 0 || outputprn == 1) {
            rocDatePrn += "年" + Integer.toString(d.getMonth() + 1) + "月" + Integer.toString(d.getDate()) + "日";
        } else {
            rocDatePrn = "";
        }

        return whichStringDate + rocDatePrn + rocWeekDay;
    }

    /**
     * 將 yyyyMMdd 格式的日期字串，透過 outputFormat 設定的格式並附上星期，來回傳字串
     */
    public static String formatDateWithWeekday(Context context, String strDate, String outputFormat, int weekdayType) {

        String[] wks = context.getResources().getStringArray(R.array.weekday_type1);
        String strFormat = strDate;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date d = new Date();

        try {
            d = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        // Only types 1 to 3 switch arrays; any other value keeps weekday_type1.
        switch (weekdayType) {
            case 1:
                wks = context.getResources().getStringArray(R.array.weekday_type1);
                break;
            case 2:
                wks = context.getResources().getStringArray(R.array.weekday_type2);
                break;
            case 3:
                wks = context.getResources().getStringArray(R.array.weekday_type3);
                break;
        }
        sdf = new SimpleDateFormat(outputFormat);
        String day = wks[d.getDay()];

        // The weekday is always appended in parentheses followed by a trailing space. For example,
        // "yyyy/MM/dd" and "20240315" give "2024/03/15 (X) ", where X comes from the chosen array.
        strFormat = sdf.format(d) + " (" + day + ") ";

        return strFormat;
    }

    /**
     * 將 inputFormat 所傳進來型態的日期格式，透過 outputFormat 設定的格式，來回傳字串
     */
    public static String formatDateWithPattern(Context context, final String strDate, String inputFormat, String outputFormat, int weekdayType) {

        String[] wks = context.getResources().getStringArray(R.array.weekday_type1);
        String strFormat = strDate;
        SimpleDateFormat sdf = new SimpleDateFormat(inputFormat);
        Date d = new Date();

        try {
            d = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        String day;

        // Types 1 to 5 pick a weekday array. Any other value, including 0, keeps weekday_type1 and
        // still appends its name; only 99 suppresses the name below.
        switch (weekdayType) {
            case 1:
                wks = context.getResources().getStringArray(R.array.weekday_type1);
                break;
            case 2:
                wks = context.getResources().getStringArray(R.array.weekday_type2);
                break;
            case 3:
                wks = context.getResources().getStringArray(R.array.weekday_type3);
                break;
            case 4:
                wks = context.getResources().getStringArray(R.array.weekday_type4);
                break;
            case 5:
                wks = context.getResources().getStringArray(R.array.weekday_type5);
                break;
            default:
                break;
        }
        sdf = new SimpleDateFormat(outputFormat);
        day = wks[d.getDay()];

        if (weekdayType == 99) {
            strFormat = sdf.format(d);
        } else {
            strFormat = sdf.format(d) + " " + day;
        }
        return strFormat;
    }

    /**
     * 將 inputFormat 所傳進來型態的日期格式，透過 outputFormat 設定的格式，來回傳字串
     *
     * @param isRoc        輸入字串為民國年時為 true
     */
    public static String convertDateFormat(String strDate, String inputFormat, String outputFormat, boolean isRoc) {

        SimpleDateFormat sdf = new SimpleDateFormat(inputFormat);
        String strFormat = "";
        SimpleDateFormat sdf2 = new SimpleDateFormat(outputFormat);

        // ROC input must start with a three-digit year, which is converted to Gregorian before
        // parsing, so inputFormat has to describe the Gregorian form. For example, "1130315"
        // becomes "20240315". A non-numeric prefix throws NumberFormatException, which is not
        // caught here.
        if (isRoc) {
            String rocY = strDate.substring(0, 3);
            int y = Integer.valueOf(rocY) + 1911;
            strDate = String.valueOf(y) + strDate.substring(3);
        }

        try {
            Date d = sdf.parse(strDate);
            strFormat = sdf2.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strFormat;
    }

    public static String formatNow(String outputfromat) {
        DateFormat dateFormat = new SimpleDateFormat(outputfromat);
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getErrorMessage(Context context, String errCode, String errMs) {

        String[] errCodes = context.getResources().getStringArray(R.array.errCodes);
        String[] errMsg = context.getResources().getStringArray(R.array.errMsg);
        String msg = "";
        int errNo = 0;

        // "ErrUser" returns the caller's text unchanged. Any other code is searched in errCodes,
        // where the last matching index wins, and an unknown code falls back to errMsg index 0.
        if ("ErrUser".equals(errCode)) {
            errNo = 1;
            msg = errMs;
        } else {
            for (int i = 0; i < errCodes.length; i++) {
                if (errCode.equals(errCodes[i])) {
                    errNo = i;
                }
            }
            msg = errMsg[errNo];
        }
        return msg;
    }

    /**
     * 記錄自 start 起經過的秒數
     */

    public static void logElapsed(String TAG, long start) {
        long end = System.currentTimeMillis();
        // Yields seconds with a fraction; a start taken from now() 1500 ms earlier logs "1.5" at
        // verbose level.
        double elapsed = (end - start)/1000.0 ;
        String message = "" + elapsed ;
        Log.v(TAG, message);
    }
    /**
     * Fills the spinner from idTypes using the app's row layout and preselects index 1, the same
     * default resolveIdType falls back to.
     */
    public static void setupIdTypeSpinner(Spinner spinner, Context context) {
        String[] types = context.getResources().getStringArray(R.array.idTypes);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.spinner_style, types);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setPrompt(context.getString(R.string.id_type));
        spinner.setAdapter(aa);
        spinner.setSelection(1);
    }
    /**
     * 取得今日的年月日
     * @return 回傳值字串yyyyMMDD (ex:19720505)
     */
    public static String getTodayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date d = new Date();

        return sdf.format(d);
    }
    /**
     * 判斷網路是否有連線，無法判斷實體網路是否能對外(網域名稱需能解析)
     *
     * @return 回傳值為true 網路可用，false: 網路無法用
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        return netInfo != null  && netInfo.isConnected() && netInfo.isAvailable();

    }

    /**
     * Accepts anything Double.parseDouble accepts, such as "12.5" or "1e3", and returns false for
     * null. showDateTimePicker relies on it for 12-digit strings that are too large for an int.
     */
    public static boolean isDecimal(String stringToBeConverted) {
        try {
            Double.parseDouble(stringToBeConverted);
            return true;
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException npe) {
            return false;
        }
    }

    /**
     * Accepts only values within int range, so "20240315" passes but a 12-digit date-time such as
     * "202403151030" fails.
     */
    public static boolean isInteger(String stringToBeConverted) {
        try {
            Integer.parseInt(stringToBeConverted);
            return true;
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException npe) {
            return false;
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static AlertDialog.Builder buildAlertDialog(Context context, String msg, String title, String leftBtnText,
                                                       DialogInterface.OnClickListener leftBtnClickListener, String rightBtnText,
                                                       DialogInterface.OnClickListener rightBtnClickListener) {
        AlertDialog.Builder builder= new AlertDialog.Builder(context);
        // The left text becomes the positive button and the right text the negative one. With
        // cancelling off, back and outside taps do not dismiss the dialog. The caller must show
        // the returned builder.
        builder.setTitle(title).setMessage(msg).setPositiveButton(leftBtnText, leftBtnClickListener)
                .setNegativeButton(rightBtnText, rightBtnClickListener).setCancelable(false);

        return builder;
    }


    public static void showErrorDialog(Context context, String errCode, String errMs, AlertDialog.Builder builder) {

        String[] errCodes = context.getResources().getStringArray(R.array.errCodes);
        String[] errTitle = context.getResources().getStringArray(R.array.errTitle);
        String[] errMsg = context.getResources().getStringArray(R.array.errMsg);

        int errNo = 0;
        // Uses the same code lookup as getErrorMessage, and also takes the title from errTitle at
        // that same index; "ErrUser" pairs title index 1 with the caller's message.
        if ("ErrUser".equals(errCode)) {
            errNo = 1;
            builder.setTitle(errTitle[errNo]);
            builder.setMessage(errMs);
        } else {
            for (int i = 0; i < errCodes.length; i++) {
                if (errCode.equals(errCodes[i])) {
                    errNo = i;
                }
            }
            builder.setTitle(errTitle[errNo]);
            builder.setMessage(errMsg[errNo]);
        }
        // With no listener, OK only dismisses the dialog.
        builder.setNegativeButton(android.R.string.ok, null);
        builder.create();
        builder.show();
    }

    public static void showErrorDialogWithAction(Context context, String errCode, String errMs, AlertDialog.Builder builder,
                                                 DialogInterface.OnClickListener listener) {

        String[] errCodes = context.getResources().getStringArray(R.array.errCodes);
        String[] errTitle = context.getResources().getStringArray(R.array.errTitle);
        String[] errMsg = context.getResources().getStringArray(R.array.errMsg);

        int errNo = 0;
        if ("ErrUser".equals(errCode)) {
            errNo = 1;
            builder.setTitle(errTitle[errNo]);
            builder.setMessage(errMs);
        } else {
            for (int i = 0; i < errCodes.length; i++) {
                if (errCode.equals(errCodes[i])) {
                    errNo = i;
                }
            }
            builder.setTitle(errTitle[errNo]);
            builder.setMessage(errMsg[errNo]);
        }
        // Because cancelling is turned off below, pressing OK is the only way to close this
        // dialog, and doing so runs the listener.
        builder.setNegativeButton(android.R.string.ok, listener);
        builder.create();
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Opens the picker fragments on the activity's fragment manager, prefilled from compact
     * numeric date strings.
     */
    public abstract static class DialogHelper {

        /**
         * 執行可指定初始日期的 datePicker 的 dialog
         * @param activity fragmentManager 需要
         * @param initDate 初始日期
         * @param callback 日期選定後的 callback
         */
        public static void showDatePicker(Activity activity, String initDate, DatePickCallback callback) {
            //依輸入日期顯示 dateTimePicker
            int year = Calendar.getInstance().get(Calendar.YEAR) - 40;
            // With no usable initDate, the picker opens on day 15 of month 6, counted from zero,
            // 40 years before the current year. Months are passed zero-based, as the minus one
            // below shows.
            int month = 6;
            int day = 15;

            // Only an eight-digit numeric string is used; "19800105" opens at year 1980, month 0,
            // day 5, and anything else keeps the defaults.
            if (initDate == null || initDate.equals("") || initDate.length() != 8 || !DateUtils.isInteger(initDate)) {
            } else {
                year = Integer.valueOf(initDate.substring(0, 4));
                month = Integer.valueOf(initDate.substring(4, 6)) - 1;
                day = Integer.valueOf(initDate.substring(6, 8));
            }

            DateTimePickerFragment datePickerFragment = DateTimePickerFragment.newDatePicker(year, month, day);
            datePickerFragment.show(activity.getFragmentManager(), "dialog");
            datePickerFragment.setCallback(callback);
        }

        /**
         * @param activity fragmentManager 需要
         * @param initDate 初始化時間
         * @param callback 時間選定後的 callback
         */
        public static void showDateTimePicker(Activity activity, String initDate, DatePickCallback callback) {
            //依輸入日期顯示 dateTimePicker
            int year = Calendar.getInstance().get(Calendar.YEAR) - 40;
            int month = 6;
            int day = 15;
            int hour = 0;
            int min = 0;

            // The input must be twelve digits in yyyyMMddHHmm order. isDecimal is used because
            // such numbers exceed int range; "198001051430" opens at 14:30 on 5 January 1980.
            if (initDate == null || initDate.equals("") || initDate.length() != 12 || !DateUtils.isDecimal(initDate)) {
            } else {
                year = Integer.valueOf(initDate.substring(0, 4));
                month = Integer.valueOf(initDate.substring(4, 6)) - 1;
                day = Integer.valueOf(initDate.substring(6, 8));
                hour = Integer.valueOf(initDate.substring(8, 10));
                min = Integer.valueOf(initDate.substring(10, 12));
            }

            // The confirm and cancel button labels come from the sure and cancel string resources.
            DateTimePickerFragment datePickerFragment = DateTimePickerFragment.newDateTimePicker(activity.getString(R.string.sure), activity.getString(R.string.cancel), year, month, day, hour, min);
            datePickerFragment.show(activity.getFragmentManager(), "dialog");
            datePickerFragment.setCallback(callback);
        }
    }

    public static String convertDateString(String strDate, int inputStyle, int outputStyle) {

        SimpleDateFormat sdf;
        String inputTemplate="" , outputTemplate = "";

        // Style 1 reads timestamps such as "2017-07-26T10:15:30" and style 2 reads "20170726".
        // Output style 1 then gives "2017/07/26" and style 2 gives "20170726".
        switch (inputStyle) {
            case 1: //strDate : 2017-07-26T10:15:30
                inputTemplate = "yyyy-MM-dd'T'HH:mm:ss";
                break;
            case 2: //strDate : 20170726
                inputTemplate = "yyyyMMdd";
                break;
        }
        sdf = new SimpleDateFormat(inputTemplate);

        switch (outputStyle) {
            case 1:
                outputTemplate = "yyyy/MM/dd";
                break;
            case 2:
                outputTemplate = "yyyyMMdd";
                break;
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat(outputTemplate);
        Date d = null;

        try {
            d = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A failed parse leaves d null, so the result is an empty string.
        return d!=null ? sdf2.format(d) : "";
    }

    /**
     * 分析身分證或居留證號碼
     * @param TheSpinnerIdType IdType 欄位
     * @param TheEdtIdNo       身分證或居留證號碼的字串值
     */
    public static String resolveIdType(Context context, Spinner TheSpinnerIdType, String idType, String TheEdtIdNo) {
        int theLoc = 0;
        String[] idTypeValue = context.getResources().getStringArray(R.array.idTypes_id);

        // A throwaway spinner stands in when none is given, so the selection calls below need no
        // null checks and only the returned value matters.
        if (TheSpinnerIdType == null) {
            TheSpinnerIdType = new Spinner(context);
        }

        // With no preset type and no ID number, the default is index 1. With an ID number,
        // ValidIDorRCNumber.check results 1 to 4 map to indexes 0 to 3, and any other result falls
        // back to index 1.
        if (idType == null || idType.equals("")) { //未預設 IdType
            if (TheEdtIdNo == null || TheEdtIdNo.equals("")) { //未預設證號
                idType = idTypeValue[1];
                TheSpinnerIdType.setSelection(1);
            } else { //有輸入證號
                int value = ValidIDorRCNumber.check(TheEdtIdNo);

                switch (value) {
                    case 1:
                        idType = idTypeValue[0];
                        TheSpinnerIdType.setSelection(0);
                        break;
                    case 2:
                        idType = idTypeValue[1];
                        TheSpinnerIdType.setSelection(1);
                        break;
                    case 3:
                        idType = idTypeValue[2];
                        TheSpinnerIdType.setSelection(2);
                        break;
                    case 4:
                        idType = idTypeValue[3];
                        TheSpinnerIdType.setSelection(3);
                        break;
                    default:

                        idType = idTypeValue[1];
                        TheSpinnerIdType.setSelection(1);
                        break;
                }

            }

        } else { //有預設 IdType
            // A preset type is matched exactly against idTypes_id; if nothing matches, the spinner
            // is left alone and idType is returned unchanged.
            for (int i = 0; i < idTypeValue.length; i++) {
                if (idTypeValue[i].equals(idType)) {
                    theLoc = i;
                    TheSpinnerIdType.setSelection(theLoc);
                    break;
                }
            }
        }
        return idType;
    }
 }
