/*
 * Shows a hospital's parking information as a list, where a row can be tapped to open its link and
 * a refresh button reloads it. onCreate reads the hospital id and name from the intent extras,
 * wires the buttons and the list, then calls loadParking. loadParking fetches the data on a worker
 * thread and passes it to a Handler on the UI thread. That handler stores the array in parkings
 * and rebuilds the adapter, which reads that shared array directly. On an error code or an empty
 * result the activity instead returns the hospital fields and the error message to its caller and
 * finishes.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import tw.org.zalbeto.app.android.dataclass.CParking;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.CImageViewer;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.M01_I03_HospitalMain;
import tw.org.zalbeto.app.android.netreg.Model.SingleLineTextView;
import tw.org.zalbeto.app.android.netreg.NetRegClient;
import tw.org.zalbeto.app.android.netreg.R;

public class M15_I01_Query_Parking extends ActivityParent implements View.OnClickListener {
    /**
     * Set only by the load handler; the adapter and the item click listener both index into it by
     * list position, so it must be assigned before restoreAdapter runs.
     */
    private CParking[] parkings;
    private NetRegClient apiClient;
    private String hospitalId;
    private String hospitalName;

    private ListView listView;
    /**
     * First visible row and its top pixel offset, saved before a refresh and applied again
     * afterwards; both start at 0, so the first load opens at the top.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;
    private DialogHelper dialogHelper;
    private ProgressDialog loadingDialog;

    private void restoreAdapter() {
        ParkingAdapter adapter = new ParkingAdapter(this);
        this.listView.setAdapter(adapter);
        // A new adapter is set on each load, so without this call the list would jump back to the
        // top after every refresh.
        this.listView.setSelectionFromTop(this.scrollPosition, this.scrollOffset);
    }

    private void saveScrollPosition(ListView lv) {
        this.scrollPosition = lv.getFirstVisiblePosition();
        View firstChild = lv.getChildAt(0);
        // getTop is negative when the first row is partly scrolled off, e.g. -40 means 40 pixels
        // are hidden; with no child, as in an empty list, the offset falls back to 0.
        this.scrollOffset = (firstChild != null) ? firstChild.getTop() : 0;
    }

    /**
     * Hands the hospital id, name and the client's last error message back through setResult and
     * closes, leaving the caller to decide what to show.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.setClass(this, NewStaticActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("errMsg", apiClient.errorMessage);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void bindViews() {
        // 回上一頁
        ((Button) this.findViewById(R.id.btn_m15i01_back)).setOnClickListener(this);
        // 回首頁
        ((Button) this.findViewById(R.id.btn_m15i01_main)).setOnClickListener(this);
        // 重新查詢
        ((Button) this.findViewById(R.id.btn_m15i01_update)).setOnClickListener(this);

        //查詢結果
        listView = (ListView) findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("isURL", "Y");
                // The position equals the array index because the adapter maps row n to
                // parkings[n]; the viewer gets the URL with isURL set to Y and an empty imageFile.
                bundle.putString("URL", parkings[position].Url);
                bundle.putString("title", parkings[position].Name);
                bundle.putString("imageFile", "");
                bundle.putString("hospitalID", hospitalId);


                Intent intent = new Intent();
                intent.setClass(context, CImageViewer.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }


    private void loadParking() {
        apiClient = new NetRegClient();

        loadingDialog = ProgressDialog.show(this, "", this.getString(R.string.loading), true);
        // Created on the UI thread, so handleMessage runs there and may dismiss the dialog and
        // touch views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.dismiss();
                CParking[] result = (CParking[]) msg.obj;
                // The error code is checked first, so the result is read only after a call that
                // reported no error.
                if (!apiClient.errorCode.equals("")) {
                    returnResult();
                    return;
                } else if (result.length == 0) {
                    returnResult();
                    return;
                }

                parkings = result;
                restoreAdapter();
            }
        };

        new Thread() {
            @Override
            public void run() {
                // The result travels in the message, so parkings is only assigned on the UI thread.
                CParking[] result = apiClient.getParkingInfo(hospitalId);
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        }.start();
    }

    private void openHospitalMain() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        Intent intent = new Intent();
        intent.setClass(this, M01_I03_HospitalMain.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_m15i01_back:
                finish();
                break;
            case R.id.btn_m15i01_main:
                openHospitalMain();
                break;

            case R.id.btn_m15i01_update:
                // Saved before loading because restoreAdapter later replaces the adapter and
                // applies this position again.
                this.saveScrollPosition(this.listView);
                loadParking();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m15_i01_query_parking);

        Bundle bundle = this.getIntent().getExtras();
        dialogHelper = new DialogHelper(this);
        // Expects the launching intent to carry extras; hospital is the id used for the query and
        // for every outgoing intent.
        hospitalId = bundle.getString("hospital");
        hospitalName = bundle.getString("hospitalName");

        //初始化物件
        bindViews();
        loadParking();
    }


    private class ParkingAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ParkingAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            Log.i("EE", "myList.length = " + parkings.length);
            return parkings.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.layout_packing, null);
            CParking cParking = parkings[position];
            ParkingViewHolder holder = new ParkingViewHolder();
            holder.nameView = (SingleLineTextView) convertView.findViewById(R.id.areaName);
            holder.countView = (SingleLineTextView) convertView.findViewById(R.id.count);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.imageArrow);
            convertView.setTag(holder);
            holder.nameView.setText(cParking.Name);
            holder.countView.setText(cParking.Count);
            // The arrow shows only for URLs beginning with http; INVISIBLE rather than GONE keeps
            // the row layout the same either way.
            holder.arrowView.setVisibility((cParking.Url != null && cParking.Url.startsWith("http")) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }

    public final class ParkingViewHolder {
        SingleLineTextView nameView;
        SingleLineTextView countView;
        ImageView arrowView;
    }
}
