/*
 * Shows a list of drugs passed in through the launching intent, grouped under header rows by
 * department ID and MMO number. On creation the views are bound first, then the drug array is
 * read, sorted by that group key and flattened into one list of header rows and drug rows. A
 * two-type adapter draws that list. Tapping a drug row opens a detail screen with that drug's
 * fields, and the back button closes the activity.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import tw.org.zalbeto.app.android.dataclass.CDrugList;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.Model.SingleLineTextView;
import tw.org.zalbeto.app.android.netreg.R;

public class M14_I02_Med_Notification_02 extends ActivityParent implements
		View.OnClickListener {

	/**
	 * Sorted in place by buildRows, so after loading its order is the group-key order, not the
	 * order the intent supplied.
	 */
	private CDrugList[] drugs;
	private ListView listView;
	/**
	 * Flat list of DrugRow objects whose indexes match list view positions; both the adapter and
	 * openDetail index into it directly.
	 */
	private List rows = new ArrayList();
	private String hospitalId;

	/**
	 * Copies every drug field into a row. A header row gets the full data of the first drug in its
	 * group, which is where the adapter reads the header's department name and MMO number from.
	 */
	private DrugRow createRow(CDrugList drug, boolean isGroup) {
		DrugRow drugRow = new DrugRow();
		drugRow.medCode = drug.MedCode;
		drugRow.productName = drug.ProductName;
		drugRow.chineseName = drug.ChineseName;
		drugRow.dosageForm = drug.DosageForm;
		drugRow.usageAndDosage = drug.UsageAndDosage;
		drugRow.usage = drug.Usage;
		drugRow.day = drug.Day;
		drugRow.deptName = drug.DEPT_NAME;
		drugRow.deptId = drug.DEPT_ID;
		drugRow.userName = drug.USER_NAME;
		drugRow.time = drug.Time;
		drugRow.mmoNo = drug.MMO_NO;
		drugRow.mmoDate = drug.MMODate;
		drugRow.isGroupHeader = isGroup;
		return drugRow;
	}

	private void loadIntentData() {
		// Fetch intent extras (hospitalID)
		// Fetch list of drugs from intent
		Intent i = getIntent();

		Bundle ex = i.getExtras();
		hospitalId = ex.getString("hospitalID");

		Parcelable[] data = i.getParcelableArrayExtra("myData");
		// Converts the Parcelable[] into a typed CDrugList[]. The intent must carry "myData", and
		// every element must be a CDrugList, or this call throws.
		drugs = Arrays.copyOf(data, data.length, CDrugList[].class);

		if (drugs == null)
			return;
		// Rows must exist before the adapter is created, because the adapter reads the rows list
		// for its count and views.
		buildRows();

		if (rows == null)
			return;
		NotificationAdapter dataList = new NotificationAdapter(this);
		listView.setAdapter(dataList);
	}

	private void bindViews() {
		// Bind controls with objects
		listView = (ListView) findViewById(R.id.list_view);
		// The clicked position indexes rows, so it can be a header position as well as a drug
		// position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				openDetail(position);
			}
		});

		// Bind button click event on controls
		Button back = (Button) findViewById(R.id.btn_back);
		back.setOnClickListener(this);
	}

	/**
	 * Sorting puts drugs with equal keys next to each other, so one pass comparing each drug with
	 * the previous one finds the group boundaries. For keys A1, A1, B2 the rows become header(A1),
	 * drug, drug, header(B2), drug, which is five rows.
	 */
	private void buildRows() {
		Arrays.sort(drugs, new GroupKeyComparator());
		rows = new ArrayList();
		for (int i = 0; i < drugs.length; i++) {
			// The first drug always starts a group, so it adds a header row followed by its own
			// drug row.
			if (i == 0) {
				rows.add(createRow(drugs[i], true));
				rows.add(createRow(drugs[i], false));
				continue;
			}
			String prevKey = drugs[i - 1].DEPT_ID + drugs[i - 1].MMO_NO;
			String currKey = drugs[i].DEPT_ID + drugs[i].MMO_NO;
			if (currKey.equals(prevKey)) {
				rows.add(createRow(drugs[i], false));
			} else {
				rows.add(createRow(drugs[i], true));
				rows.add(createRow(drugs[i], false));
			}
		}
		Log.v("", "");
	}

	private void openDetail(int position) {
		// Taps on header rows do nothing. Only a drug row passes its fields, plus the hospital ID,
		// to the detail activity under these keys.
		if (!((DrugRow) rows.get(position)).isGroupHeader) {
			Bundle bundle = new Bundle();
			bundle.putString("hospitalID", hospitalId);
			bundle.putString("MedCode", ((DrugRow) rows.get(position)).medCode);
			bundle.putString("ProductName",
					((DrugRow) rows.get(position)).productName);
			bundle.putString("ChineseName",
					((DrugRow) rows.get(position)).chineseName);
			bundle.putString("DosageForm",
					((DrugRow) rows.get(position)).dosageForm);
			bundle.putString("UsageAndDosage",
					((DrugRow) rows.get(position)).usageAndDosage);
			bundle.putString("Usage", ((DrugRow) rows.get(position)).usage);
			bundle.putString("Day", ((DrugRow) rows.get(position)).day);
			bundle.putString("DEPT_NAME",
					((DrugRow) rows.get(position)).deptName);
			bundle.putString("DEPT_ID", ((DrugRow) rows.get(position)).deptId);
			bundle.putString("userName",
					((DrugRow) rows.get(position)).userName);
			ArrayList<DrugRow> DrugList = new ArrayList();
			bundle.putString("Time", ((DrugRow) rows.get(position)).time);
			bundle.putString("MMO_NO", ((DrugRow) rows.get(position)).mmoNo);
			bundle.putString("MMODate", ((DrugRow) rows.get(position)).mmoDate);
			Intent intent = new Intent(context,
					M14_I02_Med_Notification_03.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Run methods based on button click
		switch (v.getId()) {
		// Closing the activity returns to whatever screen launched it.
		case R.id.btn_back:
			finish();
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m14_i02_med_notification_02);

		// bindViews has to run first, because loadIntentData sets the adapter on listView and
		// fails if listView is still null.
		bindViews();
		loadIntentData();
	}

	/**
	 * Reads the activity's rows list directly. Reporting two view types lets ListView recycle
	 * header and drug views separately, so a convertView passed to getView always has the layout
	 * for that row's type.
	 */
	private class NotificationAdapter extends BaseAdapter {
		private final int typeGroup = 0;
		private final int typeItem = 1;

		private LayoutInflater inflater;

		public NotificationAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (((DrugRow) rows.get(position)).isGroupHeader) {
				return typeGroup;
			} else {
				return typeItem;
			}
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = this.getItemViewType(position);

			switch (type) {
			case typeGroup:
				ViewHolder holder;
				// A recycled view already holds a ViewHolder tag for the same layout, so its
				// fields are looked up only when the view is first inflated.
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.layout_med_notification_group, null);
					holder = new ViewHolder();
					holder.deptView = (SingleLineTextView) convertView
							.findViewById(R.id.groupDept);
					holder.mmoNoView = (SingleLineTextView) convertView
							.findViewById(R.id.groupMMNO);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.deptView.setText(((DrugRow) rows.get(position)).deptName);
				holder.mmoNoView.setText(((DrugRow) rows.get(position)).mmoNo);
				break;
			case typeItem:
				ViewHolder holder2;
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.layout_med_notification, null);

					holder2 = new ViewHolder();
					holder2.chineseNameView = (SingleLineTextView) convertView
							.findViewById(R.id.ChineseName);
					holder2.productNameView = (SingleLineTextView) convertView
							.findViewById(R.id.ProDuctName);

					convertView.setTag(holder2);
				} else {
					holder2 = (ViewHolder) convertView.getTag();
				}
				holder2.chineseNameView
						.setText(((DrugRow) rows.get(position)).chineseName);
				holder2.productNameView
						.setText(((DrugRow) rows.get(position)).productName);
				break;
			}

			return convertView;
		}

	}

	/**
	 * Both layouts share this holder. Header views fill only deptView and mmoNoView, and drug
	 * views fill only chineseNameView and productNameView.
	 */
	public final class ViewHolder {
		SingleLineTextView chineseNameView;
		SingleLineTextView productNameView;
		SingleLineTextView mmoNoView;
		SingleLineTextView deptView;
	}

	/**
	 * Orders drugs by plain string comparison of DEPT_ID followed by MMO_NO, which is the same key
	 * buildRows uses to detect group changes.
	 */
	class GroupKeyComparator implements Comparator {
		public int compareKeys(CDrugList item1, CDrugList item2) {
			String key1 = item1.DEPT_ID + item1.MMO_NO;
			String key2 = item2.DEPT_ID + item2.MMO_NO;
			return key1.compareTo(key2);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareKeys((CDrugList) o1, (CDrugList) o2);
		}
	}

	private class DrugRow {
		private String medCode;
		private String productName;
		private String chineseName;
		private String dosageForm;
		private String usageAndDosage;
		private String usage;
		private String day;
		private String deptName;
		private String deptId;
		private String userName;
		private String time;
		private String mmoNo;
		private String mmoDate;
		/**
		 * True for the extra row inserted at the start of each group. This flag picks the view
		 * type and decides whether a tap opens the detail screen.
		 */
		private boolean isGroupHeader;
	}
}
