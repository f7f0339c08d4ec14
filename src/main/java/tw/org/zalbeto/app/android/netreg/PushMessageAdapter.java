/*
 * Shows push notification messages, each row holding message text and its date. The two lists are
 * parallel, the count comes from messages, and recycled rows reuse views cached in a holder tag.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 依據 layout_list_view_row_items_push_notify_message.xml 產生清單 <br>
 * 推播通知訊息
 *
 */
public class PushMessageAdapter extends BaseAdapter {
	private Context context;
	/**
	 * messages and dates are read at the same index, so dates must be at least as long.
	 */
	private ArrayList messages; // 訊息
	private ArrayList dates; // 日期

	public PushMessageAdapter(Context context, ArrayList messages, ArrayList dates) {
		super();
		this.context = context;
		this.messages = messages; // 訊息
		this.dates = dates; // 日期
	}

	public int getCount() {
		return this.messages.size();
	}

	/**
	 * Returns the message text for the position.
	 */
	public Object getItem(int position) {
		return this.messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	static class PushMessageRowHolder { // 內部類別宣告 推播通知訊息清單
		TextView messageView; // 訊息
		TextView dateView; // 日期
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		PushMessageRowHolder holder;

		// Inflation and view lookup happen only for new rows; reused rows take the holder from
		// their tag.
		if (convertView == null) {
			holder = new PushMessageRowHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.layout_list_view_row_items_push_notify_message, parent, false);

			holder.messageView = (TextView) row.findViewById(R.id.txvMessage); // 訊息
			holder.dateView = (TextView) row.findViewById(R.id.txvDate); // 日期					

			row.setTag(holder);
		} else {
			holder = (PushMessageRowHolder) convertView.getTag();
		}

		holder.messageView.setText((CharSequence) this.messages.get(position)); // 訊息
		holder.dateView.setText((CharSequence) this.dates.get(position)); // 日期

		return row;

	}
}
