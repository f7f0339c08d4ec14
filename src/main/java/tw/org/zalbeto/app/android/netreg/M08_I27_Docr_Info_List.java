/*
 * Lists the doctors of one division of a hospital and opens a doctor's detail screen on tap.
 * onCreate reads the hospital and division from the intent. loadDoctors fetches the doctors on a
 * background thread, stores them in the doctors field and creates DoctorAdapter, then messages a
 * UI-thread Handler that installs the adapter. DoctorAdapter draws each row from doctors and asks
 * the BitmapManager singleton for the photo. BitmapManager serves a photo from a soft-reference
 * cache, or downloads and scales it on a five-thread pool. It posts the result to a row only if
 * that view still waits for the same URL.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tw.org.zalbeto.app.android.dataclass.CDoctorInfo;

public class M08_I27_Docr_Info_List extends ActivityParent implements
		OnClickListener {

	private Button btnBack;
	private TextView txtTitle;
	private ListView lstDoctorList;
	private String hospitalId;
	private String hospitalName;
	private String divId;
	private String divCName;
	/**
	 * Filled by the worker thread in loadDoctors. The adapter and the item click listener both
	 * index it by list position, so it must be set before the adapter is installed.
	 */
	private CDoctorInfo[] doctors;
	private ProgressDialog progressDialog;

	private DoctorAdapter doctorAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m08_i27_doct_info_list);

		Bundle b = this.getIntent().getExtras();
		// The extras "hospital", "hospitalName", "divID" and "divCName" are the keys the
		// department list puts.
		hospitalId = b.getString("hospital");
		hospitalName = b.getString("hospitalName");
		divId = b.getString("divID");
		divCName = b.getString("divCName");
		
		btnBack = (Button) findViewById(R.id.btn_m08i27_back);
		btnBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_m08i27_title);
		txtTitle.setText(divCName);
		lstDoctorList = (ListView) findViewById(R.id.lst_m08i27_doctor_list);
		((Button) findViewById(R.id.btn_m08i27_main)).setOnClickListener(this);

		loadDoctors();

		lstDoctorList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView arg0, View arg1, int position,
					long arg3) {
				Bundle b = new Bundle();
				// The detail screen reads the hospital under "hospitalID", not under the
				// "hospital" key this screen got.
				b.putString("hospitalID", hospitalId);
				b.putString("hospitalName", hospitalName);
				b.putString("divID", divId);
				b.putString("divCName", divCName);
				b.putString("doctorCName", doctors[position].doctorCName);
				b.putString("doctorID", doctors[position].doctorID);

				Intent intent = new Intent(M08_I27_Docr_Info_List.this,
						M08_I28_Doctor_Info_Detail.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

	}

	private void loadDoctors() {
		final NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any errorCode other than the empty string is shown through
				// DateUtils.showErrorDialog with the client's code and message.
				if (!client.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							M08_I27_Docr_Info_List.this);
					DateUtils.showErrorDialog(
							M08_I27_Docr_Info_List.this.getApplicationContext(),
							client.errorCode, client.errorMessage, builder);
				} else {
					lstDoctorList.setAdapter(doctorAdapter);
					// When the division has no doctors, Err05 is shown after the empty adapter has
					// already been set.
					if (doctors.length == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								M08_I27_Docr_Info_List.this);
						DateUtils
								.showErrorDialog(M08_I27_Docr_Info_List.this
										.getApplicationContext(), "Err05", "",
										builder);
					}
					progressDialog.dismiss();
				}
			}
		};

		new Thread() {
			public void run() {
				doctors = client.getDoctors(hospitalId, divId);
				// The adapter is created before the message is sent, so the handler always finds
				// it assigned.
				doctorAdapter = new DoctorAdapter(M08_I27_Docr_Info_List.this);
				handler.sendEmptyMessage(0);
			}
		}.start();

	}

	private void goToHospitalMain() {
		Bundle b = new Bundle();
		b.putString("hospitalID", hospitalId);

		Intent intent = new Intent(this, M01_I03_HospitalMain.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m08i27_back:
			finish();
			break;
		case R.id.btn_m08i27_main:
			goToHospitalMain();
			break;
		}
	}

	private class DoctorAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DoctorAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Reads the outer doctors field directly, so the count follows the array loadDoctors
			// stored.
			return doctors.length;
		}

		/**
		 * No item objects or ids are exposed. Clicks are resolved by position against doctors
		 * instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DoctorViewHolder holder;

			// Rows are inflated once and then recycled. The holder kept in the tag avoids
			// repeating findViewById for every row.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.m08_i27_doct_info_list_item, null);

				holder = new DoctorViewHolder();
				holder.doctorNameView = (TextView) convertView
						.findViewById(R.id.txt_m08i27_doctorname);

				holder.doctorPhotoView = (ImageView) convertView
						.findViewById(R.id.img_m08i27_doctor_pic);

				convertView.setTag(holder);
			} else {
				holder = (DoctorViewHolder) convertView.getTag();
			}

			holder.doctorNameView.setText(doctors[position].doctorCName);

			String uri = doctors[position].doctorPhotoUrl;	
			// Photos are requested at 50 by 50 pixels. A recycled row registers its ImageView
			// under the new URL, so a download still running for the old URL is ignored.
			BitmapManager.INSTANCE.displayImage(uri, holder.doctorPhotoView, 50, 50);
				
			return convertView;
		}
	}

	public final class DoctorViewHolder {
		TextView doctorNameView;
		ImageView doctorPhotoView;
	}

	
	/**
	 * An enum with one constant, giving a single process-wide image loader. Every caller shares
	 * its maps and its thread pool.
	 */
	public enum BitmapManager {
        INSTANCE;

        /**
         * Maps each ImageView to the URL last requested for it. The weak keys let views that are
         * no longer referenced drop out.
         */
        private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
        private Bitmap placeholder;
        /**
         * Downloaded bitmaps keyed by URL. They are held through SoftReferences, so the garbage
         * collector can reclaim them under memory pressure. Pool threads write this map while the
         * calling thread reads it, hence the synchronized wrapper.
         */
        private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
        /**
         * At most five downloads run at once. Further tasks wait in the pool's queue.
         */
        private final ExecutorService pool = Executors.newFixedThreadPool(5);

        /**
         * Returns the image scaled to exactly x by y, ignoring aspect ratio (a 200x300 photo asked
         * at 50, 50 becomes 50x50), and caches it. It returns null and caches nothing if the
         * stream cannot be decoded or the URL is malformed or unreadable.
         */
        private Bitmap downloadBitmap(String url, int x, int y) {
                try {
	            	InputStream in = (InputStream) new URL(url).getContent();
	            	try {
	            	Bitmap d = BitmapFactory.decodeStream(in);
	                if (d == null) {
	                    return null;
	                }
	                Bitmap bm = Bitmap.createScaledBitmap(d, x, y, true);
	                cache.put(url, new SoftReference<Bitmap>(bm));
                    return bm;
	            	} finally {
	            		// The stream is closed on every path out of the inner block, including the
	            		// early null return.
	            		in.close();
	            	}
                } catch (MalformedURLException e) {
                        e.printStackTrace();
                } catch (IOException e) {
                        e.printStackTrace();
                }

                return null;
        }


        /**
         * Returns null both for unknown URLs and for entries whose bitmap was already reclaimed.
         * In either case displayImage falls back to a download.
         */
        public Bitmap getCachedBitmap(String url) {
                if (cache.containsKey(url)) {
                        return cache.get(url).get();
                }
                return null;
        }

        public void displayImage(String url, ImageView imageView, int x, int y) {
                // Recorded first, so a download already running for this view's previous URL finds
                // a different URL and leaves the view alone.
                imageViews.put(imageView, url);
                Bitmap bitmap = getCachedBitmap(url);

                if (bitmap != null) {
                        Log.d(null, "Item loaded from cache: " + url);
                        imageView.setImageBitmap(bitmap);
                } else {
                	
                        imageView.setImageBitmap(placeholder);
                        loadAsync(url, imageView, x, y);
                }
        }

        public void loadAsync(final String url, final ImageView view, final int x, final int y) {

                // The Handler binds to the looper of the calling thread. Here that is the UI
                // thread running getView, which is allowed to update the view.
                final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                                // Skip views that were recycled for another url meanwhile
                                String tag = imageViews.get(view);
                                if (tag != null && tag.equals(url)) {
                                        // A null obj means downloadBitmap returned nothing for
                                        // this URL.
                                        if (msg.obj != null) {
                                                view.setImageBitmap((Bitmap) msg.obj);
                                        } else {
                                                view.setImageBitmap(placeholder);
                                                Log.d(null, "fail " + url);
                                        }
                                }
                        }
                };

                pool.submit(new Runnable() {
                        @Override
                        public void run() {
                                final Bitmap bmp = downloadBitmap(url, x, y);
                                // A null bitmap is sent as well, so the handler also hears about
                                // failures.
                                Message message = Message.obtain();
                                message.obj = bmp;
                                Log.d(null, "Item downloaded: " + url);

                                handler.sendMessage(message);
                        }
                });
        }

}
	
}
