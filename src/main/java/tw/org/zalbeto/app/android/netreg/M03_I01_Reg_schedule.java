/*
 * Shows a list of clinic sessions fetched from NetRegClient and opens the registration screen for
 * a session that can be booked. The "type" extra picks one of three loaders: by department, by
 * date or by doctor. Each loader shows a progress dialog, fetches rows and builds the adapter on a
 * worker thread, then signals a Handler that installs the adapter or shows an error dialog on the
 * UI thread. The fields schedules, items and adapter are written by that worker and read
 * afterwards by the Handler and the click handler. Changing the noon-type radio group reruns the
 * current loader with the new filter.
 */
package tw.org.zalbeto.app.android.netreg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tw.org.zalbeto.app.android.dataclass.CSchedule;
import tw.org.zalbeto.app.android.netreg.Model.MarQueeText;

//M03.I01
@SuppressLint("SimpleDateFormat")
public class M03_I01_Reg_schedule extends ActivityParent {
	/**
	 * Passed on to the registration page only outside "DOCT" mode; in that mode the row's own
	 * hospital is looked up instead.
	 */
	private String hospitalName;
	/**
	 * Expected to be "DEPT", "DATE" or "DOCT"; it selects the loader in loadSchedules and the
	 * hospital source in openRegisterPage.
	 */
	private String scheduleType;
	private String hospitalId;
	private String divisionId;
	private String divisionName;
	private String opdDate;
	private String doctorId;
	private String doctorName;
	/**
	 * Built by string concatenation in onCreate, so a missing extra becomes the text "null" and is
	 * treated like any value other than "Y", meaning a single-hospital query.
	 */
	private String doctorAllHospitals;
	private ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * One HashMap per schedule, keyed by the column names the SimpleAdapter binds; each load
	 * replaces the whole list.
	 */
	private ArrayList items;
	private SimpleAdapter adapter;

	public RadioGroup noonTypeGroup;

	public RadioButton noonType1Button;
	public RadioButton noonType2Button;
	public RadioButton noonType3Button;
	public RadioButton noonType4Button;

	/**
	 * Replaced by the worker thread on every load; rows are added to items in the same order, so a
	 * list position indexes this array directly.
	 */
	private CSchedule schedules[];
	
	private Button backButton;
	private TextView titleView;
	
	/**
	 * Sets the title for the mode and starts its loader; scheduleType must be non-null, and any
	 * other value leaves the title and list untouched.
	 */
	private void loadSchedules(){
		if (scheduleType.equals("DEPT")) {
			titleView.setText(divisionName);
			loadDeptSchedules();
		} else if (scheduleType.equals("DATE")){
			// The title shows opdDate reformatted by DateUtils with the pattern "yyyy/MM/dd".
			String currentDisplayDate = DateUtils.formatDateWithWeekday(this.getApplicationContext(), opdDate, "yyyy/MM/dd", 3);
			titleView.setText(currentDisplayDate);
			loadDateSchedules();
		} else if (scheduleType.equals("DOCT")) {
			titleView.setText(doctorName);
			loadDoctorSchedules();
		}
	}
	
	/**
	 * Loads a doctor's sessions, across every hospital when doctorAllHospitals is "Y", and labels
	 * each row with its hospital name in that case.
	 */
	private void loadDoctorSchedules(){
		final NetRegClient apiClient = new NetRegClient();

		progressDialog=ProgressDialog.show(this, "", getString(R.string.loading), true);
		// Created on the calling UI thread, so handleMessage runs there and may touch views; it
		// receives a single message once the worker has assigned schedules and adapter.
		final Handler uiHandler=new Handler(){
			public void handleMessage(Message msg) {
				// A non-empty errorCode from the client wins over any data; the list keeps
				// whatever adapter it had before.
				if(!apiClient.errorCode.equals("")){
					progressDialog.dismiss();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(M03_I01_Reg_schedule.this);
					DateUtils.showErrorDialog(getApplicationContext(), apiClient.errorCode, apiClient.errorMessage, alertDialog);
				} else {
					listView.setAdapter(adapter);
					listView.setTextFilterEnabled(true);
					progressDialog.dismiss();
					// An empty result still installs the empty adapter, clearing old rows, and
					// then reports code "Err05".
					if (schedules.length == 0) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(M03_I01_Reg_schedule.this);
						DateUtils.showErrorDialog(getApplicationContext(), "Err05", "", alertDialog);
					}
				}
			}
		};
	    
