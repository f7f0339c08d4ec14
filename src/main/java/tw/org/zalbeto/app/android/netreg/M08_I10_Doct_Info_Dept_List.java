/*
 * Shows a hospital's departments as an expandable list and loads each department's divisions only
 * when its group is first clicked. onCreate reads the hospital id and name from the intent.
 * loadDepartments then fetches the departments on a plain Thread. A click on a group runs
 * loadDivisions for that department. Each worker thread writes the shared fields (deptInfos,
 * divisionsArray, groupData, childData, deptAdapter) and then messages a Handler made on the UI
 * thread, which installs the adapter and dismisses the progress dialog. Tapping a division opens
 * the doctor list for it, passing the hospital and division as intent extras.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.org.zalbeto.app.android.dataclass.CDeptInfo;
import tw.org.zalbeto.app.android.dataclass.CDivision;

public class M08_I10_Doct_Info_Dept_List extends ActivityParent implements
		OnClickListener {

	private ExpandableListView lst_m08i10_depr_list;
	private Button btnBack;

	private String hospitalId;
	private String hospitalName;

	private CDeptInfo[] deptInfos;
	private CDivision[] divisions;
	/**
	 * Divisions per department, indexed like deptInfos. A row stays null until loadDivisions has
	 * fetched that department, and onChildClick reads it by group and child position.
	 */
	private CDivision[][] divisionsArray;

	private ProgressDialog progressDialog;

	private SimpleExpandableListAdapter deptAdapter;
	/**
	 * One map per department holding DeptNameCHT, DeptCode and DeptNameEN. The adapter shows only
	 * DeptNameCHT.
	 */
	private List groupData;
	/**
	 * One list of child maps per group, at the same index as in groupData. An empty list marks a
	 * department whose divisions are not loaded yet or came back empty.
	 */
	private List childData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m08_i10_doct_info_dept_list);

		// getExtras() returns null when the intent carries no extras, so the caller has to pass
		// "hospital" and "hospitalName".
		Bundle b = this.getIntent().getExtras();
		hospitalId = b.getString("hospital");
		hospitalName = b.getString("hospitalName");

		btnBack = (Button) findViewById(R.id.btn_m08i10_back);
		btnBack.setOnClickListener(this);
		((Button) findViewById(R.id.btn_m08i10_main)).setOnClickListener(this);

		lst_m08i10_depr_list = (ExpandableListView) findViewById(R.id.lst_m08i10_depr_list);
		lst_m08i10_depr_list.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Bundle b = new Bundle();
				b.putString("hospital", hospitalId);
				b.putString("hospitalName", hospitalName);
				// Child positions match divisionsArray indexes because loadDivisions builds each
				// child list from its divisions array in the same order.
				b.putString("divID",
						divisionsArray[groupPosition][childPosition].divID);
				b.putString("divCName",
						divisionsArray[groupPosition][childPosition].divCName);

				Intent intent = new Intent(M08_I10_Doct_Info_Dept_List.this,
						M08_I27_Docr_Info_List.class);
				intent.putExtras(b);
				startActivity(intent);
				return false;
			}
		});
		lst_m08i10_depr_list.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false lets the list still toggle the group by default. loadDivisions
				// also expands the group once its data arrives.
				loadDivisions(groupPosition);
				return false;
			}
		});
		loadDepartments();

	}

	private void loadDepartments() {
		final NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true);
		// The Handler is created on the UI thread, so handleMessage runs there and may touch
		// views. The worker sends its empty message only after writing the fields read here.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any errorCode other than the empty string counts as a failed request. Its code
				// and message go to DateUtils.showErrorDialog.
				if (!client.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							M08_I10_Doct_Info_Dept_List.this);
					DateUtils.showErrorDialog(
							M08_I10_Doct_Info_Dept_List.this
									.getApplicationContext(), client.errorCode,
							client.errorMessage, builder);
				} else {
					lst_m08i10_depr_list.setAdapter(deptAdapter);
					progressDialog.dismiss();
					// A successful but empty result still gets a dialog, with the fixed code
					// Err05.
					if (deptInfos.length == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								M08_I10_Doct_Info_Dept_List.this);
						DateUtils
								.showErrorDialog(M08_I10_Doct_Info_Dept_List.this
										.getApplicationContext(), "Err05", "",
										builder);
					}
				}
			}
		};

		new Thread() {
			public void run() {
				deptInfos = client.getNetRegDeptInfos(hospitalId);

				// Sized to the department count. The inner arrays are filled later, one per
				// clicked group, by loadDivisions.
				divisionsArray = new CDivision[deptInfos.length][];

				groupData = new ArrayList();
				childData = new ArrayList();

				for (int i = 0; i < deptInfos.length; i++) {
					Map curGroupMap = new HashMap();
					curGroupMap.put("DeptNameCHT", deptInfos[i].DeptNameCHT);
					curGroupMap.put("DeptCode", deptInfos[i].DeptCode);
					curGroupMap.put("DeptNameEN", deptInfos[i].DeptNameEN);
					groupData.add(curGroupMap);

					// Children stay empty until the group is clicked
					List children = new ArrayList();
					childData.add(children);

					// The adapter is rebuilt on each pass, so after the loop it wraps the complete
					// groupData and childData. With zero departments the loop never runs, and
					// deptAdapter keeps whatever value it had.
					deptAdapter = new SimpleExpandableListAdapter(
							M08_I10_Doct_Info_Dept_List.this, groupData,
							R.layout.group, new String[] { "DeptNameCHT" },
							new int[] { R.id.groupto }, childData, R.layout.child,
							new String[] { "divCName" }, new int[] { R.id.childto });
				}

				handler.sendEmptyMessage(0);
			}
		}.start();

	}

	private void loadDivisions(final int position) {

		// Divisions already loaded for this group are reused without a request. A department whose
		// result was empty keeps an empty child list, so it is fetched again on every click.
		if (!((List) childData.get(position)).isEmpty()) {
			return;
		}

		final NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!client.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							M08_I10_Doct_Info_Dept_List.this);
					DateUtils.showErrorDialog(
							M08_I10_Doct_Info_Dept_List.this
									.getApplicationContext(), client.errorCode,
							client.errorMessage, builder);
				} else {
					lst_m08i10_depr_list.setAdapter(deptAdapter);
					progressDialog.dismiss();
					// An empty division list shows the fixed code Err06, but the group is still
					// expanded below.
					if (divisions.length == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								M08_I10_Doct_Info_Dept_List.this);
						DateUtils
								.showErrorDialog(M08_I10_Doct_Info_Dept_List.this
										.getApplicationContext(), "Err06", "",
										builder);
					}
					// Expanding and selecting the clicked group here keeps it open and in view
					// after setAdapter swapped in the rebuilt adapter.
					lst_m08i10_depr_list.expandGroup(position);
					lst_m08i10_depr_list.setSelection(position);
				}
			}
		};

		new Thread() {
			public void run() {

				// This reads deptInfos, so it needs loadDepartments to have finished. position is
				// both the group index and the deptInfos index.
				divisions = client.getDoctorDivisions(hospitalId,
						deptInfos[position].DeptCode);
				
				divisionsArray[position] = divisions;
				
				List children = new ArrayList();

				for (int i = 0; i < divisions.length; i++) {
					Map curChildMap = new HashMap();
					curChildMap.put("divID", divisions[i].divID);
					curChildMap.put("divCName", divisions[i].divCName);
					curChildMap.put("divEName", divisions[i].divEName);	
					children.add(curChildMap);
				}
				// The empty list is replaced at the same index in a copy, which keeps childData
				// aligned with groupData and leaves the list behind the current adapter untouched.
				List newChildData = new ArrayList(childData);
				newChildData.set(position, children);
				childData = newChildData;

				// A fresh adapter over the copied childData is built here, and the handler
				// installs it on the UI thread.
				deptAdapter = new SimpleExpandableListAdapter(
						M08_I10_Doct_Info_Dept_List.this, groupData,
						R.layout.group, new String[] { "DeptNameCHT" },
						new int[] { R.id.groupto }, childData, R.layout.child,
						new String[] { "divCName" }, new int[] { R.id.childto });

				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private void goToHospitalMain() {
		Bundle b = new Bundle();
		// The hospital main screen is given its id under "hospitalID", unlike the "hospital" key
		// this screen receives.
		b.putString("hospitalID", hospitalId);

		Intent intent = new Intent(this, M01_I03_HospitalMain.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m08i10_back:
			finish();
			break;
		case R.id.btn_m08i10_main:
			goToHospitalMain();
			break;
		}
	}

}
