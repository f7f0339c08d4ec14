/*
 * Lists one patient's paid bills from the SDate extra onward, using a background thread and a
 * main-thread Handler. The thread asks NetRegClient for the bills, skips those dated before SDate,
 * and fetches each remaining bill's receipt to compute its total. It fills five parallel lists and
 * then posts a message. The handler, running on the UI thread, dismisses the progress dialog,
 * shows any error from the bill query, and sets the count text and the adapter.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tw.org.zalbeto.app.android.dataclass.CAccount;
import tw.org.zalbeto.app.android.dataclass.CPayInfo;
import tw.org.zalbeto.app.android.dataclass.CReceipt;

/**
 * Paid bills of one patient from SDate (yyyyMMdd) to today. The total of each bill is read from
 * its receipt (NHI part + own part); the patient's share is the amount paid.
 */
public class PaymentQueryResultActivity extends AppCompatActivity {
    Button mainButton, backButton;
    TextView recordText;
    ListView resultListView;
    /**
     * Each value defaults to an empty string when its extra is missing.
     */
    String hospital = "", idNo = "", birthday = "", sDate = "";
    ProgressDialog progressDialog;

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                // Opens the hospital main screen with the same hospital id.
                case R.id.btnMain:
                    Bundle b = new Bundle();
                    b.putString("hospital", hospital);
                    Intent intent = new Intent(PaymentQueryResultActivity.this, M01_I03_HospitalMain.class);
                    intent.putExtras(b);
                    startActivity(intent);
                    break;
                case R.id.btnBack:
                    onBackPressed();
                    break;
            }
        }
    };

    private void loadRecords() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        final NetRegClient client = new NetRegClient();
        // The five lists are parallel, so index i of each list describes the same bill. Only the
        // background thread fills them, and the handler reads them after the thread posts its
        // message.
        final ArrayList<CharSequence> dates = new ArrayList<>();
        final ArrayList<CharSequence> locs = new ArrayList<>();
        final ArrayList<CharSequence> docNames = new ArrayList<>();
        final ArrayList<CharSequence> totalPrices = new ArrayList<>();
        final ArrayList<CharSequence> lastPrices = new ArrayList<>();
        // The name is looked up on the UI thread before the thread starts and is then captured as
        // final.
        final String hospitalName = findHospitalName();
        // Created in onCreate, so the Handler uses the main looper and the callback may touch the
        // views.
        final Handler handler = new Handler(msg -> {
            progressDialog.dismiss();
            // An error dialog does not stop the list from being shown; whatever rows were
            // collected still appear.
            if (!client.errorCode.equals("")) {
                DateUtils.showErrorDialog(getApplicationContext(), client.errorCode, client.errorMessage,
                        new AlertDialog.Builder(PaymentQueryResultActivity.this));
            }
            if (dates.size() == 0) {
                recordText.setText(R.string.noDataFound);
            } else {
                // Shows the row count, for example "共3筆繳費紀錄" for three bills.
                recordText.setText("共" + dates.size() + "筆繳費紀錄");
            }
            resultListView.setAdapter(new PaymentQueryAdapter(PaymentQueryResultActivity.this,
                    dates, locs, docNames, totalPrices, lastPrices));
            return true;
        });
        new Thread() {
            public void run() {
                CPayInfo[] payInfos = client.getPayInfo(hospital, idNo, "", birthday, "Y", "zh-TW", "", Md5Util.getAuthKey());
                // The bill query's error is saved here because the receipt calls below overwrite
                // the client's error fields.
                String errorCode = client.errorCode, errorMessage = client.errorMessage;
                for (CPayInfo info : payInfos) {
                    // opdDate and SDate are both yyyyMMdd, so text order is date order
                    if (info.opdDate == null || info.opdDate.compareTo(sDate) < 0) {
                        continue;
                    }
                    dates.add(DateUtils.formatRocDateWithWeekday(getApplicationContext(), info.opdDate, 0, 4));
                    locs.add(hospitalName + " " + info.deptName);
                    docNames.add(info.doctorName);
                    // Makes one receipt request per listed bill on this thread, so ten bills mean
                    // ten extra network calls before the list appears.
                    totalPrices.add(receiptTotal(client, info) + getString(R.string.yan));
                    lastPrices.add(info.payAmt + getString(R.string.yan));
                }
                // keep the bill query's error, not the receipt calls'
                client.errorCode = errorCode;
                client.errorMessage = errorMessage;
                // Posted only after every row is added, so the handler never sees a partly filled
                // list.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * NHI part plus own part of the bill's receipt; the paid amount when there is no receipt.
     */
    private String receiptTotal(NetRegClient client, CPayInfo info) {
        CReceipt[] receipts = client.receiptList(hospital, info.clinicNo, "zh-TW", "", Md5Util.getAuthKey());
        // With no receipt, or no account lines in the first receipt, the total falls back to the
        // amount paid.
        if (receipts == null || receipts.length == 0 || receipts[0].account == null) {
            return info.payAmt;
        }
        int total = 0;
        try {
            // Only the first receipt is summed; accounts of 300+150 and 100+50 give "600".
            for (CAccount account : receipts[0].account) {
                total += Integer.parseInt(account.NHIInsuranceAmt) + Integer.parseInt(account.PatientOwnAmt);
            }
        } catch (NumberFormatException e) {
            // A single amount that is not a number discards the partial sum and returns the paid
            // amount.
            return info.payAmt;
        }
        return String.valueOf(total);
    }

    private String findHospitalName() {
        // The id and name arrays are paired by index; when no id matches, the name is empty and
        // the location shows only the department.
        String[] ids = getResources().getStringArray(R.array.hospital_id);
        String[] names = getResources().getStringArray(R.array.hospital_name);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(hospital)) {
                return names[i];
            }
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_query_result);

        Bundle bundle = getIntent().getExtras();
        hospital = bundle.getString("hospital", "");
        idNo = bundle.getString("idNo", "");
        birthday = bundle.getString("birthday", "");
        // A missing SDate becomes "", and every non-null opdDate compares as not less than "", so
        // all dated bills are kept.
        sDate = bundle.getString("SDate", "");

        mainButton = (Button) findViewById(R.id.btnMain);
        mainButton.setOnClickListener(clickListener);
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(clickListener);
        recordText = (TextView) findViewById(R.id.txvRecord);
        resultListView = (ListView) findViewById(R.id.listView);

        // Called after the views are found, because the handler writes to recordText and
        // resultListView.
        loadRecords();
    }
}
