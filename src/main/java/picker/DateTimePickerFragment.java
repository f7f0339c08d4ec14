/*
 * Shows a date picker, or a combined date and time picker, and reports the pick to a
 * DatePickCallback as text. The factory methods store the start values in the fragment's
 * arguments, and onCreateDialog reads them back to build the dialog. The withTime flag picks the
 * dialog type. Every path, whether a pick, the negative button or a cancel, ends in sendResult
 * with an OK or CANCELED result code.
 */
package picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Date picker, or date and time picker, shown as a dialog. The pick is handed to the callback as
 * "yyyy/MM/dd" or "yyyy/MM/dd/HH/mm".
 */
public class DateTimePickerFragment extends DialogFragment {

    /**
     * The fragment keeps no other reference to the callback, so results are dropped while it is
     * unset.
     */
    private DatePickCallback callback;

    /**
     * @param month 0-based
     */
    public static DateTimePickerFragment newDatePicker(int year, int month, int day) {
        // The month is stored 0-based, the form both DatePicker and DatePickerDialog take.
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        DateTimePickerFragment fragment = new DateTimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static DateTimePickerFragment newDateTimePicker(String okText, String cancelText, int year, int month, int day, int hour, int min) {
        // Reuses the date arguments and adds the time ones; the plain picker never sets withTime,
        // so getBoolean returns false for it.
        DateTimePickerFragment fragment = newDatePicker(year, month, day);
        Bundle args = fragment.getArguments();
        args.putBoolean("withTime", true);
        args.putString("okText", okText);
        args.putString("cancelText", cancelText);
        args.putInt("hour", hour);
        args.putInt("min", min);
        return fragment;
    }

    public void setCallback(DatePickCallback callback) {
        this.callback = callback;
    }

    /**
     * The request code is fixed at 0, so callers tell pickers apart only by the callback instance.
     */
    private void sendResult(int resultCode, String date) {
        if (callback != null) {
            callback.onDatePicked(0, resultCode, date);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or a touch outside the dialog reports CANCELED with an empty date.
        sendResult(Activity.RESULT_CANCELED, "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");

        if (!args.getBoolean("withTime")) {
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int y, int m, int d) {
                    // The listener gets a 0-based month, so 1 is added; a month index of 2 and a
                    // day of 5 become "03" and "05".
                    sendResult(Activity.RESULT_OK, String.format(Locale.US, "%04d/%02d/%02d", y, m + 1, d));
                }
            }, year, month, day);
            return dialog;
        }

        // The date and time pickers are stacked vertically inside a ScrollView so the dialog can
        // scroll when both do not fit.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(getActivity());
        datePicker.updateDate(year, month, day);
        final TimePicker timePicker = new TimePicker(getActivity());
        // The 24-hour view keeps the hour in the 0 to 23 range that the "%02d" hour field expects.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(args.getInt("hour"));
        timePicker.setCurrentMinute(args.getInt("min"));
        layout.addView(datePicker);
        layout.addView(timePicker);
        android.widget.ScrollView scrollView = new android.widget.ScrollView(getActivity());
        scrollView.addView(layout);

        // The button labels come from the arguments that only newDateTimePicker sets.
        return new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setPositiveButton(args.getString("okText"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Values are read from the pickers at click time, so the user's edits
                        // count; an hour of 7 and a minute of 5 end as "07/05".
                        sendResult(Activity.RESULT_OK, String.format(Locale.US, "%04d/%02d/%02d/%02d/%02d",
                                datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
                    }
                })
                .setNegativeButton(args.getString("cancelText"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button click dismisses the dialog instead of cancelling it, so
                        // onCancel does not also report on this path.
                        sendResult(Activity.RESULT_CANCELED, "");
                    }
                })
                .create();
    }
}
