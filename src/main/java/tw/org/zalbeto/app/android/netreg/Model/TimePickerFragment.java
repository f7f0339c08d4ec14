/*
 * Time picker dialog that reports the chosen time, prefixed by any text given through setTime, to
 * a host activity that implements DataCallBack.
 */
package tw.org.zalbeto.app.android.netreg.Model;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener{
    private String time = "";

    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog opens at the current hour and minute in 24-hour mode.
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,

                true);
    }

    public void setTime(String t) {
        // Appends rather than replaces, so repeated calls accumulate.
        time = time + t;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (getActivity() instanceof DataCallBack) {
            // Numbers are not zero-padded, so 9 and 5 give 9:5 after the prefix. A host without
            // DataCallBack receives nothing.
            String selected = time + hourOfDay + ":" + minute;
            ((DataCallBack) getActivity()).getData(selected);
        }
    }
}
