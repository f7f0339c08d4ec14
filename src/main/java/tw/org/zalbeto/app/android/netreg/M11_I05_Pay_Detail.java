/*
 * Shows the receipt for one paid clinic visit, built entirely from Intent extras that
 * M11_I06_Query sends. onCreate reads the "type" extra first to decide which header rows and
 * buttons to show. It then reads the visit and patient fields and rebuilds a three-column charge
 * table from numbered "accountIJ" extras, followed by a total row. Only after that does it look up
 * the text views and call ShowDetail to fill them. Back reopens the payment main screen with the
 * hospital id, and Finish closes this screen.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

/**
 * Registers itself as the click listener for its buttons, so onClick dispatches on the clicked
 * view's id.
 */
public class M11_I05_Pay_Detail extends ActivityParent implements OnClickListener{
	
	private Button btnBack, btnFinish;
	private TextView txtTransNo, txtTransMessage, txtTransTime, txtReceiptNo, txtConsultDate, 
	txtDiv, txtConsultDoctor, txtIdNum, txtIdNum_hidden, 
	txtChartNo, txtPatientName, txtBirthday, txtGender, txtPatientType, txtClinicType, 
	txtClinicNo, txtReceiptNo2;	
	
	private TableRow tableRow1, tableRow2, tableRow3, tableRow4;
	
	/**
	 * Number of charge-table rows, counting the header row at index 0; onCreate sets it to the
	 * passed account count plus one.
	 */
	private int a_count;
	
	private String hospitalID;
	private String type;
	private String transNo, transTime, transInfo, receiptNo;
	
	private String opdTimeName;
	private String clinicNo;
	private String opdDate;
	private String deptName;
	private String doctorName;
	private String idNum;
	private String idNum_hidden;
	private String chartNo;
	private String patientName;
	private String birthday;
	private String sex;

	private String insuranceInfo;
	private String patientClass;
	private String billRecNo;
	/**
	 * Charge rows indexed [row][column]. Row 0 holds the column titles. Columns 0–2 hold the
	 * category, the insurance-paid amount and the patient-paid amount, as the query screen fills
	 * them.
	 */
	private String[][] a_account;
	private String payAmt;
	private String regAmt;
	private String helPartAmt;
	private String drugPartAmt;
	
