/*
 * Shows payment query results, one row per visit with date, branch, doctor, total amount and
 * patient share. The five lists are parallel and read at the same index; getCount uses only items.
 * Inflated rows keep their views in a holder tag so recycled rows are rebound without new lookups.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PaymentQueryAdapter extends BaseAdapter { 
	private Context context;
	/**
	 * items holds the dates and sets the row count; the other four lists must be at least as long.
	 */
	private ArrayList items; // 日期
	private ArrayList locs; // 分院
	private ArrayList docNames; // 醫師
	private ArrayList totalPrices; // 總額
	private ArrayList lastPrices; // 病患負擔
	
	public PaymentQueryAdapter(Context context, ArrayList items,
			ArrayList locs, ArrayList docNames, ArrayList totalPrices, ArrayList lastPrices) {
		super();
		this.context = context;
		this.items = items;
		this.locs = locs;
		this.docNames = docNames;
		this.totalPrices = totalPrices;
		this.lastPrices = lastPrices;
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

    /**
     * Holds the five TextViews of one row, stored as the row's tag.
     */
    static class PaymentRowHolder {   // 內部類別宣告
        TextView dateView; // 日期
        TextView locView; // 分院
        TextView docNameView; // 醫師
        TextView totalPriceView; // 總額
        TextView lastPriceView; // 病患負擔
        
    }
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		PaymentRowHolder holder;
		
		// A layout is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			holder = new PaymentRowHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.layout_list_view_row_items_payment_query_result, parent, false);
			
			holder.dateView = (TextView) row.findViewById(R.id.txvDate); // 日期
			holder.locView = (TextView) row.findViewById(R.id.txvLoc); // 分院
			holder.docNameView = (TextView) row.findViewById(R.id.txvDocName); // 醫師
			holder.totalPriceView = (TextView) row.findViewById(R.id.txvTotalPrice); // 總額
			holder.lastPriceView = (TextView) row.findViewById(R.id.txvLastPrice); // 病患負擔
			
			row.setTag(holder);
		} else {
			holder = (PaymentRowHolder) convertView.getTag();
		}
		
		// Every element is cast to CharSequence, so each list must hold strings or other
		// CharSequences.
		holder.dateView.setText((CharSequence) this.items.get(position)); // 日期
		holder.locView.setText((CharSequence) this.locs.get(position)); // 分院
		holder.docNameView.setText((CharSequence) this.docNames.get(position)); // 醫師
		holder.totalPriceView.setText((CharSequence) this.totalPrices.get(position)); // 總額
		holder.lastPriceView.setText((CharSequence) this.lastPrices.get(position)); // 病患負擔
		
		return row;
	}
}
