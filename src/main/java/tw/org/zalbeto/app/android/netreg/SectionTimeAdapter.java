/*
 * Backs a list of time slots, one row per position across parallel lists. Each row shows the
 * slot's start and end times and its remaining count. Its button opens
 * DrawBloodReservationActivity with that slot's section id, date and times as extras. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

/**
 * 抽血時段的預約列表
 */

public class SectionTimeAdapter extends BaseAdapter {
    private Context context;
    private ArrayList sectionIds;
    private ArrayList spareList;

    private ArrayList dates;
    private ArrayList startTimes;
    private ArrayList endTimes;
    private ArrayList remainCounts;


    private void openReservation(int position, View v) {

        Intent intent = new Intent(context, DrawBloodReservationActivity.class);

        // Keys are sent exactly as written, including "SrartTime", and whatever reads these extras
        // must use the same strings.
        intent.putExtra("Sectionid", (String) sectionIds.get(position));
        intent.putExtra("Date", (String) dates.get(position));
        intent.putExtra("SrartTime", (String) startTimes.get(position));
        intent.putExtra("EndTime", (String) endTimes.get(position));
        context.startActivity(intent);
    }

    static class ViewHolder {
        ConstraintLayout rowLayout;
        TextView dateText;
        TextView remainText;
        Button reserveButton;
    }

    /**
     * The lists are stored as given, and getCount uses sectionIds. Every other list read by
     * getView and openReservation must therefore be at least that long, or those methods fail with
     * an index error.
     */
    public SectionTimeAdapter(Context c, ArrayList sectionIds, ArrayList spareList, ArrayList dates, ArrayList startTimes, ArrayList endTimes, ArrayList remainCounts) {
        this.context = c;
        this.sectionIds = sectionIds;
        this.spareList = spareList;
        this.dates = dates;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
        this.remainCounts = remainCounts;
    }

    @Override
    public int getCount() {
        return sectionIds.size();
    }

    @Override
    public Object getItem(int position) {
        return sectionIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View currentView = convertView;

        if (currentView == null) {

            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            currentView = inflater.inflate(R.layout.layout_list_view_row_items_draw_blood_time_list, parent, false);

            holder.rowLayout = (ConstraintLayout) currentView.findViewById(R.id.constraintLayout);

            holder.dateText = (TextView) currentView.findViewById(R.id.txvDate);
            holder.remainText = (TextView) currentView.findViewById(R.id.txvRemainCount);
            holder.reserveButton = (Button) currentView.findViewById(R.id.btnReservation);

            currentView.setTag(holder);

        } else {
            holder = (ViewHolder) currentView.getTag();
        }

        String date = (String) startTimes.get(position) + "~" + (String) endTimes.get(position);
        holder.dateText.setText(date);
        // Each remainCounts entry must be a CharSequence such as a String, or this cast throws.
        holder.remainText.setText((CharSequence) remainCounts.get(position));

        // The listener is replaced on every bind because a recycled row would otherwise keep the
        // previous position's listener.
        holder.reserveButton.setOnClickListener(v -> openReservation(position, v));

        // Colours alternate starting with the odd one: position 0 is row 1 and gets
        // colorListViewOdd, and position 1 gets colorListViewEven.
        if ((position + 1) % 2 == 0) {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorListViewEven));
        } else {
            holder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorListViewOdd));
        }

        return currentView;
    }
}