	/**
	 * Copies the visit and patient fields into the bound views. It must run after onCreate has
	 * read the extras and looked up every text view, or the setText calls hit null references.
	 */
	private void ShowDetail(){
		txtClinicNo.setText(clinicNo);
		txtConsultDate.setText(opdDate);
		txtDiv.setText(deptName);
		txtConsultDoctor.setText(doctorName);
		txtIdNum.setText(idNum);
		txtIdNum_hidden.setText(idNum_hidden);
		
		txtChartNo.setText(chartNo);
		txtPatientName.setText(patientName);
		// The extra is parsed as an int and 19110000 is subtracted, so a value such as 19850312 is
		// shown as 740312. A null or non-numeric birthday throws here and stops the screen from
		// opening.
		txtBirthday.setText(String.valueOf(Integer.valueOf(birthday) - 19110000));
		txtGender.setText(sex);
	}
	@Override	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i05_pay_detail);
		
		// 繫結畫面元件
		btnBack = (Button)findViewById(R.id.btn_m11i05_back);
		btnBack.setOnClickListener(this);
		
		btnFinish = (Button)findViewById(R.id.btn_m11i05_finish);
		btnFinish.setOnClickListener(this);
		
		// Extras are read without a null check, so this screen must be started with extras that
		// include a non-null "type".
		Bundle bundle = this.getIntent().getExtras();
		type = bundle.getString("type");

		//顯示交易碼、交易訊息放在上方
		if(type.equalsIgnoreCase("A") || type.equalsIgnoreCase("Q")){
			transNo = bundle.getString("transNo");
			transTime = bundle.getString("transTime");
			transInfo = bundle.getString("transInfo");
			receiptNo = bundle.getString("receiptNo");
			
			tableRow1 = (TableRow)findViewById(R.id.tableRow1);
			tableRow2 = (TableRow)findViewById(R.id.tableRow2);
			tableRow3 = (TableRow)findViewById(R.id.tableRow3);
			tableRow1.setVisibility(View.VISIBLE);
			tableRow2.setVisibility(View.VISIBLE);
			tableRow3.setVisibility(View.VISIBLE);
			
			txtTransNo = (TextView)findViewById(R.id.txt_m11i05_trans_no1);
			txtTransMessage = (TextView)findViewById(R.id.txt_m11i05_trans_message1);
			txtTransTime = (TextView)findViewById(R.id.txt_m11i05_trans_time1);
			txtReceiptNo = (TextView)findViewById(R.id.txt_m11i05_receiptNo1);

			
			txtTransNo.setText(transNo);
			txtTransMessage.setText(transInfo);
			txtTransTime.setText(transTime);
			txtReceiptNo.setText(receiptNo);
			
			btnBack = (Button)findViewById(R.id.btn_m11i05_back);
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setOnClickListener(this);
		}
		// For Q, tableRow1, tableRow4 and the Back button are hidden again after the block above
		// showed them, so of the four rows only tableRow2 and tableRow3 stay visible.
		if(type.equalsIgnoreCase("Q")){
			tableRow1 = (TableRow)findViewById(R.id.tableRow1);
			tableRow4 = (TableRow)findViewById(R.id.tableRow4);
			tableRow1.setVisibility(View.GONE);
			tableRow4.setVisibility(View.GONE);
			
			btnBack.setVisibility(View.GONE);
			
		}
		//帶入參數
		hospitalID = bundle.getString("hospitalID");
		opdTimeName = bundle.getString("opdTimeName");
		clinicNo = bundle.getString("clinicNo");
		opdDate = bundle.getString("opdDate");
		deptName = bundle.getString("deptName");
		doctorName = bundle.getString("doctorName");
		idNum = bundle.getString("idNum");
		idNum_hidden = bundle.getString("idNum_hidden");
		chartNo = bundle.getString("chartNo");
		patientName = bundle.getString("patientName");
		birthday = bundle.getString("birthday");
		sex = bundle.getString("sex");
		insuranceInfo = bundle.getString("insuranceInfo");
		patientClass = bundle.getString("patientClass");
		billRecNo = bundle.getString("billRecNo");
		regAmt = bundle.getString("regAmt");
		helPartAmt = bundle.getString("helPartAmt");
		drugPartAmt = bundle.getString("drugPartAmt");
		
		// row 0 holds the column headers, so one more row than accounts
		a_count = bundle.getInt("a_count") + 1;
		a_account = new String[a_count][3];
		// Keys are "account" + row + column; for example, row 2 column 1 reads "account21".
		for(int i=0; i<a_count; i++){
			for(int j=0; j<3; j++){
				a_account[i][j] = bundle.getString("account" + String.valueOf(i) + String.valueOf(j));		
			}
		}
		
		TableLayout ll = (TableLayout) findViewById(R.id.TableLayout1);
		
		TableRow[] rowAdd = new TableRow[a_count];
		
		// Each row gets three cells separated by 1-pixel vertical lines, and only the first cell
		// carries a layout weight of 2.0. A 1-pixel horizontal line is added to the table after
		// every row, including the header row.
		for (int r = 0; r < a_count; r++) {
			rowAdd[r] =  new TableRow(this);
			rowAdd[r].setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			
		    TextView tv = new TextView(this);
		    tv.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2.0f));
		    tv.setGravity(Gravity.CENTER);
		    tv.setText(a_account[r][0]);
		    tv.setTextColor(getResources().getColor(R.color.normalTextColor));
		    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		    rowAdd[r].addView(tv);
		    
		    //分隔線
		    View vwLine = new View(this);
		    vwLine.setLayoutParams(new LayoutParams(1,LayoutParams.FILL_PARENT));
		    vwLine.setBackgroundColor(getResources().getColor(R.color.normalTextColor));
		    rowAdd[r].addView(vwLine);
		    
		    TextView tv1 = new TextView(this);
		    tv1.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		    tv1.setGravity(Gravity.CENTER);
		    tv1.setText(a_account[r][1]);
		    tv1.setTextColor(getResources().getColor(R.color.normalTextColor));
		    tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		    rowAdd[r].addView(tv1);
		    
		    //分隔線
		    View vwLine1 = new View(this);
		    vwLine1.setLayoutParams(new LayoutParams(1,LayoutParams.FILL_PARENT));
		    vwLine1.setBackgroundColor(getResources().getColor(R.color.normalTextColor));
		    rowAdd[r].addView(vwLine1);
		    
		    TextView tv2 = new TextView(this);
			tv2.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			tv2.setGravity(Gravity.CENTER);
			tv2.setText(a_account[r][2]);
		    tv2.setTextColor(getResources().getColor(R.color.normalTextColor));
		    tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			rowAdd[r].addView(tv2);
		    
		    ll.addView(rowAdd[r],new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		    
		    //分隔線
		    View vwLine2 = new View(this);
		    vwLine2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,1));
		    vwLine2.setBackgroundColor(getResources().getColor(R.color.normalTextColor));
		    ll.addView(vwLine2);
		}
		
		
		// A total row is appended after the charge rows. It holds the fee label with weight 2 and
		// the payAmt extra with weight 4, split by a white 1-pixel line instead of the
		// text-colored lines used above.
		payAmt = bundle.getString("payAmt");
		TableRow trFee = new TableRow(this);
		trFee.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
	  	TextView tvFee = new TextView(this);
	  	tvFee.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2.0f));
	  	tvFee.setGravity(Gravity.CENTER);
	  	tvFee.setText(getResources().getString(R.string.Fee));
	  	tvFee.setTextColor(getResources().getColor(R.color.normalTextColor));
	  	tvFee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    trFee.addView(tvFee);
	    
	    //分隔線
	    View vwLine3 = new View(this);
	    vwLine3.setLayoutParams(new LayoutParams(1,LayoutParams.FILL_PARENT));
	    vwLine3.setBackgroundColor(getResources().getColor(R.color.colorWhite));
	    trFee.addView(vwLine3);
	    
	    TextView tvFeeAmt = new TextView(this);
	    tvFeeAmt.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 4.0f));
	    tvFeeAmt.setGravity(Gravity.CENTER);
	    tvFeeAmt.setText(payAmt);
	    tvFeeAmt.setTextColor(getResources().getColor(R.color.normalTextColor));
	    tvFeeAmt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    trFee.addView(tvFeeAmt);
	   	ll.addView(trFee,new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		
		// The views are looked up only here, after the tables are built; ShowDetail below depends
		// on these assignments.
		txtClinicNo = (TextView)findViewById(R.id.txt_m11i05_clinicNo1);
		txtConsultDate = (TextView)findViewById(R.id.txt_m11i05_consting_date1);
		txtDiv = (TextView)findViewById(R.id.txt_m11i05_div1);
		txtConsultDoctor = (TextView)findViewById(R.id.txt_m11i05_consult_doctor1);
		txtIdNum = (TextView)findViewById(R.id.txt_m11i05_id1);
		txtIdNum_hidden = (TextView)findViewById(R.id.txt_m11i05_id1);
		txtChartNo = (TextView)findViewById(R.id.txt_m11i05_chartNo1);
		txtPatientName = (TextView)findViewById(R.id.txt_m11i05_name);
		txtBirthday = (TextView)findViewById(R.id.txt_m11i05_birthday1);
		txtGender = (TextView)findViewById(R.id.txt_m11i05_gender1);
		txtPatientType = (TextView)findViewById(R.id.txt_m11i05_patient_type1);
		txtClinicType = (TextView)findViewById(R.id.txt_m11i05_clinic_type1);
		txtReceiptNo2 = (TextView)findViewById(R.id.txt_m11i05_receiptNo1);
		
		ShowDetail();
	
	}
	@Override
	public void onClick(View v) {
		Bundle b;
		Intent i;
		switch(v.getId()){
		case R.id.btn_m11i05_back:
			b = new Bundle();
			b.putString("hospital", hospitalID);
			i = new Intent(M11_I05_Pay_Detail.this, M11_I01_Payment_Main.class);
			i.putExtras(b);
			startActivity(i);
			return;
		case R.id.btn_m11i05_finish:
			finish();
			return;
		case R.id.btn_sure:
			b = new Bundle();
			b.putString("hospitalID", hospitalID);
			b.putString("type", "SF");
			i = new Intent(M11_I05_Pay_Detail.this, M11_I03_Fee_List.class);	
			i.putExtras(b);
			startActivity(i);
			return;
		}
	
	}
}
