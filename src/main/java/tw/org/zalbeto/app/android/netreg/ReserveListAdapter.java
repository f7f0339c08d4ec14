/*
 * Binds reservation rows, held as seven parallel lists indexed by position, to a list view, and
 * lets the user change or delete a row when editable is true. Editing opens a date picker and then
 * a time picker, writes the chosen alert time and isNotify "1" into ToothRsvStore, and reschedules
 * the tooth alarms through ToothAlarmHelper. Deleting asks for confirmation, removes the stored
 * entry, cancels its alarm, refreshes the count text and drops the same position from every list.
 * The lists must stay the same length, because getCount reads only idNos while getView indexes all
 * of them.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ReserveListAdapter extends BaseAdapter {
    /**
     * These are the caller's own list objects, not copies, so removals made here are seen by the
     * caller.
     */
    private final ArrayList idNos;
    private final ArrayList names;
    private final ArrayList schedulingDates;
    private final ArrayList hospitalNames;
    private final ArrayList classifies;
    private final ArrayList descriptions;
    private final ArrayList alertTimes;
    private final Context context;
    /**
     * Shows the stored record count and is rewritten after each delete.
     */
    private final TextView countText;
    private final boolean editable;

    /**
     * Holds a row's views in the row's tag, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        Button deleteButton;
        Button editButton;
        TextView hospitalNameText;
        TextView classifyText;
        TextView dateText;
        TextView descText;
        TextView notifyTimeText;
    }

    /**
     * Only the positive button deletes. setCancelable(false) stops back presses and outside taps
     * from closing the dialog.
     */
    private void showDeleteConfirm(int position, String idNo, String name, String schedulingDate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("紀錄刪除")
                .setMessage("刪除本機掛號紀錄，並不會取消預約，是否刪除?")
                .setPositiveButton("是", (dialog, which) -> deleteRecord(idNo, name, schedulingDate, position, dialog, which)).setNegativeButton("否", ReserveListAdapter::doNothing)
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts the edit at the row's current alert time; an unparsable value leaves alertCal at now.
     */
    private void showDatePicker(int position, String idNo, String name, String schedulingDate, String alertTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        Calendar alertCal = Calendar.getInstance();
        try {
            Date date = sdf.parse(alertTime);
            Objects.requireNonNull(date);
            alertCal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // One store and one alertCal are captured by the date and time callbacks and shared
        // between them, so the date chosen first is kept when the time is applied.
        ToothRsvStore store = new ToothRsvStore(context);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                context,
                (view, year, month, dayOfMonth) -> onDateSet(alertCal, sdf, store, idNo, name, schedulingDate, position, view, year, month, dayOfMonth),
                alertCal.get(Calendar.YEAR),
                alertCal.get(Calendar.MONTH),
                alertCal.get(Calendar.DAY_OF_MONTH)
        );

        // The one-second margin keeps today selectable while earlier days are disabled.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        datePickerDialog.show();
    }

    /**
     * With Locale.TAIWAN, full weekday names begin with 星期, so after the replace a Monday appears
     * as yyyy/MM/dd(一) HH:mm.
     */
    private String formatAlertTime(Date time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd(EEEE) HH:mm", Locale.TAIWAN);
        return sdf.format(time).replace("星期", "");
    }

    /**
     * The stored entry is removed before cancelAlarm runs, so cancelAlarm's updateField finds no
     * entry and writes nothing back.
     */
    private void deleteRecord(String idNo, String name, String schedulingDate, int position, DialogInterface dialog, int which) {
        ToothRsvStore deleteStore = new ToothRsvStore(context);
        deleteStore.getPrefs().edit().remove(idNo + name + schedulingDate).apply();
        ToothAlarmHelper.cancelAlarm(context, idNo + name + schedulingDate);

        // The count is taken from the store after the removal, not from the lists.
        List data = deleteStore.getRecords();
        countText.setText(" 您共有" + data.size() + "筆牙科約診 : ");

        // All seven lists drop the same position so they stay aligned, and notifyDataSetChanged
        // then rebinds the rows.
        idNos.remove(position);
        names.remove(position);
        alertTimes.remove(position);
        descriptions.remove(position);
        hospitalNames.remove(position);
        schedulingDates.remove(position);
        classifies.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Listener for the negative button; closing is left to the dialog.
     */
    private static void doNothing(DialogInterface dialog, int which) {
    }

    /**
     * Seconds are zeroed so the stored time falls on the minute. It is written in the yyyy-MM-dd
     * HH:mm:ss pattern that ToothAlarmHelper parses.
     */
    private void onTimeSet(Calendar alertCal, SimpleDateFormat sdf, ToothRsvStore store, String idNo, String name, String schedulingDate, int position, TimePicker view, int hourOfDay, int minute) {
        alertCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alertCal.set(Calendar.MINUTE, minute);
        alertCal.set(Calendar.SECOND, 0);

        // format time
        String alertTime = sdf.format(alertCal.getTime());

        // update alertTime
        store.updateField(idNo + name + schedulingDate, "alertTime", alertTime);
        store.updateField(idNo + name + schedulingDate, "isNotify", "1");
        // Runs after both fields are written, so it reads the new time from the store; setting the
        // alarm replaces any earlier alarm for the record.
        ToothAlarmHelper.scheduleAlarms(context);

        // update adapter
        alertTimes.set(position, alertTime);
        // Of the lists, only alertTimes changes, and the row is redrawn from it.
        notifyDataSetChanged();

        // Loads and logs every stored entry; this reuses store and overwrites its record fields
        // each time.
        SharedPreferences prefs = store.getPrefs();
        Map<String, ?> data = prefs.getAll();
        for (Map.Entry<String, ?> stringEntry : data.entrySet()) {
            store.load(stringEntry.getKey());
            Log.d("demo", stringEntry.getValue().toString());
        }
    }

    private void onDateSet(Calendar alertCal, SimpleDateFormat sdf, ToothRsvStore store, String idNo, String name, String schedulingDate, int position, DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker gives a zero-based month, the same as Calendar.MONTH, so it is passed
        // straight through.
        alertCal.set(year, month, dayOfMonth);
        // The time picker opens on the hour and minute already in alertCal, in 24-hour mode.
        new TimePickerDialog(
                context,
                (timePicker, hourOfDay, minute) -> {
                    onTimeSet(alertCal, sdf, store, idNo, name, schedulingDate, position, timePicker, hourOfDay, minute);
                },
                alertCal.get(Calendar.HOUR_OF_DAY),
                alertCal.get(Calendar.MINUTE),
                true
        ).show();
    }

    /**
     * Reads the row's values from the lists by position at click time.
     */
    private void onEditClick(int position, View v) {
        showDatePicker(position, (String) idNos.get(position), (String) names.get(position), (String) schedulingDates.get(position), (String) alertTimes.get(position));
    }

    private void onDeleteClick(int position, View v) {
        showDeleteConfirm(position, (String) idNos.get(position), (String) names.get(position), (String) schedulingDates.get(position));
    }

    /**
     * Keeps references to the caller's lists, which must all have equal length.
     */
    public ReserveListAdapter(Context context, boolean editable, TextView countText, ArrayList idNos, ArrayList names, ArrayList schedulingDates, ArrayList hospitalNames, ArrayList classifies, ArrayList descriptions, ArrayList alertTimes) {
        this.context = context;
        this.editable = editable;
        this.countText = countText;
        this.idNos = idNos;
        this.names = names;
        this.schedulingDates = schedulingDates;
        this.hospitalNames = hospitalNames;
        this.classifies = classifies;
        this.descriptions = descriptions;
        this.alertTimes = alertTimes;
    }

    @Override
    public int getCount() {
        // The row count comes from idNos alone.
        return this.idNos.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // Views are inflated and cached only for a new row; a recycled row reuses its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_list_view_row_items_reserve_edit, parent, false);
            viewHolder.hospitalNameText = convertView.findViewById(R.id.txvHosName);
            viewHolder.classifyText = convertView.findViewById(R.id.txvClassify);
            viewHolder.dateText = convertView.findViewById(R.id.txvDate);
            viewHolder.descText = convertView.findViewById(R.id.txvDesc);
            viewHolder.deleteButton = convertView.findViewById(R.id.btnDelete);
            viewHolder.editButton = convertView.findViewById(R.id.btnEdit);
            viewHolder.notifyTimeText = convertView.findViewById(R.id.txvNotifyTime);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.hospitalNameText.setText((CharSequence) hospitalNames.get(position));
        viewHolder.classifyText.setText((CharSequence) classifies.get(position));
        viewHolder.dateText.setText((CharSequence) schedulingDates.get(position));
        viewHolder.descText.setText((CharSequence) descriptions.get(position));

        // An unparsable alert time leaves alertCal at now, so the row shows the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

        Calendar alertCal = Calendar.getInstance();
        try {
            Date date = sdf.parse((String) alertTimes.get(position));
            Objects.requireNonNull(date);
            alertCal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        viewHolder.notifyTimeText.setText("提醒時間 : " + formatAlertTime(alertCal.getTime()));

        // Listeners are set again on each bind, so a recycled row always captures its current
        // position.
        if (editable) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.editButton.setVisibility(View.VISIBLE);

            viewHolder.editButton.setOnClickListener(v -> onEditClick(position, v));

            viewHolder.deleteButton.setOnClickListener(v -> onDeleteClick(position, v));
        } else {
            // GONE removes the buttons from the layout as well as hiding them.
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.editButton.setVisibility(View.GONE);
        }

        return convertView;
    }
}
