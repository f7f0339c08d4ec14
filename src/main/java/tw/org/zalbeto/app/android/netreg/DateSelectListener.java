/*
 * Refills the time-slot list whenever a date is picked in the spinner of
 * DrawBloodTimeListActivity. The activity passes in its stored reply and its lists. On each
 * selection the listener re-parses the JSON reply and keeps only the entries for the chosen date.
 * It then installs a fresh SectionTimeAdapter on the activity's list view.
 */
package tw.org.zalbeto.app.android.netreg;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DateSelectListener implements AdapterView.OnItemSelectedListener {
    final DrawBloodTimeListActivity activity;
    /**
     * Six row lists kept index-aligned: each matching entry appends one value to every list, so
     * index i names the same slot in all six. They are the caller's list objects, not copies, so
     * clearing them here clears the caller's lists too.
     */
    final ArrayList dates;
    final ArrayList areaNames;
    final ArrayList startTimes;
    final ArrayList endTimes;
    final ArrayList sectionIds;
    final ArrayList remainCounts;
    /**
     * Distinct dates in spinner order; the selected spinner position is used directly as an index
     * into this list.
     */
    final ArrayList uniqueDates;
    /**
     * One-element holder whose index 0 carries the raw JSON reply written by the loading thread.
     */
    final String[] response;

    DateSelectListener(DrawBloodTimeListActivity activity, final ArrayList dateList, final ArrayList areaList, final ArrayList startTimeList, final ArrayList endTimeList, final ArrayList idList, final ArrayList remainCountList, final ArrayList uniDateList, final String[] r) {
        this.activity = activity;
        dates = dateList;
        areaNames = areaList;
        startTimes = startTimeList;
        endTimes = endTimeList;
        sectionIds = idList;
        remainCounts = remainCountList;
        uniqueDates = uniDateList;
        response = r;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Clearing first stops rows from a previously picked date from piling up under the new
        // one.
        dates.clear();
        areaNames.clear();
        startTimes.clear();
        endTimes.clear();
        sectionIds.clear();
        remainCounts.clear();
        final String desDate = (String) uniqueDates.get(position);
        try {
            JSONObject root = new JSONObject(response[0]);
            JSONArray child = root.getJSONObject("GetBloodCanBookingJsonWithPostResult").getJSONArray("ReturnT");
            // Every field is read before the date test, so a missing key in any entry throws and
            // ends the loop, and rows added before it stay. Example: entries dated A, B, A with A
            // picked give two rows, from entries 0 and 2, in that order.
            for (int index = 0; index < child.length(); index++) {
                final String filterDate = child.getJSONObject(index).getString("Date");
                final String area = child.getJSONObject(index).getString("AreaName");
                final String startTime = child.getJSONObject(index).getString("StartTime");
                final String endTime = child.getJSONObject(index).getString("EndTime");
                final String sectionId = child.getJSONObject(index).getString("Id");
                final String remainCount = child.getJSONObject(index).getString("RemainCount");
                if (desDate.equals(filterDate)) {
                    areaNames.add(area);
                    dates.add(filterDate);
                    startTimes.add(startTime);
                    endTimes.add(endTime);
                    sectionIds.add(sectionId);
                    remainCounts.add(remainCount);
                }
            }
        } catch (JSONException err) {
            Log.e("error", "GetBloodTimeList: " + err.toString());
        }
        // Built even after a parse failure, showing whatever rows were collected, possibly none.
        SectionTimeAdapter listAdapter = new SectionTimeAdapter(activity, sectionIds, areaNames, dates, startTimes, endTimes, remainCounts);
        activity.listView.setAdapter(listAdapter);
    }

    /**
     * Clearing the selection leaves the list view with its last adapter.
     */
    @Override
    public void onNothingSelected(AdapterView parent) {

    }
}
