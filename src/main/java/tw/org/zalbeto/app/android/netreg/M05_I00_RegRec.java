/*
 * Shows every registration record stored in the local REG_RECORD table, newest first, and lets the
 * user delete records or start a quick registration from one. Each time getRegRec runs, it reloads
 * the regRec array and binds a fresh adapter, which reads regRec and isEdit to draw each row. In
 * edit mode, each confirmed delete only moves a record from regRec into the in-memory toDel array.
 * Pressing Save runs deleteRecords, which applies those deletes to the database, leaves edit mode
 * and reloads. The database handle opened in onCreate is shared by all methods and closed in
 * onDestroy.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import tw.org.zalbeto.app.android.dataclass.CRegRec;

public class M05_I00_RegRec extends ActivityParent implements
		View.OnClickListener {

	private SQLiteDatabase DB;
	private Button btnBack, btnEdit, btnSave;
	private ListView lstRegRec;
	/**
	 * Rows in display order; the adapter, deleteMenus and regByFR all index it by list position,
	 * so it must be rebuilt together with a new adapter whenever rows change.
	 */
	private CRegRec[] regRec;
	/**
	 * Read by the adapter in getView to choose between the delete and register buttons on each
	 * row.
	 */
	private boolean isEdit;
	// 即將刪除
	private CRegRec[] toDel;
	// 上次舊資料
	private CRegRec[] preDel;
	private String hospitalId = "";
	private String hospitalName="";
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back sends the hospital under the key "hospital" together with a button count of 8,
		// while toMainMenu sends it under "hospitalID".
		case R.id.btn_m05i00_back: {
			
			Bundle b = new Bundle();
			b.putString("hospital", hospitalId);
			b.putInt("buttonCount",8);
			
			Intent intent = new Intent(this,M01_I03_HospitalMain.class);
			intent.putExtras(b);
			startActivity(intent);
		}
			break;
		case R.id.btn_m05i00_main: {
			toMainMenu();
		}
			break;
		// Save is the only place where pending deletions reach the database.
		case R.id.btn_m05i00_save: {
			quitEditMode();
		}
			break;
		case R.id.btn_m05i00_edit: {
			toEditMode();
		}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m05_i00_reg_rec);

		// The activity must be started with extras, because getExtras returns null when the intent
		// carries none.
		Bundle extras = getIntent().getExtras();
		hospitalId = extras.getString("hospital");
		hospitalName = extras.getString("hospitalName");
		
		String dbname = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";
		// The handle stays open for the activity's whole life and is closed in onDestroy.
		DB = SQLiteDatabase.openOrCreateDatabase(dbname, null);

		btnBack = (Button) findViewById(R.id.btn_m05i00_back);
		btnBack.setOnClickListener(this);
		btnEdit = (Button) findViewById(R.id.btn_m05i00_edit);
		btnEdit.setOnClickListener(this);
		btnSave = (Button) findViewById(R.id.btn_m05i00_save);
		btnSave.setOnClickListener(this);

		Button btnMain = (Button) findViewById(R.id.btn_m05i00_main);
		btnMain.setOnClickListener(this);
		lstRegRec = (ListView) findViewById(R.id.lst_m05i00_reg_rec);

		// pre delete initial
		preDel = new CRegRec[0];
		// to delete initial
		toDel = new CRegRec[0];

		// get all record
		getRegRec();

	}

	@Override
	protected void onDestroy() {
		if (DB != null) {
			DB.close();
		}
		super.onDestroy();
	}

	/**
	 * toMainMenu
	 */
	private void toMainMenu() {
		Bundle b = new Bundle();
		b.putString("hospitalID", hospitalId);
		Intent intent = new Intent(this, M01_I03_HospitalMain.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * toEditMode
	 */
	private void toEditMode() {
		// isEdit must be set before getRegRec, because the new adapter reads it when it draws the
		// rows.
		this.isEdit = true;

		btnEdit.setVisibility(View.GONE);
		btnSave.setVisibility(View.VISIBLE);

		// Reloading rebuilds the adapter so that every row now shows its delete button.
		getRegRec();
	}

	private void quitEditMode() {
		// delete records from database
		deleteRecords();

		// Deletes run before the reload, so the removed rows do not come back from the database.
		this.isEdit = false;

		btnEdit.setVisibility(View.VISIBLE);
		btnSave.setVisibility(View.GONE);

		getRegRec();
	}

	// asks for confirmation before marking a record for deletion
	private void removeRegRec(final int index) {
		// Only the positive button marks the record; the negative listener does nothing and just
		// closes the dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(this.getResources().getString(R.string.RegRecDeleteMessage));

		b.setPositiveButton(this.getResources()
				.getString(R.string.sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int i) {
				deleteMenus(index);
			}
		});

		b.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});

		b.create();
		b.show();

	}

	// moves the record into the pending-delete list and refreshes the list view
	private void deleteMenus(int index) {
		// preDel is reused as scratch space, first for the old toDel and then for the old regRec.
		// Example: with toDel of length 1, regRec of length 4 and index 2, toDel grows to length 2
		// with the chosen record last, and regRec shrinks to 3, where old positions 0 and 1 stay
		// and old position 3 moves to 2.
		this.preDel = this.toDel;
		this.toDel = new CRegRec[this.preDel.length + 1];

		for (int i = 0; i < this.preDel.length; i++) {
			this.toDel[i] = this.preDel[i];
		}
		this.toDel[this.toDel.length - 1] = this.regRec[index];

		this.preDel = this.regRec;

		this.regRec = new CRegRec[this.regRec.length - 1];

		for (int i = 0; i < this.preDel.length; i++) {
			if (i != index) {

				int arrayIndex = i;
				// Entries after the removed one shift down by one slot, which closes the gap.
				if (i > index) {
					arrayIndex = i - 1;
				}
				this.regRec[arrayIndex] = this.preDel[i];
			}
		}

		// A new adapter is bound so that the index captured by each row's click listeners matches
		// the shrunken regRec.
		RegRecAdapter adapter = new RegRecAdapter(this);
		lstRegRec.setAdapter(adapter);
	}

	private void deleteRecords() {
		for (int i = 0; i < this.toDel.length; i++) {

			// A row is matched on five columns, and every table row that shares all five values is
			// removed.
			String deleteStr = "DELETE FROM REG_RECORD WHERE HOSPITAL=?"
			+ " AND DEPTCODE=?"
					+ " AND DATE=?"
					+ " AND DOCTORID=?"
					+ " AND IDNAMBER=? ";
			// A failed delete is printed and the loop goes on to the next pending record.
			try {
				DB.execSQL(deleteStr, new Object[] {
						String.valueOf(this.toDel[i].HospitalID),
						String.valueOf(this.toDel[i].DEPTCODE),
						String.valueOf(this.toDel[i].DATE),
						String.valueOf(this.toDel[i].DOCTORID),
						String.valueOf(this.toDel[i].IDNAMBER) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Clearing the list stops a later Save from sending the same deletes again.
		this.toDel = new CRegRec[0];

	}

	/**
	 * 從DATABASE取得資料
	 * getRegRec
	 */
	private void getRegRec() {
		// 指定大小
		this.regRec = new CRegRec[0];

		String SQL;
		// Every row is read regardless of hospitalId, ordered by REC_DATETIME descending.
		SQL = "select * from REG_RECORD "; 
		SQL+= " ORDER BY REC_DATETIME DESC ";

		Cursor rs = this.DB.rawQuery(SQL, null);

		// With no rows, regRec stays at length zero and the list shows nothing.
		if (rs.moveToFirst()) {
			this.regRec = new CRegRec[rs.getCount()];

			for (int ii = 0; ii < rs.getCount(); ii++) {

				CRegRec firstRegRec = new CRegRec();

				int idxDeptCode = rs.getColumnIndex("DEPTCODE");
				firstRegRec.DEPTCODE = rs.getString(idxDeptCode);

				int idxBirthday = rs.getColumnIndex("BIRTHDAY");
				firstRegRec.BIRTHDAY = rs.getString(idxBirthday);

				int idxDate = rs.getColumnIndex("DATE");
				firstRegRec.DATE = rs.getString(idxDate);

				int idxDeptName = rs.getColumnIndex("DEPTNAME");
				firstRegRec.DEPTNAME = rs.getString(idxDeptName);

				int idxDoctor = rs.getColumnIndex("DOCTOR");
				firstRegRec.DOCTOR = rs.getString(idxDoctor);

				int idxDoctorId = rs.getColumnIndex("DOCTORID");
				firstRegRec.DOCTORID = rs.getString(idxDoctorId);

				int idxIdNumber = rs.getColumnIndex("IDNAMBER");
				firstRegRec.IDNAMBER = rs.getString(idxIdNumber);

				int idxOpdTimeId = rs.getColumnIndex("OPDTIMEID");
				firstRegRec.OPDTIMEID = rs.getString(idxOpdTimeId);

				int idxUserName = rs.getColumnIndex("USERNAME");
				firstRegRec.USERNAME = rs.getString(idxUserName);

				int idxIdType = rs.getColumnIndex("IDTYPE");
				firstRegRec.IDTYPE = rs.getString(idxIdType);
				
				int idxPatNumber = rs.getColumnIndex("PATNUMBER");
				firstRegRec.patNumber = rs.getString(idxPatNumber);

				int idxIsFirst = rs.getColumnIndex("ISFIRST");
				firstRegRec.isFirst = rs.getString(idxIsFirst);
				
				int idxHospital = rs.getColumnIndex("HOSPITAL");
				firstRegRec.HospitalID = rs.getString(idxHospital);
				
				// The array is filled in cursor order, so position 0 is the newest record.
				this.regRec[ii] = firstRegRec;

				rs.moveToNext();
			}
		}
		// The cursor is closed before the list is rebound.
		rs.close();

		// 宣告並指定adapter
		RegRecAdapter adapter = new RegRecAdapter(this);
		lstRegRec.setAdapter(adapter);
	}

	// opens a quick registration prefilled from the selected record
	private void regByFR(int index) {
		Bundle b = new Bundle();
		String hospitalName = "";
		// hospital_id and hospital_name are parallel arrays matched by index; the name stays empty
		// if no id matches, and the last match wins.
		String strHostpitals[] = this.getResources().getStringArray(R.array.hospital_id);
		String strHostpitalsName[] = this.getResources().getStringArray(R.array.hospital_name);
		for(int i=0 ;i<strHostpitals.length;i++){
			if(regRec[index].HospitalID.toString().equals(strHostpitals[i])){
				hospitalName = strHostpitalsName[i];
			}
		}
		b.putString("hospitalID", regRec[index].HospitalID.toString());
		b.putString("hospitalName", hospitalName);
		b.putString("divID", this.regRec[index].DEPTCODE);
		b.putString("IDType", this.regRec[index].IDTYPE);
		b.putString("divCName", this.regRec[index].DEPTNAME);
		b.putString("doctorCName", this.regRec[index].DOCTOR);
		b.putString("doctorID", this.regRec[index].DOCTORID);
		// The patNumber field is sent under the key "IDNAMBER".
		b.putString("IDNAMBER", this.regRec[index].patNumber);
		b.putString("BIRTHDAY", this.regRec[index].BIRTHDAY);
		b.putString("USERNAME", this.regRec[index].USERNAME);
		b.putString("isFirst", this.regRec[index].isFirst);
		
		// Date, time, room, memo and sub-doctor are left empty, and isQuick is set to "Y".
		b.putString("OPDDate", "");
		b.putString("OPDTimeID", "");
		
		b.putString("roomCName", "");
		b.putString("roomID", "");
		b.putString("memo", "");
		b.putString("subDoctorID", "");
		b.putString("isQuick", "Y");

		Intent intent = new Intent(this, M03_I16_Reg_Register.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	// RegRec Listview Adapter
	private class RegRecAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public RegRecAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count is read from regRec on every call, so it reflects whatever array is
			// current.
			return regRec.length;
		}

		@Override
		public Object getItem(int item) {
			// The code shown never uses getItem or getItemId; they return null and 0.
			return null;
		}

		@Override
		public long getItemId(int Id) {
			return 0;
		}

		@Override
		public View getView(final int index, View convert, ViewGroup viewGroup) {

			// holder
			RegRecViewHolder holder;

			// A new row is inflated and its views are cached in a holder only when no recycled
			// view is supplied; a recycled row reuses the holder stored in its tag.
			if (convert == null) {
				convert = mInflater
						.inflate(R.layout.m05_i00_reg_rec_item, null);
				holder = new RegRecViewHolder();

				holder.deptText = (TextView) convert
						.findViewById(R.id.txt_m05i00dept);
				holder.dateText = (TextView) convert
						.findViewById(R.id.txt_m05i00_OPDDate);
				holder.doctorText = (TextView) convert
						.findViewById(R.id.txt_m05i00_doctor);

				holder.timeID = (Button) convert
						.findViewById(R.id.btn_m05i00_delete);
				holder.regByFR = (Button) convert
						.findViewById(R.id.btn_m05i00_reg);

				holder.nameText = (TextView) convert
						.findViewById(R.id.txt_m05i00_name);

				convert.setTag(holder);
			} else {
				holder = (RegRecViewHolder) convert.getTag();
			}

			String strDate = "";

			// The stored DATE is formatted for display through DateUtils with the pattern
			// yyyy/MM/dd.
			strDate = DateUtils.formatDateWithWeekday(
					getApplicationContext(),
					regRec[index].DATE, "yyyy/MM/dd",
					99);

			holder.dateText.setText(strDate);
			holder.doctorText.setText(regRec[index].DOCTOR);
			holder.deptText.setText(regRec[index].DEPTNAME);
			//如果判斷USERNAME為空或等於(原註冊類型為舊資料)則顯示IDNAMBER前5碼.
			String hName= "";
			String strHostpitals[] = getResources().getStringArray(R.array.hospital_id);
			String strHostpitalsName[] = getResources().getStringArray(R.array.hospital_name);
			for(int i=0 ;i<strHostpitals.length;i++){
				if(regRec[index].HospitalID.toString().equals(strHostpitals[i])){
					hName = strHostpitalsName[i];
				}
			}
			
			// When USERNAME is empty or equals the FirstTimeReg text, the row shows the hospital
			// name, that text and the first five characters of IDNAMBER followed by "...", so
			// "A123456789" becomes "A1234...". Otherwise it shows USERNAME with every "null"
			// substring removed.
			if(regRec[index].USERNAME.toString().equals("")||regRec[index].USERNAME.toString().trim().equals(convert.getResources().getString(R.string.FirstTimeReg))){
				holder.nameText.setText(hName+"("+convert.getResources().getString(R.string.FirstTimeReg)+regRec[index].IDNAMBER.toString().substring(0,5)+"..."+")");
			}else{
				holder.nameText.setText(hName+"("+regRec[index].USERNAME.toString().replace("null", "")+")");
			}

			// edit mode shows the delete button instead of the register button
			if (isEdit) {
				holder.timeID.setVisibility(View.VISIBLE);
				holder.regByFR.setVisibility(View.GONE);
			} else {
				holder.timeID.setVisibility(View.GONE);
				holder.regByFR.setVisibility(View.VISIBLE);
			}

			// Listeners are set again on every call, because a recycled view may have belonged to
			// another position; each one captures the final index.
			holder.timeID.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeRegRec(index);
				}
			});

			holder.regByFR.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					regByFR(index);
				}
			});
			return convert;
		}

	}

	/**
	 * timeID holds the row's delete button and regByFR holds its quick-register button.
	 */
	public final class RegRecViewHolder {
		TextView dateText;
		TextView deptText;
		TextView doctorText;
		TextView nameText;
		Button timeID;
		Button regByFR;
	}
}
