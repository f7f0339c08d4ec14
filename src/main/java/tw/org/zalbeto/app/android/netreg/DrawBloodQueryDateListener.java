/*
 * Receives the date chosen in DrawBloodQueryActivity's picker and stores the year, zero-based
 * month and day in that activity's calendar. It then shows the date in its birthday field with the
 * activity's slash format, so the next picker opens at this date.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class DrawBloodQueryDateListener implements DatePickerDialog.OnDateSetListener {
    final DrawBloodQueryActivity owner;
    DrawBloodQueryDateListener(DrawBloodQueryActivity owner){
        this.owner = owner;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        owner.calendar.set(Calendar.YEAR, year);
        owner.calendar.set(Calendar.MONTH, month);
        owner.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        owner.birthdayEditText.setText(owner.dateFormat.format(owner.calendar.getTime()));
    }
}
