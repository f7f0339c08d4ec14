/*
 * Shows a list of blood-draw bookings, one row per booking with its date, time and a cancel
 * button, and cancels a booking through a web service. Row data sits in five parallel lists that
 * share one index, and the constructor keeps the caller's lists, not copies. Tapping cancel opens
 * a confirm dialog. Confirming calls deleteBooking, which shows a progress dialog and sends the
 * request on a background thread. A Handler then parses the JSON reply; on success it removes that
 * index from all five lists and refreshes the list.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.zalbeto.app.android.dataclass.WebService;

/**
 * 刪除抽血預約 layout_list_view_row_items_draw_blood_cancel
 * 
 */
public class BloodBookingCancelAdapter extends BaseAdapter {
    /**
     * Set in deleteBooking before the request starts and dismissed in the Handler callback, so
     * both steps use the same dialog.
     */
    ProgressDialog progressDialog;
	Context context;
	/**
	 * The five lists must stay the same length and aligned by index; getCount reads only times, so
	 * a shorter list would throw in getView.
	 */
	private ArrayList times; // 時間
	private ArrayList dates; // 日期
	private ArrayList bookingNos; // 預約號
	private ArrayList deptCodes; // 門診代號
	private ArrayList serialNos; // 流水號
	
    /**
     * The reply string goes from the worker thread to the Handler through a one-element array. The
     * Handler reports the result and, only on success, removes the row at position.
     */
    private void deleteBooking(final String bookingNo, final String deptCode, final String serialNo, final int position) {
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true);
        final WebService webService = new WebService();
        // A one-element array lets the thread store its result while the variable stays
        // effectively final for the lambda and the inner class.
        final String[] response = {""};
        // Built without a Looper argument, so it binds to the calling thread's Looper. The call
        // comes from a dialog click on the UI thread, so the callback can touch dialogs and the
        // adapter.
        Handler handler = new Handler(msg -> {

            progressDialog.dismiss();
            try {
                // Reads the object under "DelectBloodBookingJsonWithPostResult" and its boolean
                // "ReturnT". An empty, non-JSON or incomplete reply throws JSONException and is
                // reported as a failure.
                JSONObject json = new JSONObject(response[0]);
                JSONObject json2 = json.getJSONObject("DelectBloodBookingJsonWithPostResult");
                if (json2.getBoolean("ReturnT")) { //取消抽血預約成功
                    showAlert("取消抽血預約成功");
                    // The same index is removed from every list so they stay aligned.
                    // notifyDataSetChanged then redraws using the shorter count.
                    times.remove(position); // 時間
                    dates.remove(position); // 日期
                    bookingNos.remove(position); // 預約號
                    deptCodes.remove(position); // 門診代號
                    serialNos.remove(position); // 流水號
                    notifyDataSetChanged();
                } else {
                    showAlert("取消抽血預約失敗");
                }
            } catch (JSONException e) {
                Log.e("error", "GetBloodTimeList: " + e.toString());
                showAlert("取消抽血預約失敗");
            }
            // Returning true marks the message as handled.
            return true;
        });
        new Thread() {
            public void run() {
                response[0] = webService.deletBloodBookingJsonWithPost("KMHK", bookingNo , Md5Util.getAuthKey(), deptCode, serialNo);
                Log.d("demo", response[0]);
                // Sent only after response[0] is assigned, so the callback always sees the reply.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * One confirm button that only closes the dialog. Because it is not cancelable, the user must
     * tap it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final int posBtnTitleId = R.string.confirm; // 確定訊息
        builder.setMessage(message).setPositiveButton(posBtnTitleId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public BloodBookingCancelAdapter(Context context, ArrayList times, ArrayList dates, ArrayList bookingNos, ArrayList deptCodes, ArrayList serialNos) {
		super();
		this.context = context;
		this.times = times;
		this.dates = dates;
		this.bookingNos = bookingNos;
		this.deptCodes = deptCodes;
		this.serialNos = serialNos;
	}

	public int getCount() {
		return this.times.size();
	}

	/**
	 * Returns the time string; getItemId is just the position.
	 */
	public Object getItem(int position) {
		return this.times.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    static class CancelRowHolder {   // 內部類別宣告

        TextView dateView; // 日期
        TextView timeView; // 時間
        Button cancelButton; // 取消按鈕
    }
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		CancelRowHolder holder;

		if (convertView == null) {
			holder = new CancelRowHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			row = inflater.inflate(R.layout.layout_list_view_row_items_draw_blood_cancel, parent, false);
			holder.dateView = row.findViewById(R.id.txvDate); // 日期
			holder.timeView = row.findViewById(R.id.txvTime); // 時間
			holder.cancelButton = row.findViewById(R.id.btnCancel); // 取消按鈕
			row.setTag(holder);
		} else {
			holder = (CancelRowHolder) convertView.getTag();
		}

		holder.dateView.setText((CharSequence) this.dates.get(position)); // 日期
		holder.timeView.setText((CharSequence) this.times.get(position)); // 時間
		
		// The listener is set on every bind so that a recycled row's button acts on its current
		// position.
		holder.cancelButton.setOnClickListener(new View.OnClickListener() { // 取消按鈕
			public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final int posBtnTitleId = R.string.confirm; // 確定訊息
                final int negBtnTitleId = R.string.cancel; // 取消訊息

                builder.setMessage("確定取消抽血預約嗎").setPositiveButton(posBtnTitleId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes this row's booking number, clinic code and serial number, taken
                        // at the same index.
                        deleteBooking((String)bookingNos.get(position), (String)deptCodes.get(position), (String)serialNos.get(position), position);
                    }
                }).setNegativeButton(negBtnTitleId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).setCancelable(false);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

			}

		});

		return row;
	}
}