	    // 連線更新
	    new Thread(){
	    	public void run() {
	    		// Read on the worker thread at fetch time, so the filter is whatever button is
	    		// checked when the thread starts.
	    		String noonType = getSelectedNoonType();
	    		// "ALL" is sent in place of a hospital id to ask for every hospital's sessions.
	    		if(doctorAllHospitals.equals("Y")){
	    			//全院
	    			schedules = apiClient.getSchedulesByDoctor("ALL", "", doctorId, noonType);
	    		}else{
	    			//單院
	    			schedules = apiClient.getSchedulesByDoctor(hospitalId, "", doctorId, noonType);
	    		}
	       		items = new ArrayList<HashMap<String, Object>>();
	        	for(int i = 0; i < schedules.length; i++){   
	        		HashMap<String, Object> item = new HashMap<String, Object>();
		    		// 個別賦值顯示   
	        		item.put("OPDDate", schedules[i].OPDDate);  
	        		item.put("OPDTimeID", schedules[i].OPDTimeID);  
	        		item.put("DeptGroup", schedules[i].DeptGroup);  
	        		item.put("DeptCode", schedules[i].DeptCode);  
	        		item.put("roomID", schedules[i].roomID);
	        		item.put("roomCName", schedules[i].DeptNameCHT);
	        		item.put("roomEName", schedules[i].roomEName);
	        		item.put("doctorCName", schedules[i].doctorCName);
	        		item.put("doctoEName", schedules[i].doctoEName);
	        		item.put("status", schedules[i].status);
	        		item.put("DoctorID", schedules[i].DoctorID);
	        		item.put("subDoctorID", schedules[i].subDoctorID);
	        		item.put("subDoctorCName", schedules[i].subDoctorCName);
	        		item.put("subDoctorEName", schedules[i].subDoctorEName);
	        		item.put("isFull", schedules[i].isFull);
	        		String doctorName_show;
	    			int index = 0;
	    			String hospName = "";
	    			// hospital_id and hospital_name are parallel arrays: the name at the index of
	    			// the matching id is used.
	    			String hospital_id[] = getResources().getStringArray(R.array.hospital_id);
	    			String hospital_name[] = getResources().getStringArray(R.array.hospital_name);
	        		// The loop has no break, so the last matching id wins; with no match the label
	        		// ends in "()", for example "DoctorName_Show()".
	        		if(doctorAllHospitals.equals("Y")){
						for (index = 0; index < hospital_id.length; index++) {
							if (schedules[i].Hospital.equals(hospital_id[index])) {
								hospName = hospital_name[index];
							}
						}
	        			doctorName_show = schedules[i].DoctorName_Show+"("+hospName+")";   
	        		}else{
	        			doctorName_show = schedules[i].DoctorName_Show;
	        		}
	        		item.put("DoctorName_Show", doctorName_show);  
	        		item.put("StatusComment", schedules[i].StatusComment);
	        		item.put("DeptNote", schedules[i].DeptNote);  
	        		item.put("Hospital", schedules[i].Hospital);
	        		// The ">" marker is shown only for rows whose IsAvailable is the text "true",
	        		// the same test openRegisterPage uses before navigating.
	        		if("true".equals(schedules[i].IsAvailable)){
		        		item.put("Next", ">");
	        		}else{
		        		item.put("Next", "");
	        		}
	        		
		    		//替
	        		String str1 = "";
		    		// str1 starts with the substitute marker when IsTakePlace is "true"; a status
		    		// comment may be appended below.
		    		if(schedules[i].IsTakePlace.equals("true")){
		    			str1 = getString(R.string.strReplace);
		    		}
		    		if(schedules[i].status.equals("1")){
		    			item.put("replace", getString(R.string.strReplace));
		    		}else{
		    			// Outside status "1", the comment is appended when the session is full or
		    			// has status "2", "3" or "4"; for example IsTakePlace "true" with status
		    			// "2" and StatusComment "Paused" gives strReplace + " Paused".
		    			if("Y".equals(schedules[i].isFull)){
		    				//"已額滿"
		    				str1 += " "+schedules[i].StatusComment;
		    			}else if(schedules[i].status.equals("2")){
		    				str1 += " "+schedules[i].StatusComment;
		    			}else if(schedules[i].status.equals("3")){
		    				str1 += " "+schedules[i].StatusComment;
		    			}else if(schedules[i].status.equals("4")){
		    				str1 += " "+schedules[i].StatusComment;
		    			}
		    		}
	        		// The status text is red and the department note blue in one Spanned value,
	        		// which the ViewBinder below renders with its colors.
	        		item.put("replace", buildStatusText(str1, schedules[i].DeptNote));

	        		//顯示是否額滿
	        		if(schedules[i].isFull.equals("Y")){
		        		item.put("Full", schedules[i].StatusComment);
	        		}else{
		        		item.put("Full", "");
	        		}
	    			// OPDDate is expected as yyyyMMdd; if parsing fails, placeDate keeps the
	    			// current time, so the row shows today's date.
	    			DateFormat formatSource = new SimpleDateFormat("yyyyMMdd");
	    			Date placeDate = new Date();
	    			try {
	    				placeDate = formatSource.parse(schedules[i].OPDDate);
	    			} catch (ParseException e) {
	    				e.printStackTrace();
	    			}
	        		item.put("OPDDateDisplay", formatDateWithWeekday(placeDate));  

	        		items.add(item);
	        	}

	        	// create the list item mapping
	    		adapter = new SimpleAdapter(
	    				M03_I01_Reg_schedule.this, 
	    				items,
	    				R.layout.m03_i01_reg_schedule_item,
	    				new String[] { "DoctorName_Show", "roomCName", "replace", "Full", "Next", "OPDDateDisplay" }, 
	    				new int[] { R.id.txt_m03i01_Doctor, R.id.txt_m03i01_roomName, R.id.txt_m03i01_Replace, R.id.txt_m03i01_Full, R.id.txt_m03i01_Next, R.id.txt_m03i01_date }
	    		);	

	    		// Spanned values are set as-is to keep their HTML styling; anything else goes
	    		// through String.valueOf, so a null shows as "null". Returning true skips the
	    		// default binding, so every bound view must be a TextView.
	    		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {   
	    		    public boolean setViewValue(View view, Object data,   
	    		            String textRepresentation) {   
	    		        //判斷是否為我們要處理的物件   
	    		        if(data instanceof Spanned && (view instanceof TextView)){   
	    		            TextView iv = (TextView) view;   
	    		            Spanned bitmap = (Spanned) data;   
	    		            iv.setText(bitmap);
	    		            return true;   
	    		        }else{   
	    		            TextView iv = (TextView) view;   
	    		            iv.setText(String.valueOf(data));   
	    		            return true;   
	    		        }   
	    		    }   
	    		});   

	    		// Must stay the last step: the Handler reads schedules and adapter as soon as this
	    		// message arrives.
	    		uiHandler.sendEmptyMessage(0);
	    	}
	    }.start();
	}

	/**
	 * Loads the sessions of one division on opdDate; the flow matches loadDoctorSchedules, but the
	 * room column binds "room_display" and no hospital label is added.
	 */
	private void loadDateSchedules(){

		final NetRegClient apiClient = new NetRegClient();

		progressDialog=ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler uiHandler=new Handler(){
			public void handleMessage(Message msg) {
				if(!apiClient.errorCode.equals("")){
					progressDialog.dismiss();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(M03_I01_Reg_schedule.this);
					DateUtils.showErrorDialog(getApplicationContext(), apiClient.errorCode, apiClient.errorMessage, alertDialog);
				} else {
					listView.setAdapter(adapter);
					listView.setTextFilterEnabled(true);
					progressDialog.dismiss();
					if (schedules.length == 0) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(M03_I01_Reg_schedule.this);
						DateUtils.showErrorDialog(getApplicationContext(), "Err05", "", alertDialog);
					}
				}
			}
		};
	    
	    // 連線更新
	    new Thread(){
	    	public void run() {
	    		String noonType = getSelectedNoonType();
	    		// Sends hospital, division, date and noon type in that order.
	    		schedules = apiClient.getSchedulesByRegDate(hospitalId, divisionId, opdDate, noonType);
	       		items = new ArrayList<HashMap<String, Object>>();
	        	for(int i = 0; i < schedules.length; i++){  
	        		HashMap<String, Object> item = new HashMap<String, Object>();
	        		// 個別賦值顯示   
	        		item.put("OPDDate", schedules[i].OPDDate);  
	        		item.put("OPDTimeID", schedules[i].OPDTimeID);  
	        		item.put("roomID", schedules[i].roomID);
	        		item.put("roomCName", schedules[i].DeptNameCHT);
	        		item.put("roomEName", schedules[i].roomEName);
	        		item.put("doctorCName", schedules[i].doctorCName);
	        		item.put("doctoEName", schedules[i].doctoEName);
	        		item.put("status", schedules[i].status);
	        		item.put("DoctorID", schedules[i].DoctorID);
	        		item.put("subDoctorID", schedules[i].subDoctorID);
	        		item.put("subDoctorCName", schedules[i].subDoctorCName);
	        		item.put("subDoctorEName", schedules[i].subDoctorEName);
	        		item.put("isFull", schedules[i].isFull);
	        		item.put("DoctorName_Show", schedules[i].DoctorName_Show);
	        		item.put("StatusComment", schedules[i].StatusComment);
	        		if("true".equals(schedules[i].IsAvailable)){
		        		item.put("Next", ">");
	        		}else{
		        		item.put("Next", "");
	        		}
	        		
	        		item.put("room_display", schedules[i].DeptNameCHT);
		    		//替
	        		String str1 = "";
		    		if(schedules[i].IsTakePlace.equals("true")){
		    			str1 = getString(R.string.strReplace);
		    		}
	        		item.put("replace", "");
	        		
		    		if(schedules[i].status.equals("1")){
		    			item.put("replace", getString(R.string.strReplace));
		    		}else{
		    			if("Y".equals(schedules[i].isFull)){
		    				//"已額滿"
		    				str1 += " "+schedules[i].StatusComment;
		    			}else if(schedules[i].status.equals("2")){
		    				str1 += " "+schedules[i].StatusComment;
		    			}else if(schedules[i].status.equals("3")){
		    				str1 += " "+schedules[i].StatusComment;
		    			}else if(schedules[i].status.equals("4")){
		    				str1 += " "+schedules[i].StatusComment;
		    			}
		    		}
	        		item.put("replace", buildStatusText(str1, schedules[i].DeptNote));
		    		
	        		if(schedules[i].isFull.equals("Y")){
		        		item.put("Full", schedules[i].StatusComment);
	        		}else{
		        		item.put("Full", "");
	        		}
	    			DateFormat formatSource = new SimpleDateFormat("yyyyMMdd");
	    			Date placeDate = new Date();
	    			try {
	    				placeDate = formatSource.parse(schedules[i].OPDDate);
	    			} catch (ParseException e) {
	    		        e.printStackTrace();
	    			}
	        		item.put("OPDDateDisplay", formatDateWithWeekday(placeDate));

	        		items.add(item);
	        	}

	    		// create the list item mapping
	    		adapter = new SimpleAdapter(
	    				M03_I01_Reg_schedule.this,
	    				items,
	    				R.layout.m03_i01_reg_schedule_item,
	    				new String[] { "DoctorName_Show", "room_display", "replace", "Full", "Next", "OPDDateDisplay" }, 
	    				new int[] { R.id.txt_m03i01_Doctor, R.id.txt_m03i01_roomName, R.id.txt_m03i01_Replace, R.id.txt_m03i01_Full, R.id.txt_m03i01_Next, R.id.txt_m03i01_date }
	    		);

	    		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {   
	    		    public boolean setViewValue(View view, Object data,   
	    		            String textRepresentation) {   
	    		        //判斷是否為我們要處理的物件   
	    		        if(data instanceof Spanned && (view instanceof TextView)){   
	    		            TextView iv = (TextView) view;   
	    		            Spanned bitmap = (Spanned) data;   
	    		            iv.setText(bitmap);
	    		            return true;   
	    		        }else{   
	    		            TextView iv = (TextView) view;   
	    		            iv.setText(String.valueOf(data));   
	    		            return true;   
	    		        }   
	    		    }   
	    		});   

	    		uiHandler.sendEmptyMessage(0);
	    	}
	    }.start();
	}

	/**
	 * Loads every session of one division in the current hospital; same threading and row building
	 * as the other two loaders.
	 */
	private void loadDeptSchedules() {
		final NetRegClient apiClient = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!apiClient.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(M03_I01_Reg_schedule.this);
					DateUtils.showErrorDialog(getApplicationContext(), apiClient.errorCode, apiClient.errorMessage, alertDialog);
				} else {
					listView.setAdapter(adapter);
					listView.setTextFilterEnabled(true);
					progressDialog.dismiss();
					if (schedules.length == 0) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(M03_I01_Reg_schedule.this);
						DateUtils.showErrorDialog(getApplicationContext(), "Err05", "", alertDialog);
					}
				}
			}
		};

		// 連線更新
		new Thread() {
			public void run() {
				String noonType = getSelectedNoonType();
				// The argument order here differs: noon type comes before the division id.
				schedules = apiClient.getSchedulesByDept(hospitalId, noonType, divisionId);
				items = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < schedules.length; i++) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					// 個別賦值顯示
					item.put("OPDDate", schedules[i].OPDDate);
					item.put("OPDTimeID", schedules[i].OPDTimeID);
					item.put("roomID", schedules[i].roomID);
					item.put("roomCName", schedules[i].DeptNameCHT);
					item.put("roomEName", schedules[i].roomEName);
					item.put("doctorCName", schedules[i].doctorCName);
					item.put("DoctorID", schedules[i].DoctorID);
					item.put("doctoEName", schedules[i].doctoEName);
					item.put("status", schedules[i].status);
					item.put("subDoctorID", schedules[i].subDoctorID);
					item.put("subDoctorCName", schedules[i].subDoctorCName);
					item.put("subDoctorEName", schedules[i].subDoctorEName);
					item.put("isFull", schedules[i].isFull);
					item.put("DoctorName_Show", schedules[i].DoctorName_Show);
					item.put("StatusComment", schedules[i].StatusComment);
					if ("true".equals(schedules[i].IsAvailable)) {
						item.put("Next", ">");
					} else {
						item.put("Next", "");
					}
					item.put("room_display", schedules[i].DeptNameCHT);
					// 替
					String str1 = "";
					if (schedules[i].IsTakePlace.equals("true")) {
						str1 = getString(R.string.strReplace);
					}
					if (schedules[i].status.equals("1")) {
						item.put("replace", getString(R.string.strReplace));
					} else {
						if ("Y".equals(schedules[i].isFull)) {
							// "已額滿"
							str1 += " " + schedules[i].StatusComment;
						} else if (schedules[i].status.equals("2")) {
							str1 += " " + schedules[i].StatusComment;
						} else if (schedules[i].status.equals("3")) {
							str1 += " " + schedules[i].StatusComment;
						} else if (schedules[i].status.equals("4")) {
							str1 += " " + schedules[i].StatusComment;
						}
					}

					item.put("replace", buildStatusText(str1, schedules[i].DeptNote));

					if (schedules[i].isFull.equals("Y")) {
						item.put("Full", schedules[i].StatusComment);
					} else {
						item.put("Full", "");
					}
					DateFormat formatSource = new SimpleDateFormat("yyyyMMdd");
					Date placeDate = new Date();
					try {
						placeDate = formatSource.parse(schedules[i].OPDDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					item.put("OPDDateDisplay", formatDateWithWeekday(placeDate));

					items.add(item);
				}

				// create the list item mapping
				adapter = new SimpleAdapter(M03_I01_Reg_schedule.this,
						items, R.layout.m03_i01_reg_schedule_item,
						new String[] { "DoctorName_Show", "room_display", "replace", "Full", "Next", "OPDDateDisplay" },
						new int[] { R.id.txt_m03i01_Doctor, R.id.txt_m03i01_roomName, R.id.txt_m03i01_Replace, R.id.txt_m03i01_Full, R.id.txt_m03i01_Next, R.id.txt_m03i01_date });

				adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
					public boolean setViewValue(View view, Object data, String textRepresentation) {
						// 判斷是否為我們要處理的物件
						if (data instanceof Spanned && (view instanceof TextView)) {
							TextView iv = (TextView) view;
							Spanned bitmap = (Spanned) data;
							iv.setText(bitmap);
							return true;
						} else {
							TextView iv = (TextView) view;
							iv.setText(String.valueOf(data));
							return true;
						}
					}
				});

				uiHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	/**
	 * Builds the colored status line: str1 in red, str2 in blue, each with "</br>" turned into two
	 * spaces. Both arguments must be non-null, since isEmpty is called on each. For example str1
	 * "X" and str2 "" give "<font color=\"#FF0000\">X</font> " before Html.fromHtml.
	 */
	static Spanned buildStatusText(String str1, String str2) {

		Log.d("@@@@", "str1="+str1+", str2="+str2);

		String result = "";

		if (!str1.isEmpty()) {
			String text = "<font color=\"#FF0000\">" + str1.replace("</br>", "  ") + "</font>";
			result += text;
		}
		// The separating space is always added, so two empty inputs yield a single space.
		result += " ";
		if (!str2.isEmpty()) {
			String text = "<font color=\"#0044BB\">" + str2.replace("</br>", "  ") + "</font>";
			result += text;
		}
		return Html.fromHtml(result);
	}
	/**
	 * Maps the checked radio button to the noon-type code sent to the server: first button "0",
	 * second "1", third "2", fourth "3". "0" is also the starting value.
	 */
	private String getSelectedNoonType(){
		String noonType = "0";
		if(noonTypeGroup.getCheckedRadioButtonId() == noonType1Button.getId()){
			noonType = "0";
		}else if(noonTypeGroup.getCheckedRadioButtonId() == noonType2Button.getId()){
			noonType = "1";
		}else if(noonTypeGroup.getCheckedRadioButtonId() == noonType3Button.getId()){
			noonType = "2";
		}else if(noonTypeGroup.getCheckedRadioButtonId() == noonType4Button.getId()){
			noonType = "3";
		}
		return noonType;
	}
    /**
     * Any change of the noon-type selection starts a fresh load with a new progress dialog and
     * worker thread.
     */
    private RadioGroup.OnCheckedChangeListener noonTypeChangeListener=new RadioGroup.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(RadioGroup group,int checkedId){
        	loadSchedules();
        }
    };
	/**
	 * Opens the registration page for the tapped row, but only when its IsAvailable is "true";
	 * rows without the ">" marker do nothing.
	 */
	private void openRegisterPage(int position){
		// A failed reload leaves the previous rows on screen but no schedules behind them.
		if(position >= schedules.length){
			return;
		}
		if("true".equals(schedules[position].IsAvailable)){
			//啟動掛號頁面
			Bundle bundle = new Bundle();
			// In doctor mode the row's own hospital is sent, with its name looked up in the same
			// parallel arrays; the last match wins and no match sends an empty name.
			if(scheduleType.equals("DOCT")){
				//依醫師
				bundle.putString("hospitalID", schedules[position].Hospital);
				int index = 0;
				String hospName = "";
				String hospital_id[] = getResources().getStringArray(R.array.hospital_id);
				String hospital_name[] = getResources().getStringArray(R.array.hospital_name);
				for (index = 0; index < hospital_id.length; index++) {
					if (schedules[position].Hospital.equals(hospital_id[index])) {
						hospName = hospital_name[index];
					}
				}
				bundle.putString("hospitalName", hospName);
			}else{
				bundle.putString("hospitalID", hospitalId);
				bundle.putString("hospitalName", hospitalName);
			}
			// divisionId comes from the starting extras in every mode, while the division name
			// comes from the row.
			bundle.putString("divID", divisionId);
			bundle.putString("divCName", schedules[position].DeptNameCHT);
			bundle.putString("doctorCName", schedules[position].DoctorName_Show);
			bundle.putString("doctorID", schedules[position].DoctorID);
			bundle.putString("OPDDate", schedules[position].OPDDate);
			// The time slot passed on is the row's own OPDTimeID.
			bundle.putString("OPDTimeID", schedules[position].OPDTimeID);
			bundle.putString("roomCName", schedules[position].DeptNameCHT);
			bundle.putString("roomID", schedules[position].roomID);
			bundle.putString("statusComment", schedules[position].StatusComment);

			Intent intent = new Intent(M03_I01_Reg_schedule.this, M03_I16_Reg_Register.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	/**
	 * Formats as "yyyy/MM/dd" plus a weekday label. getDay returns 0 for Sunday through 6 for
	 * Saturday, so weekday_type3 needs at least seven entries in that order.
	 */
	private String formatDateWithWeekday(Date placeDate) {
		DateFormat formatDest = new SimpleDateFormat("yyyy/MM/dd");
		String[] weekStr = getResources().getStringArray(R.array.weekday_type3);
		int weekDestIdx = placeDate.getDay();
		String placeDateString = formatDest.format(placeDate) + " " + weekStr[weekDestIdx];
		return placeDateString;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the starting extras, wires the views and listeners, and starts the first load.
		super.onCreate(savedInstanceState);
		NotifyHelper.getInstance().logMessage("M03_I01_Reg");
		this.setContentView(R.layout.m03_i01_reg_schedule);
		
		Bundle extras = this.getIntent().getExtras();
		
		// The starting Intent must carry extras; each key is read whatever the mode, and a missing
		// one gives null.
		hospitalId = extras.getString("hospitalID");
		hospitalName = extras.getString("hospitalName");
		scheduleType = extras.getString("type");
		divisionId = extras.getString("divID");
		divisionName = extras.getString("divCName");
		opdDate = extras.getString("OPDDate");
		doctorId = extras.getString("doctorID");
		doctorName = extras.getString("doctorCName");
		doctorAllHospitals = ""+extras.getString("doctAllHos");
		
		// 版面元件
		listView = (ListView) this.findViewById(R.id.lst_m03_i02_schedule);
		
		noonTypeGroup = (RadioGroup) this.findViewById(R.id.rg_m03i02_NoonTypes);
		
		noonType1Button = (RadioButton) this.findViewById(R.id.r_m03i02_NoonType1);
		noonType2Button = (RadioButton) this.findViewById(R.id.r_m03i02_NoonType2);
		noonType3Button = (RadioButton) this.findViewById(R.id.r_m03i02_NoonType3);
		
		// The listener is attached before the first load, so the initial load is started
		// explicitly below rather than by the radio group.
		noonTypeGroup.setOnCheckedChangeListener(noonTypeChangeListener);

		titleView = (TextView) this.findViewById(R.id.txtM03I01Title);
		backButton = (Button) this.findViewById(R.id.btn_m03_i01_back);
		// Runs after titleView is found, because every loader sets the title first.
		loadSchedules();
		
		// Clicks pass the list position straight to openRegisterPage, which indexes schedules with
		// it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            	Log.d("@@@@", "setOnItemClickListener");
            	openRegisterPage(position);
            }  
        });  
		// Selection changes from keys or trackball only log; no state changes.
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				MarQueeText txtFull = (MarQueeText) view.findViewById(R.id.txt_m03i01_Full);
				MarQueeText txtReplace = (MarQueeText) view.findViewById(R.id.txt_m03i01_Replace);
				Log.d("@@@@", "onItemSelected");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
            	Log.d("@@@@", "onNothingSelected");
			}
			
		});

		//回上一頁
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen and returns to the one that started it.
				finish();
			}
		});
		
		//回到首頁
		Button mainMenuButton = (Button) this.findViewById(R.id.btn_m03i01_main);
		// Opens the hospital main page for the current hospital without finishing this activity,
		// so Back returns here.
		mainMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("hospitalID", hospitalId);
				
				Intent intent = new Intent(M03_I01_Reg_schedule.this, M01_I03_HospitalMain.class);
	        	intent.putExtras(bundle);
	        	startActivity(intent);
			}
		});
	}	
}
