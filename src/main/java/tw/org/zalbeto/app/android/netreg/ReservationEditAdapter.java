package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * 依據 layout_list_view_row_items_reserve_edit.xml 產生清單 <br>
 * 已預約訂單管理
 *
 */
public class ReservationEditAdapter extends BaseAdapter {
	private final Context context; // 內容
	private final boolean canEdit; // 功能權限
	private final TextView countView;
	/**
	 * These seven lists are parallel; every index is read by getView and removed together in
	 * deleteRecord.
	 */
	private final ArrayList chartNos; // 病歷號
	private final ArrayList deptCodes; // 門診代號
	private final ArrayList dates; // 搜尋日期
	private final ArrayList hosNames; // 院區
	private final ArrayList classifyNames; // 門診別
	private final ArrayList descs; // 說明
	private final ArrayList alertTimes; // 鬧鐘時間

	/**
	 * 建構子-已預約訂單管理<br>
	 * 
	 * @param context 內容
	 * @param canEdit 功能權限
	 * @param countView 項目數量
	 * @param chartNos 病歷號
	 * @param dates 掛號日期
	 * @param hosNames 院區
	 * @param classifyNames 門診別
	 * @param descs 說明
	 */
	public ReservationEditAdapter(Context context, boolean canEdit, TextView countView, ArrayList chartNos,
								  ArrayList deptCodes, ArrayList dates, ArrayList hosNames, ArrayList classifyNames,
								  ArrayList descs, ArrayList alertTimes) {
		super();
		this.context = context; // 內容
		this.canEdit = canEdit; // 功能權限
		this.countView = countView; // 項目數量

		this.chartNos = chartNos; // 病歷號
		this.deptCodes = deptCodes; // 門診代號
		this.dates = dates; // 搜尋日期
		this.hosNames = hosNames; // 院區
		this.classifyNames = classifyNames; // 門診別
		this.descs = descs; // 說明
		this.alertTimes = alertTimes; // 鬧鐘時間
	}

