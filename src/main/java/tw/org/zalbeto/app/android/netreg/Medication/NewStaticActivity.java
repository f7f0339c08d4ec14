/*
 * Shows a list of a hospital's static information entries by title. The list is either downloaded
 * on a worker thread through NetRegClient.getAppStaticInfo or, on a sub-page, taken from a
 * parcelable array in the launching intent. onCreate reads the extras, builds the views, then
 * downloads when staticInfos is empty or populates the list directly. Tapping a row opens its URL
 * in CImageViewer or opens another instance of this activity with the row's sub-categories.
 * Top-level pages with staticType 1 add map and parking footers. launchMedia runs a 20-second
 * timer that ends in a location-not-found alert unless it is interrupted.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import tw.org.zalbeto.app.android.dataclass.CGetAppStaticInfo;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.CImageViewer;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.NetRegClient;
import tw.org.zalbeto.app.android.netreg.R;

public class NewStaticActivity extends ActivityParent implements View.OnClickListener {
	private String hospitalId;
	private String title;
	private boolean isSubPage;
	/**
	 * Index into the downloaded top-level array that selects which category is listed; the value 1
	 * also enables the footers.
	 */
	private int staticType = 0;
	private ListView floorList;
	private Button backButton;
	private TextView titleView;
	private DialogHelper messageDialog;
	private Intent currentIntent;
	private View mapFooter, parkingFooter;

	private String hospitalName;

	private TimeoutThread timeoutThread;
	/**
	 * Set in onDestroy so the download handler ignores results that arrive after the activity is
	 * gone.
	 */
	private boolean destroyed = false;
	/**
	 * The launching intent must carry extras. When "isSub" is true the sub-items are loaded before
	 * initViews has run.
	 */
	private void readIntentExtras() {
		currentIntent = getIntent();
		Bundle intentParams = currentIntent.getExtras();
		hospitalId = intentParams.getString("hospitalID");
		hospitalName = intentParams.getString("hospitalName");
		staticType = intentParams.getInt("staticType");
		title = intentParams.getString("title");
		isSubPage = intentParams.getBoolean("isSub");
		if (isSubPage) {
			try {
				Parcelable[] objectsArray = currentIntent.getParcelableArrayExtra("myData");
				loadSubItems(objectsArray);
			} catch (Exception e) {
				e.printStackTrace();
			} // catch
		} // if
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.txtFloorInfoTitle);
		titleView.setText(title);

		backButton = (Button) findViewById(R.id.btnFloorBack);
		backButton.setOnClickListener(this);

		floorList = (ListView) findViewById(R.id.lstFloor);
		mapFooter = LayoutInflater.from(this).inflate(R.layout.list_items, null);
		parkingFooter = LayoutInflater.from(this).inflate(R.layout.list_items, null);

		// Footers are tagged "map" or "parking". Adapter rows carry their ItemViewHolder as tag
		// and fall through to openItem, and views with no tag are ignored.
		floorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (view.getTag() != null) {
					if (view.getTag().equals("map")) {
						openMap();
					} else if (view.getTag().equals("parking")) {
						openParking();
					} else {
						openItem(position);
					} // else
				} // if
			} // onItemClick
		}); // floorList.setOnItemClickListener
	}

	private void loadSubItems(Parcelable[] objectsArray) {
		if (objectsArray != null) {
			// Arrays.copyOf with the array class turns the Parcelable[] into CGetAppStaticInfo[];
			// an element of another type throws, and that is caught below.
			Class<CGetAppStaticInfo[]> clz = CGetAppStaticInfo[].class;
			try {
				staticInfos = Arrays.copyOf(objectsArray, objectsArray.length, clz);
				if (staticInfos != null && staticInfos.length > 0) {
					populateList();
				} else {
					Log.v("Tag", "list null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.v("Tag", e.toString());
			} // catch

		} // if

	}

	NetRegClient dataLoader;
	private CGetAppStaticInfo[] staticInfos;
	private ProgressDialog progressDialog;

	private void loadData() {
		dataLoader = new NetRegClient();
		final boolean indeterminate = true;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), indeterminate);

		// This handler is created on the thread that calls loadData, so it runs there after the
		// worker thread sends message 0.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (destroyed) {
					return;
				}
				progressDialog.dismiss();
				String _errcode = "";
				// A non-empty error code shows the server error and an empty array shows Err08.
				// Otherwise the list is replaced by the sub-categories of entry staticType, which
				// must be below the array length.
				if (!dataLoader.errorCode.equals("")) {
					_errcode = DateUtils.getErrorMessage(context, dataLoader.errorCode, dataLoader.errorMessage);
					messageDialog.showAlert("", _errcode, getString(R.string.sure), null);
				} else {
					if (staticInfos.length == 0) {
						_errcode = DateUtils.getErrorMessage(context, "Err08", "");
						messageDialog.showAlert("", _errcode, getString(R.string.sure), null);
					} else {
						titleView.setText(staticInfos[staticType].ContentTitle);
						loadSubItems(staticInfos[staticType].SubCategory);
					}

				}
			}
		};

		Thread downloader = new Thread() {
			@Override
			public void run() {
				// staticInfos is replaced on the worker thread before the handler reads it.
				staticInfos = dataLoader.getAppStaticInfo(hospitalId);
				handler.sendEmptyMessage(0);
			} // run
		};
		downloader.start();
	} // loadData

	/**
	 * A URL beginning with "http" takes priority over sub-categories; a row with neither is only
	 * logged.
	 */
	private void openItem(int position) {

		Bundle bundle = new Bundle();
		CGetAppStaticInfo parcels = staticInfos[position];
		String URL = parcels.URL;
		String _title = parcels.ContentTitle;
		Parcelable[] myData = parcels.SubCategory;

		Intent intent = null;
		if (URL != null && !URL.equals("") && URL.startsWith("http")) {
			bundle.putString("isURL", "Y");
			bundle.putString("title", _title);
			bundle.putString("URL", URL);
			bundle.putString("hospitalID", hospitalId);
			intent = new Intent(NewStaticActivity.this, CImageViewer.class);
		}

		else if (myData != null && myData.length > 0) {

			bundle.putString("hospitalID", hospitalId);
			bundle.putString("hospitalName", hospitalName);
			bundle.putString("title", _title);
			bundle.putSerializable("myData", myData);
			bundle.putBoolean("isSub", true);

			intent = new Intent(NewStaticActivity.this, NewStaticActivity.class);
		} else {
			Log.v("Tag", "error");
			return;
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public final class ItemViewHolder {
		TextView title;
		ImageView icon;
	}

	/**
	 * Reads staticInfos directly; getItem and getItemId return placeholders, so clicks are
	 * resolved by position.
	 */
	private class ItemAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ItemAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return staticInfos.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder listItem;
			// Recycled rows reuse the holder stored as the view tag, so findViewById runs only
			// when a new view is inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_items, null);
				listItem = new ItemViewHolder();
				listItem.title = (TextView) convertView.findViewById(R.id.txtListItem);
				listItem.icon = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(listItem);
			} else {
				listItem = (ItemViewHolder) convertView.getTag();
			}

			listItem.title.setText(staticInfos[position].ContentTitle);

			return convertView;
		} // getView
	}

	/**
	 * Needs initViews to have run. Footers are added before the adapter is set, and only for the
	 * top-level page of type 1.
	 */
	private void populateList() {
		if (!isSubPage && staticType == 1) {
			mapFooter.setTag("map");
			TextView text = (TextView) mapFooter.findViewById(R.id.txtListItem);
			text.setText(getString(R.string.map));
			floorList.addFooterView(mapFooter);

			// Only KMUH offers the parking entry
			if (hospitalId.equals("KMUH")) {
				parkingFooter.setTag("parking");
				text = (TextView) parkingFooter.findViewById(R.id.txtListItem);
				text.setText(getString(R.string.Parking_title));
				floorList.addFooterView(parkingFooter);
			}

		}

		ItemAdapter adapter = new ItemAdapter(context);
		floorList.setAdapter(adapter);
	}

	/**
	 * The hospital_id and hospital_address resource arrays are matched by index. When no id
	 * matches, navigation is asked for an empty address.
	 */
	private void openMap() {
		String[] list = getResources().getStringArray(R.array.hospital_id);
		String address = "";

		for (int i = 0; i < list.length; i++) {
			if (hospitalId.equals(list[i]))
				address = getResources().getStringArray(R.array.hospital_address)[i];
		}
		Log.v("address ", address);
		Uri gmmIntentUri = Uri.parse("google.navigation:q=" + address);
		// Create a Uri from an intent string. Use the result to create an Intent.
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		// Make the Intent explicit by setting the Google Maps package
		mapIntent.setPackage("com.google.android.apps.maps");
		// Attempt to start an activity that can handle the Intent
		startActivity(mapIntent);
	}

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.btnFloorBack) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_new_static);
		messageDialog = new DialogHelper(context);

		readIntentExtras();
		initViews();
		// staticInfos is only non-empty here when a sub-page supplied its items through the
		// intent.
		if (staticInfos == null || staticInfos.length == 0)
			loadData();
		else
			populateList();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (timeoutThread != null) {
			timeoutThread.interrupt();
		}
		// Removes a pending timeout message so the alert does not appear after destruction.
		timeoutHandler.removeMessages(2);
	}

	/**
	 * Ties the parking screen's result to onActivityResult.
	 */
	private final int requestCode = 9;
	private String pendingText = "";

	private void openParking() {

		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);// 醫院代號
		bundle.putString("hospitalName", hospitalName);// 醫院名稱
		Intent intent = new Intent(this, M15_I01_Query_Parking.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the parking screen is handled. Its errMsg is shown when not
		// empty, otherwise the Err08 message is shown.
		if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
			Bundle bundle = data.getExtras();
			String errMsg = bundle.getString("errMsg");
			if (!"".equals(errMsg))
				new DialogHelper(this).showAlert("", errMsg, getString(R.string.sure), null);
			else {
				new DialogHelper(this).showAlert("", DateUtils.getErrorMessage(this, "Err08", ""), getString(R.string.sure), null);
			}
		}
	}

	@Override
	public void launchMedia(int layoutBtn) {
		if (timeoutThread == null) {
			timeoutThread = new TimeoutThread();			
		}
		
		if (!timeoutThread.isAlive()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			} else {
				progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
				timeoutThread = new TimeoutThread();
				timeoutThread.start();
			}
		}
	}
	
	// Reports a location timeout after 20 seconds unless interrupted
	private class TimeoutThread extends Thread {
        /**
         * An interrupt during the sleep ends the thread without sending message 2.
         */
        public void run() {
            try {
                Thread.sleep(20000);
                timeoutHandler.sendEmptyMessage(2);
            } catch (InterruptedException x) {
            }
        }
    }
	
	/**
	 * Created with the activity, so messages are handled on the main thread. Every message
	 * dismisses the progress dialog, message 2 shows the location alert, and any other message
	 * interrupts the timer.
	 */
	private Handler  timeoutHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {            
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }            
            switch (msg.what) {
            case 2:
                new DialogHelper(context).showAlert("", getString(R.string.LOCATION_NOT_FOUND), getString(R.string.sure), null);
                break;
            
            default:
                 if (timeoutThread != null) {
                     timeoutThread.interrupt();
                 }
                break;
            }
        }
    };

	@Override
	public void onPermissionGranted2(int resId) {

	}
}
