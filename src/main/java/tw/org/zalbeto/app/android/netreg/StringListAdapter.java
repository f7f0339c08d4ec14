/*
 * Shows a list of strings, one TextView per row. The count and getItem come straight from the
 * caller's list, and recycled rows reuse the TextView cached in a holder tag.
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
 * 依據 list_items.xml 產生清單 單一項目
 *
 */
public class StringListAdapter extends BaseAdapter {

	/**
	 * Caches the row's single TextView so reused rows skip the lookup.
	 */
	static class StringRowHolder { //內部類別宣告
		TextView textView;
	}
	
	private Context context;
	private ArrayList items;

	public StringListAdapter(Context context, ArrayList items) {
		super();
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		// Returns the string itself; the item id is the position.
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		StringRowHolder holder;
		
		// A row is inflated only when no recycled view is passed in.
		if (convertView == null) {
			holder = new StringRowHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.list_items, parent, false);
			holder.textView = (TextView) row.findViewById(R.id.txtListItem);
			row.setTag(holder);
		} else {
			holder = (StringRowHolder) convertView.getTag();
		}
		
		// Each element must be a CharSequence, or the cast throws.
		holder.textView.setText((CharSequence) this.items.get(position));
		return row;
	}
}