	public int getCount() {
		// The count comes from chartNos, so the other lists need at least as many entries.
		return this.chartNos.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	static class ReservationEditRowHolder {   // 內部類別宣告
		TextView hosNameView; // 院區
		TextView classifyView; // 門診別
		TextView dateView; // 掛號日期
		TextView descView; // 說明
		TextView notifyTimeView; // 提醒時間

		Button deleteButton; // 刪除按鈕
		Button editButton; // 修改按鈕
	}

	/**
	 * 刪除點選項目時，跳出 AlertDialog<br>
	 * 
	 * @param position 項目位置
	 * @param chartNo 病歷號
	 * @param dateText 搜尋日期
	 */
	private void confirmDelete(int position, String chartNo, String deptCode, String dateText) {
		// Only the local record and its alarm are removed; the booking itself is not cancelled, as
		// the message says.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("紀錄刪除")
				.setMessage("刪除本機掛號紀錄，並不會取消預約，是否刪除?")
				.setPositiveButton("是", (dialog, which) -> deleteRecord(chartNo, deptCode, dateText, position, dialog, which))
				.setNegativeButton("否", (dialog, which) -> onCancelClick(dialog, which))
                .setCancelable(false);
		android.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * 更改提醒事件<br>
	 *
	 * @param position 項目位置
	 * @param chartNo 病歷號
	 * @param dateText 搜尋日期
	 */
	private void showDateTimePicker(final int position, final String chartNo, final String deptCode, final String dateText, String selectedDateTime) {
		// Same pattern that saveAlarmTime writes and getView parses; all three must stay in step.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
		final Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails, the calendar keeps the current time, so both pickers open at now.
			calendar.setTime(Objects.requireNonNull(sdf.parse(selectedDateTime)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// This store is passed through the date and time pickers into saveAlarmTime.
		CancerRsvStore cancerRsvStore = new CancerRsvStore(context);
		DatePickerDialog datePickerDialog = new DatePickerDialog(context,
				(view, year, month, dayOfMonth) -> showTimePicker(calendar, sdf, cancerRsvStore, chartNo, deptCode, dateText, position, view, year, month, dayOfMonth),
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		// Days before today cannot be picked. This limits the date only; the time picker has no
		// lower bound.
		datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
		datePickerDialog.show();
	}

	/**
	 * 格式化提醒時間<br>
	 *
	 * @param dateTime 日期
	 */
	private String formatDisplayTime(Date dateTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd(EEEE) HH:mm", Locale.TAIWAN);
		// With Locale.TAIWAN, "EEEE" yields a full weekday name. Removing "星期" leaves only the day
		// character inside the parentheses.
		return sdf.format(dateTime).replace("星期","");
	}

	/**
	 * 刪除預約紀錄<br>
	 *
	 * @param chartNo 病歷號
	 * @param dateText 搜尋日期
	 * @param dialog 對話框
	 * @param which 點選的按鈕
	 */

	private void deleteRecord(String chartNo, String deptCode, String dateText, int position, DialogInterface dialog, int which) {
		CancerRsvStore cancerRsvStore = new CancerRsvStore(context);
		// Key is chartNo + deptCode + dateText, the same string used as the alarm id below.
		cancerRsvStore.getPrefs().edit().remove(new StringBuilder().append(chartNo).append(deptCode).append(dateText).toString()).apply();
		CancerAlarmHelper.cancelAlarm(context, (chartNo+deptCode+dateText));
		List cancerRsvList = cancerRsvStore.getRecords();
		// The total is read back from the store, not from the list size.
		countView.setText(" 您共有" + cancerRsvList.size() + "筆癌症約床 : ");

		// All seven lists drop the same index at once; a partial removal would misalign every
		// later row.
		chartNos.remove(position); // 病歷號
		deptCodes.remove(position); // 門診代號
		alertTimes.remove(position); // 鬧鐘時間
		descs.remove(position); // 說明
		hosNames.remove(position); // 院區
		dates.remove(position); // 搜尋日期
		classifyNames.remove(position); // 門診別

		notifyDataSetChanged(); // 更新清單
	}


	/**
	 * 取消選項-編輯預約訂單<br>
	 *
	 * @param dialog 對話框
	 * @param which 點選的按鈕
	 */
	private static void onCancelClick(DialogInterface dialog, int which) {
	}

	/**
	 * 儲存提醒時間到SharedPreferences<br>
	 *
	 * @param calendar 日曆
	 * @param sdf SimpleDateFormat
	 * @param cancerRsvStore 癌症約床儲存
	 * @param chartNo 病歷號
	 * @param dateText 搜尋日期
	 * @param position 項目位置
	 * @param timePicker 時間選擇器
	 * @param hourOfDay 時數
	 * @param minute 分鐘
	 */
	private void saveAlarmTime(Calendar calendar, SimpleDateFormat sdf, CancerRsvStore cancerRsvStore, String chartNo, String deptCode, String dateText, int position, TimePicker timePicker, int hourOfDay, int minute) {
		// The date was set in showTimePicker. Seconds are zeroed, so stored times are whole
		// minutes.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);

		// Written in the same "yyyy-MM-dd HH:mm:ss" form that getView and showDateTimePicker
		// parse.
		String alertDateTime = sdf.format(calendar.getTime());

		cancerRsvStore.updateField(chartNo+deptCode+dateText, "alertTime", alertDateTime);
		// "1" is the value ReservationAdapter checks before showing the clock icon.
		cancerRsvStore.updateField(chartNo+deptCode+dateText, "isNotify", "1");
		// Rescheduling comes after both fields are written.
		CancerAlarmHelper.scheduleAlarms(context);
		// Updating the list in place lets the row show the new time without reloading.
		alertTimes.set(position, alertDateTime);
		notifyDataSetChanged();

		// This loop only loads and logs each stored entry; it changes nothing.
		Map<String, ?> keys = cancerRsvStore.getPrefs().getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			cancerRsvStore.load(entry.getKey());
			Log.d("demo", entry.getValue().toString());
		}
	}

	/**
	 * 顯示時間選擇器<br>
	 *
	 * @param calendar 日曆
	 * @param sdf SimpleDateFormat
	 * @param cancerRsvStore 癌症約床儲存
	 * @param chartNo 病歷號
	 * @param dateText 搜尋日期
	 * @param position 項目位置
	 * @param datePicker 日期選擇器
	 * @param year 年
	 * @param month 月
	 * @param dayOfMonth 日
	 */
	private void showTimePicker(Calendar calendar, SimpleDateFormat sdf, CancerRsvStore cancerRsvStore, String chartNo, String deptCode, String dateText, int position, DatePicker datePicker, int year, int month, int dayOfMonth) {
		// Hour and minute still hold the old alert time, so they become the time picker's
		// defaults.
		calendar.set(year, month, dayOfMonth);

		TimePickerDialog timePickerDialog = new TimePickerDialog(context,
				(timePicker, hourOfDay, minute) -> saveAlarmTime(calendar, sdf, cancerRsvStore, chartNo, deptCode, dateText, position, timePicker, hourOfDay, minute),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				true);
		timePickerDialog.show();
	}

    /**
     * 點選編輯按鈕<br>
     *
     * @param position 項目位置
     * @param v 觸發函數的視圖
     */
    private void onEditClick(int position, View v) {
        // The position is the one bound in getView.
        showDateTimePicker(position, (String) chartNos.get(position), (String) deptCodes.get(position), (String) dates.get(position), (String) alertTimes.get(position));
    }

    /**
     * 點選刪除按鈕<br>
     *
     * @param position 項目位置
     * @param v 觸發函數的視圖
     */
    private void onDeleteClick(int position, View v) {
        confirmDelete(position, (String) chartNos.get(position), (String) deptCodes.get(position), (String) dates.get(position));
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ReservationEditRowHolder holder;

		if (convertView == null) {
			holder = new ReservationEditRowHolder();

			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.layout_list_view_row_items_reserve_edit, parent, false);

			holder.hosNameView = row.findViewById(R.id.txvHosName); // 院區
			holder.classifyView = row.findViewById(R.id.txvClassify); // 門診別
			holder.dateView = row.findViewById(R.id.txvDate); // 掛號日期
			holder.descView = row.findViewById(R.id.txvDesc); // 說明

			holder.deleteButton = row.findViewById(R.id.btnDelete); // 刪除按鈕
			holder.editButton = row.findViewById(R.id.btnEdit); // 修改按鈕
			holder.notifyTimeView = row.findViewById(R.id.txvNotifyTime); // 提醒時間

			row.setTag(holder);
		} else {
			holder = (ReservationEditRowHolder) convertView.getTag();
		}

		holder.hosNameView.setText((CharSequence) this.hosNames.get(position));
		holder.classifyView.setText((CharSequence) this.classifyNames.get(position));
		holder.dateView.setText((CharSequence) this.dates.get(position));
		holder.descView.setText((CharSequence) this.descs.get(position));

		// If parsing fails, the calendar stays at the current time and the row shows that as the
		// alert time.
		final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
		final Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(Objects.requireNonNull(sdf.parse((String) this.alertTimes.get(position))));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		holder.notifyTimeView.setText("提醒時間 : " + formatDisplayTime(calendar.getTime()));

		// Listeners are attached only when editing is allowed. canEdit is final, so every row gets
		// the same choice.
		if (this.canEdit) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.editButton.setVisibility(View.VISIBLE);
			// Listeners are reassigned on every bind so recycled buttons act on the current
			// position.
			holder.editButton.setOnClickListener(v -> onEditClick(position, v));
			holder.deleteButton.setOnClickListener(v -> onDeleteClick(position, v));
		} else {
			holder.deleteButton.setVisibility(View.GONE);
			holder.editButton.setVisibility(View.GONE);
		}

		return row;
	}
}
