/*
 * Shows booked appointments, one row per booking with hospital area, clinic type, date and note,
 * plus a clock icon for bookings that have a reminder. Row data comes from parallel lists read at
 * one index, and the count comes from hosNames. For each row, reserveType picks which local store
 * to check. The key is built from chart number, clinic code and date; a stored isNotify of "1"
 * shows the icon.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 依據 layout_list_view_row_items_reserve.xml 產生清單<br>
 * 已預約訂單查詢
 *
 */
public class ReservationAdapter extends BaseAdapter {
	private Context context; // 內容
	/**
	 * Matched in getView against "cancerRsv" and "toothRsv" to choose the reminder store.
	 */
	private String reserveType;
	/**
	 * chartNos, deptCodes and dates together form the store key, so the three lists must stay
	 * aligned with hosNames.
	 */
	private ArrayList chartNos; // 診號
	private ArrayList deptCodes; // 門診代號
	private ArrayList hosNames; // 院區
	private ArrayList classifyNames; // 門診別
	private ArrayList dates; // 搜尋日期
	private ArrayList descs; // 說明

	/**
	 * 建構子-已預約訂單查詢<br>
	 * 
	 * @param context		內容
	 * @param reserveType	預約類別
	 * @param chartNos		診號
	 * @param deptCodes		門診代號
	 * @param hosNames		院區
	 * @param classifyNames	門診別
	 * @param dates			掛號日期
	 * @param descs			說明
	 */
	public ReservationAdapter(Context context, String reserveType, ArrayList chartNos, ArrayList deptCodes,
								ArrayList hosNames, ArrayList classifyNames, ArrayList dates, ArrayList descs) {
		super();
		this.context = context; 
		this.reserveType = reserveType;
		this.chartNos = chartNos; // 診號
		this.deptCodes = deptCodes; // 門診代號
		this.hosNames = hosNames; // 院區
		this.classifyNames = classifyNames; // 門診別
		this.dates = dates; // 掛號日期
		this.descs = descs; // 說明
	}

	public int getCount() {
		// hosNames sets the row count; every other list must be at least this long.
		return this.hosNames.size();
	}

	public Object getItem(int position) {
		// Always null, so callers cannot get a row's data through getItem.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the four text views and the clock icon of one row, kept in the row's tag.
	 */
	static class ReservationRowHolder {   // 內部類別宣告

		TextView hosNameView; // 院區
		TextView classifyView; // 門診別
		TextView dateView; // 掛號日期
		TextView descView; // 說明
		ImageView clockIcon; // 鬧鐘圖示
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ReservationRowHolder holder;

		if (convertView == null) {
			holder = new ReservationRowHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.layout_list_view_row_items_reserve, parent, false);

			holder.hosNameView = row.findViewById(R.id.txvHosName); // 院區
			holder.classifyView = row.findViewById(R.id.txvClassify); // 門診別
			holder.dateView = row.findViewById(R.id.txvDate); // 掛號日期
			holder.descView = row.findViewById(R.id.txvDesc); // 說明
			holder.clockIcon = row.findViewById(R.id.imgViewClock); // 鬧鐘圖示

			row.setTag(holder);
		} else {
			holder = (ReservationRowHolder) convertView.getTag();
		}

		holder.hosNameView.setText((CharSequence)this.hosNames.get(position)); // 院區
		holder.classifyView.setText((CharSequence)this.classifyNames.get(position)); // 門診別
		holder.dateView.setText((CharSequence)this.dates.get(position)); // 掛號日期
		holder.descView.setText((CharSequence)this.descs.get(position)); // 說明

		// For any other value neither case runs, so the icon keeps the visibility the inflated or
		// reused row already has.
		switch (reserveType) {
			case "cancerRsv":
				CancerRsvStore cancerRsvStore = new CancerRsvStore(this.context);
				// The key is the three strings joined with no separator; for example, "A1", "B2"
				// and "C3" give "A1B2C3". A new store object is created and loaded for each bound
				// row.
				cancerRsvStore.load((String) chartNos.get(position)+(String) deptCodes.get(position)+(String) dates.get(position));
				// The null check comes first, so a booking with no saved flag hides the icon and
				// does not throw.
				if (cancerRsvStore.getIsNotify() != null && cancerRsvStore.getIsNotify().equals("1")) {
					holder.clockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.clockIcon.setVisibility(View.GONE);
				}
				break;
			case "toothRsv":
				ToothRsvStore toothRsvStore = new ToothRsvStore(this.context);
				toothRsvStore.load((String) chartNos.get(position)+(String) deptCodes.get(position)+(String) dates.get(position));
				if (toothRsvStore.getIsNotify() != null && toothRsvStore.getIsNotify().equals("1")) {
					holder.clockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.clockIcon.setVisibility(View.GONE);
				}
				break;
		}


		return row;
	}
}
