/*
 * Shows queue progress for one hospital as a list of place groups, each followed by its entries,
 * with a refresh button. onCreate reads the hospital id and progressType from the intent, sets the
 * title, and calls loadProgress. loadProgress fetches on a worker thread and delivers the array to
 * a Handler on the UI thread. On success the handler stores the array in progressGroups, and
 * buildRows flattens it into string keys that ProgressAdapter decodes. On an error code or an
 * empty result an alert is shown and the previous list stays, and refresh saves the scroll place
 * before reloading.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.zalbeto.app.android.dataclass.CQueryProgress;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.Model.SingleLineTextView;
import tw.org.zalbeto.app.android.netreg.NetRegClient;
import tw.org.zalbeto.app.android.netreg.R;

public class M16_I01_QueryProgress extends ActivityParent implements View.OnClickListener {
    private CQueryProgress[] progressGroups;
    private DialogHelper dialogHelper;
    private String hospitalId;
    private String progressType;

    private ProgressDialog loadingDialog;
    private TextView titleView;
    private ListView listView;
    private SingleLineTextView queryTimeView;
    /**
     * Flattened row keys in the form "group:child", where a child of -1 marks a group header;
     * rebuilt on each successful load.
     */
    private ArrayList rows;
    private int scrollPosition = 0;
    private int scrollOffset = 0;


    /**
     * Flattens progressGroups into rows: a group with 2 entries followed by one with 1 gives 0:-1,
     * 0:0, 0:1, 1:-1, 1:0, five rows in all. It then sets a new adapter, restores the saved scroll
     * place and stamps the current time as the query time.
     */
    private void buildRows() {
        rows = new ArrayList();

        for (int i = 0; i < progressGroups.length; i++) {
            rows.add(String.valueOf(i) + ":-1");
            for (int j = 0; j < progressGroups[i].queryInfo.length; j++) {
                rows.add(String.valueOf(i) + ":" + String.valueOf(j));
            }
        }

        ProgressAdapter adapter = new ProgressAdapter(this);
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(this.scrollPosition, this.scrollOffset);

        queryTimeView.setText(DateUtils.formatNow("yyyy/MM/dd HH:mm:ss"));
    }

    private void saveScrollPosition(ListView lv) {
        this.scrollPosition = lv.getFirstVisiblePosition();
        View firstChild = lv.getChildAt(0);
        this.scrollOffset = (firstChild != null) ? firstChild.getTop() : 0;
    }

    private void bindViews() {
        titleView = (TextView) this.findViewById(R.id.title);
        // With no progressType the layout's default title stays; "1" picks one title string and
        // any other value picks the other.
        if (this.progressType != null)
            titleView.setText(this.getString((this.progressType.equals("1")) ? R.string.Medicine_Progress_Title : R.string.Blood_Progress_Title));

        listView = (ListView) findViewById(R.id.list_view);
        ((Button) this.findViewById(R.id.btn_update)).setOnClickListener(this);
        queryTimeView = (SingleLineTextView) this.findViewById(R.id.queryTime);
        ((Button) this.findViewById(R.id.btn_back)).setOnClickListener(this);
    }

    private void loadProgress() {
        // A local client per load, so the handler reads the error fields of this request only.
        final NetRegClient apiClient = new NetRegClient();

        loadingDialog = ProgressDialog.show(this, "", this.getString(R.string.loading), true);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.dismiss();
                CQueryProgress[] result = (CQueryProgress[]) msg.obj;

                // An error code takes precedence; buildRows is not called, so the previous rows
                // and query time stay as they were.
                if (!apiClient.errorCode.equals("")) {
                    dialogHelper.showAlert("",
                            DateUtils.getErrorMessage(context, apiClient.errorCode, apiClient.errorMessage),
                            getString(R.string.sure),
                            null);
                    return;
                } else if (result.length == 0) {
                    // An empty result is reported with the Err08 message and also keeps the old
                    // rows.
                    dialogHelper.showAlert("",
                            DateUtils.getErrorMessage(context, "Err08", ""),
                            getString(R.string.sure),
                            null);
                    return;
                }

                progressGroups = result;
                buildRows();
            }
        };

        new Thread() {
            @Override
            public void run() {
                // The message carries this call's result, and the handler assigns progressGroups
                // only when new rows are built.
                CQueryProgress[] result = apiClient.getQueryProgress(hospitalId, progressType);
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_update:
                // Saved first because buildRows replaces the adapter and then applies this
                // position again.
                this.saveScrollPosition(this.listView);
                loadProgress();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m16i01_blood_progress);

        dialogHelper = new DialogHelper(this);
        Bundle bundle = this.getIntent().getExtras();
        hospitalId = bundle.getString("hospital");
        // progressType also picks the item layout in the adapter, where "2" adds a waiting count;
        // getView calls equals on it, so item rows need it non-null.
        progressType = bundle.getString("progressType");

        //初始化物件
        bindViews();
        loadProgress();
    }

    private class ProgressAdapter extends BaseAdapter {
        private final int viewTypeGroup = 0;
        private final int viewTypeItem = 1;
        private LayoutInflater inflater;

        public ProgressAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        /**
         * Two view types make the list pass getView only a recycled view of the same type, which
         * keeps the tag cast in the group branch valid.
         */
        public int getViewTypeCount() {
            return 2;
        }

        public int getCount() {
            return rows.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getItemViewType(int position) {
            String s = (String) rows.get(position);
            // Only the part after the colon decides the type: "3:-1" is a header and "3:0" is an
            // item.
            boolean isGroup = s.split(":")[1].equals("-1");
            Log.v("tag ", String.valueOf(position));

            if (isGroup)
                return viewTypeGroup;
            else
                return viewTypeItem;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // Both indices come from the key, e.g. "1:0" reads progressGroups[1].queryInfo[0]; for
            // a header iChild is -1 and is not used.
            int iGroup = Integer.valueOf(((String) rows.get(position)).split(":")[0]);
            int iChild = Integer.valueOf(((String) rows.get(position)).split(":")[1]);

            if (type == viewTypeGroup) {
                ProgressViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_group_progress, null);
                    holder = new ProgressViewHolder();
                    holder.groupTitleView = (TextView) convertView.findViewById(R.id.groupTitle);
                    convertView.setTag(holder);
                } else {
                    holder = (ProgressViewHolder) convertView.getTag();
                }

                holder.groupTitleView.setText(progressGroups[iGroup].Place);
            } else if (type == viewTypeItem) {
                // Item rows are inflated on every call, so their holder is never read back from a
                // tag.
                convertView = inflater.inflate((progressType.equals("2")) ? R.layout.layout_progress_blood : R.layout.layout_progress, null);
                ProgressViewHolder holder = new ProgressViewHolder();
                holder.childLayout = (LinearLayout) convertView.findViewById(R.id.layout_child);

                if (progressType.equals("2")) {
                    holder.bloodWaitLayout = (LinearLayout) convertView.findViewById(R.id.blood_wait);
                    holder.waitCountView = (TextView) convertView.findViewById(R.id.wait_count);
                    holder.waitCountView.setText(progressGroups[iGroup].queryInfo[iChild].WaitingCount);
                }

                holder.subTitleView = (SingleLineTextView) convertView.findViewById(R.id.subTitle);
                holder.subContentView = (TextView) convertView.findViewById(R.id.subContent);
                holder.subTitleView.setText(progressGroups[iGroup].queryInfo[iChild].Type);
                holder.subContentView.setText(progressGroups[iGroup].queryInfo[iChild].CurrentNo);

                //背景色
                String bgColor = progressGroups[iGroup].queryInfo[iChild].Color;
                // Any value containing # goes to Color.parseColor, e.g. #FF8800; any other value,
                // including an empty string, gives a transparent background.
                if (bgColor.indexOf("#") > -1) {
                    holder.childLayout.setBackgroundColor(Color.parseColor(bgColor));
                } else holder.childLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

    }


    /**
     * Holds the views of either row kind: group rows fill only groupTitleView, item rows fill the
     * rest, and the wait fields are set only for type 2.
     */
    public final class ProgressViewHolder {
        TextView groupTitleView;
        LinearLayout childLayout;    //child layout
        SingleLineTextView subTitleView;
        TextView subContentView;

        LinearLayout bloodWaitLayout;
        TextView waitCountView;
    }


}
