/*
 * Lists paid clinic visits and opens the receipt for one of them. The "type" extra chooses the
 * source. For A, the list is rebuilt from a serialized pay-info array passed in by the caller and
 * filtered by a comma-separated list of clinic numbers. For any other type (the default is Q), it
 * is fetched from the server. Loading runs on a worker thread and posts to a Handler, which shows
 * an error or no-data dialog or installs QueryAdapter. Each row's Detail button fetches that
 * visit's receipts the same way and forwards the first one to M11_I05_Pay_Detail as numbered
 * extras.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.org.zalbeto.app.android.dataclass.CPayInfo;
import tw.org.zalbeto.app.android.dataclass.CReceipt;

public class M11_I06_Query extends ActivityParent implements OnClickListener {

  private Button backButton;
  private String hospitalId;
  private String hospitalName;
  private String idNumber;
  private String birthday;
  private String appSeqNo;
  private String transInfo;
  private ListView listView;
  private String type;
  private TextView titleText;
  private String clinicNoList;
  /**
   * Visits shown in the list. The loader thread writes it and QueryAdapter reads it, so the
   * adapter is created only after the loader has assigned it.
   */
  private CPayInfo[] payInfos;
  private String payInfoListStr;
  /**
   * Full array deserialized from payInfoListStr for type A, before filtering by clinic number.
   */
  private CPayInfo[] cachedPayInfos;
  final NetRegClient client = new NetRegClient();

  private ProgressDialog progressDialog;
  /**
   * Receipts for the visit whose Detail button was tapped last; a worker thread writes it and its
   * Handler reads it.
   */
  private CReceipt[] receipts;

  /**
   * Shows a blocking progress dialog, fills payInfos on a background thread, then returns control
   * through a Handler. The Handler is created on the calling main thread, so handleMessage runs
   * there and may touch views.
   */
  private void loadData() {
	  final NetRegClient client = new NetRegClient();
	  
	  progressDialog = ProgressDialog.show(this, "", this.getString(R.string.loading), true);
	  
	  Handler handler = new Handler() {
		  public void handleMessage(Message msg) {
	    	// A non-empty errorCode means the request failed; pressing OK on the message dialog
	    	// closes the screen.
	    	if (!client.errorCode.equals("")) {
				progressDialog.dismiss();
				AlertDialog.Builder dialog = new AlertDialog.Builder(M11_I06_Query.this);
				dialog.setMessage(client.errorMessage);
				dialog.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
				dialog.create();
				dialog.show();
			}
	        progressDialog.dismiss();
	        //No Data Found
	        if(payInfos.length == 0){
	        	AlertDialog.Builder dialog = new AlertDialog.Builder(M11_I06_Query.this);
	            dialog.setMessage(R.string.noDataFound);
	            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton){
	                	finish();
	                }
	            });
	            dialog.create();
	            dialog.show();
	            return;
	        }
	        
	        QueryAdapter adapter = new QueryAdapter(M11_I06_Query.this);
	        listView.setAdapter(adapter);
	    }
	  };
	  
	  (new Thread() {
	    public void run() {
	      // Type A never calls the server; it decodes the cached list and keeps the entries whose
	      // clinicNo appears in clinicNoList.
	      if(type.equalsIgnoreCase("A")){
	    	try {
	    	  cachedPayInfos = (CPayInfo[]) SerialCodec.deserialize(payInfoListStr);
	    	} catch (Exception e) {
	    	  e.printStackTrace();
	    	}  
	    	String[] a_clinicNo = clinicNoList.split(",");
	    	List<String> a_clinicNoList = new ArrayList<String>(Arrays.asList(a_clinicNo));
	    	payInfos = new CPayInfo[a_clinicNo.length];
	    	int count = 0;
	    	for(int i=0; i < cachedPayInfos.length; i++){
	    		if(a_clinicNoList.contains(cachedPayInfos[i].clinicNo)){
	    			if(count < a_clinicNo.length){//避免超過陣列長度
	    				payInfos[count] = cachedPayInfos[i];
		    			count++;
	    			}
	    		}
	    	}
	    	// Trims the array to the matches found. For example, clinicNoList "12,15,20" with
	    	// cached clinic numbers 12, 13 and 15 sizes the array at 3, matches 12 and 15 in cache
	    	// order, and copyOf shrinks it to 2.
	    	payInfos = Arrays.copyOf(payInfos, count);
	    	
	      }else{//Query Fee List
		    // Any other type queries the server with the ID number and birthday; the remaining
		    // arguments are fixed values.
		    payInfos = client.getPayInfo(hospitalId, idNumber, "", birthday, "Y", "zh-TW", "", Md5Util.getAuthKey());
	      }
	      handler.sendEmptyMessage(0);
	    }
	  }).start();
	}

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.btn_m11i06_back) {
    	FlurryAgent.logEvent("closed");
		FlurryAgent.endTimedEvent(M11_I03_Fee_List.feeListEventKey);
    	switch(M11_I01_Payment_Main.entryType) { 
    		case 1: FlurryAgent.endTimedEvent(M11_I01_Payment_Main.idKeyinEventKey); 
      		break; 
     
    		case 2: FlurryAgent.endTimedEvent(M11_I01_Payment_Main.scanEventKey);
    		break; 
     
    		case 3: FlurryAgent.endTimedEvent(M11_I01_Payment_Main.relativeEventKey); 
      	} 
    	if(type.equalsIgnoreCase("A")){
    		Bundle b = new Bundle();
        	b.putString("hospital", hospitalId);
            Intent i = new Intent(M11_I06_Query.this, M01_I03_HospitalMain.class);
            i.putExtras(b);
            startActivity(i);
    	}else{
    		this.finish();
    	}
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.m11_i06_query_list);

    Bundle bundle = this.getIntent().getExtras();
    hospitalId = bundle.getString("hospitalID");
    hospitalName = bundle.getString("hospitalName"); 
    idNumber = bundle.getString("IDNumber");
    birthday = bundle.getString("Birthday");
    appSeqNo = bundle.getString("AppSeqNo") == null ? "" : bundle.getString("AppSeqNo");
    //交易訊息
    transInfo = bundle.getString("transInfo");
    // A missing type defaults to Q, which makes loadData query the server. Only type A also reads
    // the cached list and the clinic numbers below.
    type = bundle.getString("type") == null ? "Q" : bundle.getString("type");
    if(type.equalsIgnoreCase("A")){
    	titleText = (TextView)findViewById(R.id.textView1);
      	titleText.setText(this.getResources().getString(R.string.afterPayInfo));
      	
      	// This hospital id gets its own title string.
      	if(hospitalId.equalsIgnoreCase("KMTTH")){
          	titleText.setText(this.getResources().getString(R.string.afterPayInfoTT));
          }
      	payInfoListStr = bundle.getString("strMyPayInfoList");
		clinicNoList = bundle.getString("clinicNoList");
    }
    
    backButton = (Button) findViewById(R.id.btn_m11i06_back);
    backButton.setOnClickListener(this);

    listView = (ListView) findViewById(R.id.lst_m11i06_feelist);
    loadData();
  }

  /**
   * Caches a row's child views so that a recycled row skips findViewById.
   */
  public final class ViewHolder {
    TextView dateText;
    TextView noonTypeText;
    TextView divText;
    TextView doctorText;
    TextView sumText;
    Button detailButton;
  }

  private class QueryAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public QueryAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
    }

    /**
     * The row count follows payInfos, which the loader has finished assigning before this adapter
     * is created.
     */
    public int getCount() {
      return payInfos.length;
    }

    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      // Rows are inflated only when ListView has none to recycle. Otherwise the holder saved in
      // the tag is reused, and only the texts and the listener are reset.
      if (convertView == null) {
        convertView = this.inflater.inflate(R.layout.m11_i06_query_list_item,null);

        holder = new ViewHolder();
        holder.dateText = (TextView) convertView
            .findViewById(R.id.txt_m10i06_item_date);
        holder.noonTypeText = (TextView) convertView
            .findViewById(R.id.txt_m10i06_item_noonType);
        holder.divText = (TextView) convertView
            .findViewById(R.id.txt_m10i06_item_div);
        holder.doctorText = (TextView) convertView
            .findViewById(R.id.txt_m10i06_item_doctor);
        holder.sumText = (TextView) convertView
            .findViewById(R.id.txt_m10i06_sum);
        holder.detailButton = (Button) convertView
            .findViewById(R.id.btn_m10i06_detail);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.dateText.setText(DateUtils.formatRocDateWithWeekday(getApplicationContext(), payInfos[position].opdDate, 0, 4));
      holder.noonTypeText.setText(payInfos[position].opdTimeName);
      holder.divText.setText(payInfos[position].deptName);
      holder.doctorText.setText(payInfos[position].doctorName);
      holder.sumText.setText(payInfos[position].payAmt);
      // A new listener is set on every bind and captures this row's position, so a recycled row
      // opens the visit it currently shows.
      holder.detailButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          final NetRegClient client = new NetRegClient();

          progressDialog = ProgressDialog.show(M11_I06_Query.this, "", M11_I06_Query.this.getString(R.string.loading), true);

          final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
              progressDialog.dismiss();

                // Only the first receipt is used; an empty result leaves the user on the list.
                if(receipts.length == 0){return;}
                  Bundle b = new Bundle();
                  b.putString("hospitalID", hospitalId);
                  b.putString("opdTimeName", receipts[0].opdTimeName);
                  b.putString("clinicNo", receipts[0].clinicNo);
                  b.putString("opdDate", receipts[0].opdDate);
                  b.putString("deptName", receipts[0].deptName);
                  b.putString("doctorName", receipts[0].doctorName);
                  b.putString("idNum", receipts[0].idNum);
                  b.putString("idNum_hidden", receipts[0].idNum_hidden);
                  b.putString("chartNo", receipts[0].chartNo);
                  b.putString("patientName", receipts[0].patientName);
                  b.putString("birthday", receipts[0].birthday);
                  b.putString("sex", receipts[0].sex);
                  
                  //account array
                  int a_count = receipts[0].account.length;
                  b.putInt("a_count", a_count);
                  String str_value;
                  
                  b.putString("account00", M11_I06_Query.this.getResources().getString(R.string.category));
                  b.putString("account01", M11_I06_Query.this.getResources().getString(R.string.NHPay));
                  b.putString("account02", M11_I06_Query.this.getResources().getString(R.string.PPay));
                  for(int i=1; i<receipts[0].account.length+1; i++){
                	 str_value = "account" + String.valueOf(i) + "0";
                	 // Putting a line break before "(" splits a category such as "X(Y)" onto two
                	 // lines in its table cell.
                	 b.putString(str_value, receipts[0].account[i-1].Category.replace("(", "\n("));
                	 str_value = "account" + String.valueOf(i) + "1";
                	 b.putString(str_value, receipts[0].account[i-1].NHIInsuranceAmt);
                	 str_value = "account" + String.valueOf(i) + "2";
                	 b.putString(str_value, receipts[0].account[i-1].PatientOwnAmt);
                  }
                  
                  b.putString("receiptNo", receipts[0].receiptNo);
                  b.putString("payAmt", receipts[0].payAmt);
            
                  // The transaction number comes from this screen's AppSeqNo extra, which is empty
                  // if missing, not from the receipt. The type is passed on so the detail screen
                  // chooses its header rows.
                  b.putString("transNo", appSeqNo);
                  b.putString("transTime", receipts[0].transTime);
                  b.putString("transInfo", transInfo);
                  b.putString("type", type);
            
      		      Intent i = new Intent(M11_I06_Query.this, M11_I05_Pay_Detail.class);
      		      i.putExtras(b);
      		      startActivity(i);
            }
          };
          (new Thread() {
            @Override
            public void run() {
              // Receipts are fetched by the tapped row's clinic number; position is final, so the
              // thread reads the entry for that row.
              receipts = client.receiptList(hospitalId,payInfos[position].clinicNo, "zh-TW", "", Md5Util.getAuthKey());
              handler.sendEmptyMessage(0);
            }
          }).start();
        }
      });

      return convertView;
    }
    
  }
}
