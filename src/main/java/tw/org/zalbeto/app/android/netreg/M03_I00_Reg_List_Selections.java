/*
 * Shows three ways to pick a clinic schedule for one hospital: by department and its divisions, by
 * outpatient date, or by doctor, each on its own tab. Each list is fetched from NetRegClient on a
 * background thread, and a Handler then attaches the result to the view on the main thread while a
 * shared progress dialog is shown. Departments load at startup, and the other lists load the first
 * time their tab is opened. Divisions load when a department group is clicked. Choosing an item
 * opens M03_I01_Reg_schedule with a "type" of DEPT, DATE or DOCT plus the chosen identifiers, and
 * the update button reloads the current tab.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.org.zalbeto.app.android.dataclass.CDeptInfo;
import tw.org.zalbeto.app.android.dataclass.CDivision;
import tw.org.zalbeto.app.android.dataclass.CDoctorInfo;
import tw.org.zalbeto.app.android.dataclass.CODPDate;

public class M03_I00_Reg_List_Selections extends TabActivity implements TabHost.OnTabChangeListener{
	/**
	 * Holds tabs tagged "tab1" to "tab3", added in that order, so getCurrentTab() returns 0, 1 or
	 * 2 in the update button's switch in the same order as these tags.
	 */
	private TabHost tabHost;
	
	/**
	 * Read from the "hospital" extra and passed to every NetRegClient call, then forwarded to
	 * later screens under the key "hospitalID".
	 */
	private String hospitalId;
	private String hospitalName;
		
	/**
	 * Shared by all four loaders: each load replaces it with a new dialog, and its handler
	 * dismisses whatever dialog the field holds when the message arrives.
	 */
	private ProgressDialog myProgressDialog;

    // tab1 (科別), tab2 (看診日期), tab3 (醫生)
	private ExpandableListView deptListView;
	private SimpleExpandableListAdapter deptAdapter;
	/**
	 * Index i matches group position i in deptListView, which is how loadDivisions finds the
	 * DeptCode for a clicked group.
	 */
	private CDeptInfo[] depts;	
	private CDivision[] divisions;
	/**
	 * One row per department, indexed by group position and filled by loadDivisions; the child
	 * click handler reads [groupPosition][childPosition], so each row must line up with the
	 * children shown under that group.
	 */
	private CDivision[][] divisionsByDept;
	/**
	 * Group maps keyed DeptNameCHT, DeptCode and DeptNameEN; only DeptNameCHT is bound to the
	 * group view.
	 */
	private List deptGroupData;
	/**
	 * One child list per department; an empty list marks a department whose divisions have not
	 * been fetched yet.
	 */
	private List deptChildData;

	private SimpleAdapter dateAdapter;
	private CODPDate[] opdDates;
	/**
	 * Row maps for the date list, rebuilt on each date load; only "OPDDate_display" is shown.
	 */
	private ArrayList dateData;
	private ListView dateListView;	

	private ListView doctorListView;	
	/**
	 * Filtered rows of doctors; each map's "position" entry is the row's index in the full doctors
	 * array, stored as a string.
	 */
	private ArrayList doctorData;
	private SimpleAdapter doctorAdapter;
	private CDoctorInfo[] doctors;
	/**
	 * Its text is used as a name prefix by updateDoctorList; empty text means no filtering.
	 */
	private TextView doctorFilterText;
	private Button doctorFilterButton;

	private Button backButton;
	private Button updateButton;

	// Loading dates (lazy loading)
	private void loadDatesIfEmpty() { if (opdDates.length != 0) return; else loadDates(); }
	/**
	 * Fetches dates on a worker thread, which also builds dateData and dateAdapter; the handler
	 * then swaps in opdDates and attaches the adapter on the main thread.
	 */
	private void loadDates() {
		NetRegClient client = new NetRegClient();

		myProgressDialog = ProgressDialog.show(M03_I00_Reg_List_Selections.this, "", getString(R.string.loading), true);

		// Handler for updating GUI
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// An empty errorCode means the fetch succeeded; on any other code the handler only
				// reports the error and leaves the list as it was.
				if (!client.errorCode.equals("")) {
					myProgressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
					DateUtils.showErrorDialog(getApplicationContext(), client.errorCode, client.errorMessage, dialog);
					return;
				}					
				opdDates = (CODPDate[]) msg.obj;
				// Load data into ListView
				dateListView.setAdapter(dateAdapter);
				dateListView.setTextFilterEnabled(true);

				// The dialog is dismissed only after the adapter is attached, so the loading
				// indicator covers the list update.
				myProgressDialog.dismiss();
				
				// Show message box if there are no dates
				if (opdDates.length==0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
					DateUtils.showErrorDialog(getApplicationContext(), "Err06", "", dialog);
				}
			}			
		};

		// Generates dateData in a new Thread.
        new Thread() { 
			public void run() {
				// The field is replaced only in the handler, together with the adapter, because
				// the date click handler indexes this array by list position.
				final CODPDate[] newDates = client.getOpdDates(hospitalId, "");

				// Each map keeps the raw OPDDate next to its display text built with the given
				// pattern; only the display key is bound to the row view.
				dateData = new  ArrayList();
				
				for(int i=0; i<newDates.length; i++) {
					HashMap map = new HashMap();
					map.put("OPDDate", newDates[i].OPDDate);
					map.put("OPDDate_display", DateUtils.formatDateWithWeekday(getApplicationContext(), newDates[i].OPDDate, "yyyy年MM月dd日", 3));
					dateData.add(map);
				}
				dateAdapter = new SimpleAdapter(M03_I00_Reg_List_Selections.this, dateData, R.layout.list_items, 
					new String[] { "OPDDate_display" },
					new int[] { R.id.txtListItem});

				// The fetched array travels as msg.obj, so the handler can assign opdDates on the
				// main thread.
				handler.sendMessage(handler.obtainMessage(0, newDates));
	        }
        }.start(); 
	}

	// Loading depts (lazy loading)
	private void loadDeptsIfEmpty() { if (depts.length != 0) return; else loadDepts(); }
	/**
	 * Fetches departments on a worker thread and builds fresh group and child data with a new
	 * adapter; the handler attaches it on the main thread or reports a client error.
	 */
	private void loadDepts() {
		final NetRegClient client = new NetRegClient();
		myProgressDialog = ProgressDialog.show(M03_I00_Reg_List_Selections.this, "", 
				getString(R.string.loading), true);

		// Handler for updating GUI
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!client.errorCode.equals("")) {
					myProgressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
					DateUtils.showErrorDialog(getApplicationContext(), client.errorCode, client.errorMessage, dialog);
					return;
				}					
				// Load data into ListView
				deptListView.setAdapter(deptAdapter);

				myProgressDialog.dismiss();
				
				// Show message box if there are no departments
				if (depts.length == 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
					DateUtils.showErrorDialog(getApplicationContext(), "Err06", "", dialog);
				}
			}			
		};
		
		new Thread() 
		{ 
	        public void run() 
	        {
	    		CDeptInfo[] newDepts = client.getNetRegDeptInfos(hospitalId);
	    		if (!client.errorCode.equals("")) {
	    			handler.sendEmptyMessage(0); // Handler reports the error and keeps the current lists
	    			return;
	    		}
	    		// depts is replaced only after a successful fetch, so an error leaves the previous
	    		// departments and their divisions in place.
	    		depts = newDepts;
	    		// Rows start as null; since each department's child list starts empty, no child
	    		// can be clicked before loadDivisions fills that row.
	    		divisionsByDept = new CDivision[depts.length][];
	    		deptGroupData = new ArrayList();
	    		deptChildData = new ArrayList();
	    		for(int i=0; i< depts.length; i++) 
	    		{
	    			Map curGroupMap = new HashMap();
	    			curGroupMap.put("DeptNameCHT", depts[i].DeptNameCHT);
	    			curGroupMap.put("DeptCode", depts[i].DeptCode);
	    			curGroupMap.put("DeptNameEN", depts[i].DeptNameEN);
	    			deptGroupData.add(curGroupMap);
	    			
	    			// Prepare empty List object for DeptChildData container 
	    			ArrayList children = new ArrayList();
	    			// This empty list is the "not loaded" marker that loadDivisions checks before
	    			// fetching.
	    			deptChildData.add(children);
	    			
	                ////////////////////////////////////////
	                // Initial SimpleExpandableListAdapter
	                ////////////////////////////////////////
	                deptAdapter = new SimpleExpandableListAdapter(
	                    M03_I00_Reg_List_Selections.this,   // app information
	                    deptGroupData,                  // arrGroup (group data)
	                    R.layout.group,  				// groupResource (R.layout.group)
	                    
	                    new String[] { "DeptNameCHT" },	// groupFrom array 
	                    new int[] { R.id.groupto },		// groupTo
	                    
	                    deptChildData,               // arrChild (child data)
	                    R.layout.child,  // childResource 
	                    
	                    new String[] { "divCName" },  // childFrom array
	                    new int[] { R.id.childto } // childTo
	                    );
	            }
	            
	            // No payload is sent; the handler reads depts and deptAdapter directly from the
	            // fields set above.
	            handler.sendEmptyMessage(0); // Notify handler to update GUI	
	        }
	    }.start();  
	}

	// Load Doctors
	private void loadDoctorsIfEmpty() { if (doctors.length != 0) return; else loadDoctors(); }
	/**
	 * Rebuilds doctorData from doctors by keeping names that start with the filter text, then
	 * attaches a new adapter. For example, with names "王一", "李二" and "王三" and the filter "王", the
	 * rows get positions "0" and "2".
	 */
	private void updateDoctorList() { //進行比對
		doctorData = new ArrayList();
		
		for (int i=0; i< doctors.length; i++) {
			// The filter is read again on each pass; when it is empty, every doctor is added.
			if (doctorFilterText.getText().toString().length() != 0) {
				// The length check comes first so that substring is never asked for more
				// characters than a short name holds.
				if (doctors[i].doctorCName.length() >= doctorFilterText.getText().toString().length() && 
					doctors[i].doctorCName.substring(0, doctorFilterText.getText().toString().length()).equals(doctorFilterText.getText().toString())) {
					//Add it into arraylist
					HashMap map = new HashMap();
					map.put("position", Integer.toString(i)); //原始 doctors 序號
					map.put("doctorID", doctors[i].doctorID);
					map.put("doctorEName", doctors[i].doctorEName);
					map.put("doctorCName", doctors[i].doctorCName);
					doctorData.add(map);	
				}
			} else {
				//Add it into arraylist
				HashMap map = new HashMap();
				map.put("position", Integer.toString(i)); //原始 doctors 序號
				map.put("doctorID", doctors[i].doctorID);
				map.put("doctorEName", doctors[i].doctorEName);
				map.put("doctorCName", doctors[i].doctorCName);
				doctorData.add(map);
			}
		}		
		
		// 將 doctorData 載入 doctorListView
		doctorAdapter = new SimpleAdapter(
				M03_I00_Reg_List_Selections.this, doctorData, 
				R.layout.list_items, 
				new String[] { "doctorCName" },
				new int[] { R.id.txtListItem
						  });		
		// A new adapter is built on every call, so the list always shows the current filter
		// result.
		doctorListView.setAdapter(doctorAdapter);   
		doctorListView.setTextFilterEnabled(true);
		
		// Show message box if there are no doctors
		if (doctorData.size()==0) {
			// Shown both when no doctors are loaded and when the filter matches none.
			AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
			DateUtils.showErrorDialog(getApplicationContext(), "Err06", "", dialog);
		}				
	}
	/**
	 * Fetches doctors on a worker thread; the handler stores them and applies the current filter
	 * through updateDoctorList.
	 */
	private void loadDoctors() {
		final NetRegClient client = new NetRegClient();
		myProgressDialog = ProgressDialog.show(M03_I00_Reg_List_Selections.this, "", 
				getString(R.string.loading), true);

		// Handler for updating GUI
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!client.errorCode.equals("")) {
					myProgressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
					DateUtils.showErrorDialog(getApplicationContext(), client.errorCode, client.errorMessage, dialog);
					return;
				}			
				// Show message box if there are no doctors
				if (((CDoctorInfo[]) msg.obj).length == 0) {
					// Returning before doctors is assigned keeps the previously loaded doctors and
					// their list when a fetch comes back empty.
					myProgressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
					DateUtils.showErrorDialog(getApplicationContext(), "Err06", "", dialog);
					return;
				}					

				// updateDoctorList must run after this assignment, since it reads doctors and the
				// current filter text.
				doctors = (CDoctorInfo[]) msg.obj;
				// Load data into ListView
				updateDoctorList();
				myProgressDialog.dismiss();
			}			
		};
		
		new Thread() 
		{ 
	        public void run() 
	        {
		   		// The empty second argument is passed through as given.
		   		CDoctorInfo[] newDoctors = client.getNetRegDoctors(hospitalId, "");
    			handler.sendMessage(handler.obtainMessage(0, newDoctors)); // Notify handler to update Doctor ListView contents
	        }
	    }.start();  
	}

	// 點選科別後載入該科的診別
	private void loadDivisions(final int groupPosition) {
		// A department whose fetch returned no divisions keeps an empty list, so clicking it again
		// starts another fetch.
		if (!((List)deptChildData.get(groupPosition)).isEmpty()) return;  // 已下載, 無須重新執行
		else {
			final NetRegClient client = new NetRegClient();
			myProgressDialog = ProgressDialog.show(M03_I00_Reg_List_Selections.this, "", 
					getString(R.string.loading), true);
	
			// Handler for updating GUI
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!client.errorCode.equals("")) {
						myProgressDialog.dismiss();
						AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
						// Only the error code is shown here; the client's error message is not
						// passed.
						DateUtils.showErrorDialog(getApplicationContext(), client.errorCode, "", dialog);
						return;
					}					
					// Load data into ListView
					deptListView.setAdapter(deptAdapter);
	
					myProgressDialog.dismiss();
					
					// Show message box if there are no divisions
					if (divisions.length == 0) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(M03_I00_Reg_List_Selections.this);
						DateUtils.showErrorDialog(getApplicationContext(), "Err06", "", dialog);
					}
					
					// 展開點選項目
					deptListView.expandGroup(groupPosition);
					// After the new adapter is attached, the clicked group is expanded and
					// scrolled to so its freshly loaded divisions are visible.
					deptListView.setSelection(groupPosition);
				}			
			};
			
			new Thread() { 
		        public void run() {
		    		// The divisions field is also read by the handler to decide whether to show
		    		// the no-data message.
		    		divisions = client.getNetRegDivisions(hospitalId, depts[groupPosition].DeptCode);
		    		divisionsByDept[groupPosition] = divisions;
		    		
		        	// Prepare values of divisions to an ArrayList object
		        	List rawDivisions = new ArrayList();
		    		for (int i=0; i < divisions.length; i++) {
		        		Map curGroupMap = new HashMap();
		        		
		        		curGroupMap.put("divID", divisions[i].divID);
		        		curGroupMap.put("divCName", divisions[i].divCName);
		        		curGroupMap.put("divEName", divisions[i].divEName);
		        		
		        		rawDivisions.add(curGroupMap);
		        	}
		    		
		    		// 置入 DeptChildData 對應之 group child
		    		List newChildData = new ArrayList(deptChildData);
		    		newChildData.set(groupPosition, rawDivisions);
		    		deptChildData = newChildData;

	                // This adapter is built from the updated child data and attached by the
	                // handler on the main thread.
	                deptAdapter = new SimpleExpandableListAdapter(
	                		M03_I00_Reg_List_Selections.this,   // 程式資訊
		                    deptGroupData,                  // 群組資料
		                    R.layout.group,  				// 群組顯示資料位置 (R.layout.group)
		                    
		                    new String[] { "DeptNameCHT" },	// 群組名稱
		                    new int[] { R.id.groupto },		// 群組名稱顯示位址
		                    
		                    deptChildData,               // 子資料
		                    R.layout.child,  // 子資料顯示框架
		                    
		                    new String[] { "divCName" },  // 子資料名稱
		                    new int[] { R.id.childto }   // 子資料顯示位址
		                    );
		            
		            handler.sendEmptyMessage(0); // Notify handler			
		        }
		    }.start();  
		}
	}

	/**
	 * Inflates the custom_tab indicator, puts the given text in it, and uses a view from this
	 * activity's layout, found by id, as the tab content.
	 */
	private void addTab(String tag, String labelId, int tabContentId) {  
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView title = (TextView) tabIndicator.findViewById(R.id.text);
        title.setText(labelId);
        
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabIndicator).setContent(tabContentId);
        tabHost.addTab(tabSpec);  
    } 	

	 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.m03_i00_reg_list_selection);
        
        // Get the data passed by the calling screen
        Bundle extras = getIntent().getExtras(); 
        // Assumes the starting Intent carries extras with "hospital" and "hospitalName".
        hospitalId = extras.getString("hospital");
        hospitalName = extras.getString("hospitalName");

        // 初始化 TabHost 物件
		tabHost = getTabHost(); // The activity TabHost  
		// The array needs at least three entries, one label for each tab.
		String[] schedule_type = getResources().getStringArray(R.array.reg_selection_type);
	    addTab("tab1", schedule_type[0], R.id.tab_m03_i00_dept);  
	    addTab("tab2", schedule_type[1], R.id.tab_m03_i00_date);  
	    addTab("tab3", schedule_type[2], R.id.tab_m03_i00_doctor);
	    // The listener is set after all tabs are added; it drives lazy loading when the user
	    // switches tabs.
	    tabHost.setOnTabChangedListener(this);
	    tabHost.setCurrentTab(0);  // The first tab in XML = 0
        
	    // 初始化畫面元件
		deptListView = (ExpandableListView) findViewById(R.id.lst_m03_i00_dept_list);
		dateListView = (ListView) findViewById(R.id.lst_m03_i00_date_list);
		doctorListView = (ListView) findViewById(R.id.lst_m03_i00_doctor_list);
		doctorFilterText = (TextView) findViewById(R.id.txt_m03i00_doctor_filter);
		doctorFilterButton = (Button) findViewById(R.id.btn_m03i00_doctor_filter);
		backButton = (Button) findViewById(R.id.btn_m03_i00_back);
		updateButton = (Button) findViewById(R.id.btn_m03i00_update);
        final Button btnM03i00Main = (Button) findViewById(R.id.btn_m03i00_main);
        
        // 回首頁按鈕事件設定, 回到首頁
		btnM03i00Main.setOnClickListener(new View.OnClickListener() {
            // Opens the hospital main screen, passing the id under "hospitalID"; this activity is
            // not finished.
            public void onClick(View v) {
   		        Bundle bundle = new Bundle();  
                bundle.putString("hospitalID", hospitalId);        
		
                Intent intent = new Intent();
		    	intent.setClass(M03_I00_Reg_List_Selections.this, M01_I03_HospitalMain.class);
		    	intent.putExtras(bundle);		    	
		    	
		    	startActivity(intent);
            }
        });
		 
        // 施作預設 array data 
        depts = new CDeptInfo[0];
		// Together with depts just above, these empty arrays let the IfEmpty checks read length
		// before any load has run; they must be set before loadDeptsIfEmpty below.
		opdDates = new CODPDate[0];
		doctors = new CDoctorInfo[0];    		
		
		// 開始將掛號(科別)資料載入至 ListView 元件
		loadDeptsIfEmpty();
		
		// When doctorFilterButton is clicked
		doctorFilterButton.setOnClickListener(new View.OnClickListener() {
            // Only reapplies the filter to doctors already loaded; no fetch is made.
            public void onClick(View v) {          	    
		    	// Filter doctors by selected value of doctorFilter
            	updateDoctorList();
            }
        });
        
        // When backButton is clicked
		backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
		        finish();  // To terminate the current activity
            }
        });

		// When deptListView (科別/門診時間掛號) is clicked
		deptListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				NotifyHelper.getInstance().logMessage("onChildClick");
				
				try {
                    // divisionsByDept.length equals the number of departments, not divisions.
                    NotifyHelper.getInstance().logMessage("myDivisionList size = " + divisionsByDept.length);			
					Bundle bundle = new Bundle();  
					bundle.putString("hospitalID", hospitalId);
					bundle.putString("hospitalName", hospitalName);
					bundle.putString("type", "DEPT"); // Call by search by department
			        // Both indexes come straight from the clicked view, which works because
			        // divisionsByDept rows line up with deptChildData lists.
			        bundle.putString("divID", divisionsByDept[groupPosition][childPosition].divID);
			        bundle.putString("divCName", divisionsByDept[groupPosition][childPosition].divCName);
	
			        Intent intent = new Intent();
			    	intent.setClass(M03_I00_Reg_List_Selections.this, M03_I01_Reg_schedule.class);
			    	intent.putExtras(bundle);		    	
			    	
			    	startActivity(intent);
				} catch (Exception ex)
				{
					// Any exception here is only logged, and the click is still reported as
					// handled.
					NotifyHelper.getInstance().logMessage("Exception=" + ex.getMessage());
					
				}
				return true; // true -> the click has been handled
			}
		});
		
		// Add groupClick listener to deptListView
		deptListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    			// Divisions are fetched only when this group's child list is still empty.
    			loadDivisions(groupPosition);  // Load divisions by selected groupPosition (deptCode)
                
		    	return false;	// false -> keep the default expand/collapse behavior
		    }
		});

		// Add onItemClickListener to dateListView
        dateListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position,long id)
        	{
				Bundle extras = new Bundle();  
				extras.putString("hospitalID", hospitalId);
				extras.putString("hospitalName", hospitalName);
				extras.putString("type", "DATE"); // Call by search by date
				// The row position indexes opdDates directly, since the date list shows every date
				// unfiltered.
				extras.putString("OPDDate", opdDates[position].OPDDate);
				
		        Intent intent = new Intent();
		    	intent.setClass(M03_I00_Reg_List_Selections.this, M03_I01_Reg_schedule.class);
		    	intent.putExtras(extras);		    	
		    	
		    	startActivity(intent);
        	}
        });
        
		// Add onItemClickListener to doctorListView
        doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position,long id)
        	{
    			//將資料取出
    			int docSeq = Integer.valueOf(((String) ((HashMap)doctorData.get(position)).get("position")).toString());
    			
				// docSeq, read from the clicked row's "position" entry, indexes the full doctors
				// array because the list shows only filtered rows; in the example above, row 1
				// maps to doctors[2].
				Bundle extras = new Bundle();  
				extras.putString("hospitalID", hospitalId);
				extras.putString("hospitalName", hospitalName);
				extras.putString("type", "DOCT"); // Call by search by doctor
				extras.putString("doctorID", doctors[docSeq].doctorID);
				extras.putString("doctorCName", doctors[docSeq].doctorCName);
				
		        Intent intent = new Intent();
		    	intent.setClass(M03_I00_Reg_List_Selections.this, M03_I01_Reg_schedule.class);
		    	intent.putExtras(extras);		    	
		    	
		    	startActivity(intent);
        	}
        });
        
        // 重新讀取可掛號資料作業
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Unlike a tab switch, these calls reload even when data is already present.
				switch(tabHost.getCurrentTab()){
				case 0:
					loadDepts();
					break;
				case 1:
					loadDates();
					break;
				case 2:
					doctorFilterText.setText(""); // 清空 doctor filter
					// The filter is cleared first so that updateDoctorList, run by the handler
					// after loading, shows all doctors.
					loadDoctors(); 
					break;
				}   
            }
        });
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Each visible period of the screen is reported as one Flurry session, ended in onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onTabChanged(String tabId) {  
        // Each tab loads its data only while its array is still empty; tabs that already have data
        // are left alone.
        if(tabId.equals("tab1") ){
        	loadDeptsIfEmpty();
        }else if(tabId.equals("tab2") ){
        	loadDatesIfEmpty();
        }else if(tabId.equals("tab3") ){
        	loadDoctorsIfEmpty();
        }
	}
}
