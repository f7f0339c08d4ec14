/*
 * Shows a hospital's home menu with a title, a logo, up to four phone rows and buttons that each
 * open another screen for that hospital. onCreate picks the layout from the intent's hospital id,
 * binds every button and phone view to this activity as click listener, and then calls
 * setupHospitalView. setupHospitalView matches the id against the hospital_id resource array and
 * fills the views from that hospital's arrays. It also stores hospitalId and hospitalName, which
 * every later open method copies into the extras of the intent it starts. The onClick switch maps
 * each view id to one of those methods, to the call dialog or to finish().
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import tw.org.zalbeto.app.android.netreg.Medication.M17_I01_Refilling_Query;
import tw.org.zalbeto.app.android.netreg.Medication.NewStaticActivity;

public class M01_I03_HospitalMain extends ActivityParent implements View.OnClickListener {
    private Button infoButton;
    private Button trafficButton;
    private Button callStatusButton;
    private Button registerButton;
    private Button regQueryButton;
    private Button noticesButton;
    private Button aboutButton;
    private Button doctInfoButton;
    private Button symptomQueryButton;
    private Button regRecordButton;
    private Button systemButton;
    private Button medInfoButton;
    private Button refillingButton;
    private Button paymentButton;
    private TextView titleText;
    private TextView telLine1Text;
    private TextView telLine2Text;
    private TextView telLine3Text;
    private TextView telLine4Text;
    private TextView tel1Text;
    private TextView tel2Text;
    private TextView tel3Text;
    private TextView tel4Text;
    private TextView noon1Text;
    private TextView noon2Text;
    private TextView noon3Text;
    private TextView noon4Text;

    /**
     * Set once in setupHospitalView from the intent extras, then sent to every screen this menu
     * opens.
     */
    private String hospitalId;
    /**
     * Stays null when hospitalId matches no entry of hospital_id, and that null is then passed on
     * as "hospitalName".
     */
    private String hospitalName;
    private int currentIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId reads only the intent, so it can run before any view exists; every
        // findViewById below depends on the layout it picks.
        setContentView(getLayoutId());
        infoButton = findViewById(R.id.btnHospitalInfo);
        trafficButton = findViewById(R.id.btnHospitalTraffic);
        callStatusButton = findViewById(R.id.btnHospitalCallStatus);
        registerButton = findViewById(R.id.btnHospitalRegister);
        regQueryButton = findViewById(R.id.btnHospitalRegQuery);
        noticesButton = findViewById(R.id.btnHospitalNotices);
        doctInfoButton = findViewById(R.id.btn_m01i03_doct_info);
        symptomQueryButton = findViewById(R.id.btn_m01i03_symptom_query);
        regRecordButton = findViewById(R.id.btn_m01i03_RegRecord);
        systemButton = findViewById(R.id.btn_m01i03_system);
        paymentButton = findViewById(R.id.btn_m01i03_Payment);
        medInfoButton = findViewById(R.id.btn_m01i03_medinfo);
        // Both layouts must contain every id looked up here, because each result is used without a
        // null check.
        paymentButton = findViewById(R.id.btn_m01i03_Payment);
        aboutButton = findViewById(R.id.btn_about);
        refillingButton = findViewById(R.id.btn_m01i03_refilling_query);

        medInfoButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        trafficButton.setOnClickListener(this);
        callStatusButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        regQueryButton.setOnClickListener(this);
        noticesButton.setOnClickListener(this);
        doctInfoButton.setOnClickListener(this);
        symptomQueryButton.setOnClickListener(this);
        regRecordButton.setOnClickListener(this);
        systemButton.setOnClickListener(this);
        paymentButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        refillingButton.setOnClickListener(this);

        // The back button is kept in a local only; its click is handled by id in onClick and
        // simply finishes the activity.
        Button back = findViewById(R.id.btnHospitalBack);
        back.setOnClickListener(this);

        titleText = findViewById(R.id.txtHospitalTitle);
        telLine1Text = findViewById(R.id.txtHpsotialTelLine1);
        telLine2Text = findViewById(R.id.txtHpsotialTelLine2);
        telLine3Text = findViewById(R.id.txtHpsotialTelLine3);
        telLine4Text = findViewById(R.id.txtHpsotialTelLine4);
        tel1Text = findViewById(R.id.txtTel1);
        tel2Text = findViewById(R.id.txtTel2);
        tel3Text = findViewById(R.id.txtTel3);
        tel4Text = findViewById(R.id.txtTel4);
        noon1Text = findViewById(R.id.txt_hospital_man_noon1);
        noon2Text = findViewById(R.id.txt_hospital_man_noon2);
        noon3Text = findViewById(R.id.txt_hospital_man_noon3);
        noon4Text = findViewById(R.id.txt_hospital_man_noon4);

        // Phone numbers are clickable; onClick reads the text shown in the tapped view and passes
        // it to showCallDialog.
        tel1Text.setOnClickListener(this);
        tel2Text.setOnClickListener(this);
        tel3Text.setOnClickListener(this);
        tel4Text.setOnClickListener(this);

        // The top image acts as a second back control, since onClick finishes the activity for
        // this id too.
        findViewById(R.id.img_m01i03_main_top).setOnClickListener(this);

        // Must run last, as it writes into the views and buttons bound above.
        setupHospitalView();
    }

    /**
     * "KMCH" selects the separate cijin layout; a missing bundle or extra falls back to the
     * default layout. The id comes under "hospital", or under "hospitalID" from the "main" buttons.
     */
    private int getLayoutId() {
        Bundle bundle = getIntent().getExtras();
        String hospital = bundle != null ? bundle.getString("hospital", bundle.getString("hospitalID", "")) : "";
        return "KMCH".equals(hospital) ? R.layout.m01_i03_hospital_main_cijin : R.layout.m01_i03_hospital_main;
    }

    /**
     * Fills the title, logo and up to four phone rows for the hospital named by the "hospital"
     * extra, or else by "hospitalID" (what most "main" buttons send). Unlike getLayoutId, this has
     * no default, so the intent must carry one of the two or the equals calls below throw.
     */
    private void setupHospitalView() {
        Bundle buundle = getIntent().getExtras();
        // The "hospital" extra wins when both are present; the "hospitalID" value is only the
        // default for the outer lookup.
        hospitalId = buundle.getString("hospital", buundle.getString("hospitalID"));
        Log.d("hospitalIDhospitalID", hospitalId);

        String[] hospitalIDList = getResources().getStringArray(R.array.hospital_id);
        String[] hospitalNameList = getResources().getStringArray(R.array.hospital_name);

        // There is no break, so if an id appeared twice in hospital_id the last matching name
        // would be used.
        for (int i = 0; i < hospitalIDList.length; i++) {
            if (hospitalId.equals(hospitalIDList[i])) {
                hospitalName = hospitalNameList[i];
            }
        }

        Drawable topDrawable;
        // Empty defaults mean that an id matching none of the branches below leaves every phone
        // row at its layout text.
        String[] telNameList = new String[0];
        String[] telList = new String[0];
        String[] noonTimeList = new String[0];
        // Branches are chosen by position in hospital_id, so reordering that array changes which
        // logo, phone arrays and buttons each hospital gets. For a later branch to be tested,
        // hospital_id must hold at least that many entries.
        if (hospitalId.equals(hospitalIDList[0])) {
            topDrawable = getResources().getDrawable(R.drawable.kmuh);
            infoButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);

            telNameList = getResources().getStringArray(R.array.array_tel_name_0);
            telList = getResources().getStringArray(R.array.array_tel_0);
            noonTimeList = getResources().getStringArray(R.array.noon_time_main_0);

            ImageView imageView = findViewById(R.id.img_m01i03_main_top);
            imageView.setImageResource(R.drawable.kmuh_top);
            imageView.setOnClickListener(this);
            // Only the branches make the refill button visible, and the branch at index 3 sets it
            // to GONE, so its default visibility comes from the layout.
            refillingButton.setVisibility(View.VISIBLE);
        } else if (hospitalId.equals(hospitalIDList[1])) {
            topDrawable = getResources().getDrawable(R.drawable.kmhk);
            infoButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);

            telNameList = getResources().getStringArray(R.array.array_tel_name_1);
            telList = getResources().getStringArray(R.array.array_tel_1);
            noonTimeList = getResources().getStringArray(R.array.noon_time_main_1);

            // Index 1 is the only hospital whose fourth noon row is filled and shown. The loop
            // below never writes noon4Text, so noon_time_main_1 needs at least four entries.
            noon4Text.setText(noonTimeList[3]);
            noon4Text.setVisibility(View.VISIBLE);

            ImageView imageView = findViewById(R.id.img_m01i03_main_top);
            imageView.setImageResource(R.drawable.kmhk_top);

            // The payment button is made visible only for indexes 1 and 3; for the rest it keeps
            // its layout visibility.
            paymentButton.setVisibility(View.VISIBLE);
            refillingButton.setVisibility(View.VISIBLE);
        } else if (hospitalId.equals(hospitalIDList[2])) {
            topDrawable = getResources().getDrawable(R.drawable.kmtth);
            infoButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);

            telNameList = getResources().getStringArray(R.array.array_tel_name_2);
            telList = getResources().getStringArray(R.array.array_tel_2);
            noonTimeList = getResources().getStringArray(R.array.noon_time_main_2);

            ImageView imageView = findViewById(R.id.img_m01i03_main_top);
            imageView.setImageResource(R.drawable.kmtth_top);
            refillingButton.setVisibility(View.VISIBLE);
        } else if (hospitalId.equals(hospitalIDList[3])) {
            topDrawable = getResources().getDrawable(R.drawable.kmch);
            infoButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);

            // Index 3 uses the phone names and numbers of set 2 but its own noon_time_main_3 for
            // the noon rows.
            telNameList = getResources().getStringArray(R.array.array_tel_name_2);
            telList = getResources().getStringArray(R.array.array_tel_2);
            noonTimeList = getResources().getStringArray(R.array.noon_time_main_3);

            ImageView imageView = findViewById(R.id.img_m01i03_main_top);
            imageView.setImageResource(R.drawable.kmch_top);
            paymentButton.setVisibility(View.VISIBLE);
            refillingButton.setVisibility(View.GONE);
        } else if (hospitalId.equals(hospitalIDList[4])) {
            topDrawable = getResources().getDrawable(R.drawable.kmugh);
            infoButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);

            telNameList = getResources().getStringArray(R.array.array_tel_name_2);
            telList = getResources().getStringArray(R.array.array_tel_2);
            noonTimeList = getResources().getStringArray(R.array.noon_time_main_2);

            ImageView imageView = findViewById(R.id.img_m01i03_main_top);
            imageView.setImageResource(R.drawable.kmugh_top);
            refillingButton.setVisibility(View.VISIBLE);
        }

        // Each row i reads telList[i] and, for the first three rows, noonTimeList[i], so those
        // arrays must be at least as long as telNameList up to index 2 or 3. The switch has no
        // default, so names past the fourth are skipped.
        for (int i = 0; i < telNameList.length; i++) {
            switch (i) {
                case 0:
                    telLine1Text.setText(telNameList[i]);
                    // The underline marks the number as tappable; onClick later calls toString on
                    // the view text, which drops the span before dialing.
                    SpannableString tel1 = new SpannableString(telList[i]);
                    tel1.setSpan(new UnderlineSpan(), 0, tel1.length(), 0);
                    tel1Text.setText(tel1);
                    noon1Text.setText(noonTimeList[i]);
                    break;
                case 1:
                    telLine2Text.setText(telNameList[i]);
                    SpannableString tel2 = new SpannableString(telList[i]);
                    tel2.setSpan(new UnderlineSpan(), 0, tel2.length(), 0);
                    tel2Text.setText(tel2);
                    noon2Text.setText(noonTimeList[i]);
                    break;
                case 2:
                    telLine3Text.setText(telNameList[i]);
                    SpannableString tel3 = new SpannableString(telList[i]);
                    tel3.setSpan(new UnderlineSpan(), 0, tel3.length(), 0);
                    tel3Text.setText(tel3);

                    noon3Text.setText(noonTimeList[i]);
                    break;
                case 3:
                    // Row four sets only the name and number; its noon text is handled by the
                    // branch at index 1.
                    telLine4Text.setText(telNameList[i]);
                    SpannableString tel4 = new SpannableString(telList[i]);
                    tel4.setSpan(new UnderlineSpan(), 0, tel4.length(), 0);
                    tel4Text.setText(tel4);

                    break;
            }
        }

        // With no match in hospital_id this passes null, which leaves the title empty.
        titleText.setText(hospitalName);

    }

    /**
     * 院區網頁連結
     */
    private void openInternet() {
        // Looks up the portal link at the same index as hospitalId in hospital_id, so both arrays
        // must stay in the same order.
        String[] hospitalIDList = getResources().getStringArray(R.array.hospital_id);
        String[] hospitalLinkList = getResources().getStringArray(R.array.hospital_public_portal);
        String link = null;
        for (int i = 0; i < hospitalIDList.length; i++) {
            if (hospitalIDList[i].equals(hospitalId)) {
                link = hospitalLinkList[i];
                break;
            }
        }
        // An id with no match, or an empty entry in the portal array, makes the About button do
        // nothing rather than open an empty URI.
        if (TextUtils.isEmpty(link)){
            return;
        }

        // ACTION_VIEW lets the system pick an app able to show the link, usually a browser.
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * 開啟院內設定
     */
    private void openSettings() {
        Bundle bundle = new Bundle();
        // Settings, record, refill, doctor, symptom and register screens get the id under
        // "hospital", while the CStaticData, NewStaticActivity and notice screens get
        // "hospitalID"; each call must keep its own key.
        bundle.putString("hospital", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        Intent intent = new Intent(this, M00_I02_MySetting.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 開啟看診紀錄介面
     */
    private void openRegRecord() {
        // Records a "record" analytics event each time the visit record screen is opened.
        FlurryAgent.logEvent("record");

        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        Intent intent = new Intent(this, M05_I00_RegRec.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 開啟查詢預約介面
     */
    private void openRegQuery() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        // CStaticData is shared by four buttons and told apart by "type": "query" here,
        // "progress", "payment" or "medinfo" elsewhere. The button's own label is passed as
        // "title", and "iLevel" is always 1 from this menu.
        bundle.putString("type", "query");
        bundle.putString("title", regQueryButton.getText().toString());
        bundle.putInt("iLevel", 1);
        Intent intent = new Intent(this, CStaticData.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    private void openRefillingQuery() {
        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        Intent intent = new Intent(this, M17_I01_Refilling_Query.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 開啟醫生詳細資料介面
     */
    private void openDoctInfo() {
        // With no network the doctor list does not open; an "Err01" dialog is shown instead. Only
        // this, openSymptomQuery and openRegister check the network first.
        if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(M01_I03_HospitalMain.this);
            DateUtils.showErrorDialog(getApplicationContext(), "Err01", "", builder);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        Intent intent = new Intent(this, M08_I10_Doct_Info_Dept_List.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * 開啟症狀查詢介面
     */
    private void openSymptomQuery() {
        // Same network check as openDoctInfo, which stops the symptom query screen from opening
        // offline.
        if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(M01_I03_HospitalMain.this);
            DateUtils.showErrorDialog(getApplicationContext(), "Err01", "", builder);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        Intent intent = new Intent(this, M09_I11_Symption_Query.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 開啟叫號進度介面
     */
    private void openProgress() {
        // Opens CStaticData as the call-progress view, titled with the call-status button's
        // current label.
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("type", "progress");
        bundle.putString("title", callStatusButton.getText().toString());
        bundle.putInt("iLevel", 1);
        Intent intent = new Intent(this, CStaticData.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 開啟醫院資訊介面
     */
    private void openHospitalInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("title", infoButton.getText().toString());
        // NewStaticActivity shows hospital information for staticType 0 and traffic information
        // for staticType 1, as openTrafficInfo shows.
        bundle.putInt("staticType", 0);

        Intent intent = new Intent(this, NewStaticActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 開啟交通資訊介面
     */
    private void openTrafficInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("title", trafficButton.getText().toString());
        // Same as openHospitalInfo apart from staticType 1 and the title taken from the traffic
        // button.
        bundle.putInt("staticType", 1);
        Intent intent = new Intent(this, NewStaticActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 開啟通知介面
     */
    private void openNotices() {
        // The notices screen receives only the id and name; it gets no type or title.
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        Intent intent = new Intent(this, M05_I03_NOTIFY_TYPE.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 開門診看診程序選擇
     */
    private void openRegister() {
        if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(M01_I03_HospitalMain.this);
            DateUtils.showErrorDialog(getApplicationContext(), "Err01", "", builder);
            return;
        }

        // The "mbook" event is logged only after the network check passes, so offline taps are not
        // counted.
        FlurryAgent.logEvent("mbook");
        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        Intent intent = new Intent(this, M03_I00_Reg_List_Selections.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 顯示打電話撥電話
     */
    private void showCallDialog(final String number) {
        // Asks for confirmation before dialing; the message shows the exact string that will
        // follow "tel:" in the URI.
        AlertDialog.Builder builder = new AlertDialog.Builder(M01_I03_HospitalMain.this);
        builder.setTitle(getResources().getString(R.string.callTel));
        builder.setMessage(number);
        builder.setPositiveButton(getResources().getString(R.string.call), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // ACTION_CALL starts the call right away instead of opening the dialer, which on
                // Android needs the CALL_PHONE permission.
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
            }
        });
        // Cancel has an empty handler; the dialog just closes.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public void onClick(View v) {

        // Only the payment case uses this local; every other case builds its intent inside a
        // helper.
        Intent intent = null;
        // Routes every click to the handler for that view id. Ids without a case, if any view ever
        // uses one, fall through to default and are ignored.
        switch (v.getId()) {
            case R.id.btnHospitalInfo:
                openHospitalInfo();
                break;
            case R.id.btnHospitalTraffic:
                openTrafficInfo();
                break;
            case R.id.btnHospitalCallStatus:
                openProgress();
                break;
            case R.id.btnHospitalRegister:
                openRegister();
                break;
            case R.id.btnHospitalNotices:
                openNotices();
                break;
            case R.id.btnHospitalRegQuery:
                openRegQuery();
                break;
            // Both the back button and the top image end this activity and return to the screen
            // below it.
            case R.id.btnHospitalBack:
                finish();
                break;
            case R.id.img_m01i03_main_top:
                finish();
                break;
            // Each phone view dials whatever it currently shows, which is the layout text if
            // setupHospitalView did not fill that row.
            case R.id.txtTel1:
                showCallDialog(tel1Text.getText().toString());
                break;
            case R.id.txtTel2:
                showCallDialog(tel2Text.getText().toString());
                break;
            case R.id.txtTel3:
                showCallDialog(tel3Text.getText().toString());
                break;
            case R.id.txtTel4:
                showCallDialog(tel4Text.getText().toString());
                break;
            case R.id.btn_m01i03_doct_info:
                openDoctInfo();
                break;
            case R.id.btn_m01i03_symptom_query:
                openSymptomQuery();
                break;
            case R.id.btn_m01i03_RegRecord:
                openRegRecord();
                break;
            case R.id.btn_m01i03_system:
                openSettings();
                break;
            // Payment is opened inline with the same extras layout as openRegQuery, but with type
            // "payment" and the payment button's label as title.
            case R.id.btn_m01i03_Payment: {
                Bundle bundle = new Bundle();
                bundle.putString("hospitalID", hospitalId);
                bundle.putString("hospitalName", hospitalName);
                bundle.putString("type", "payment");
                bundle.putString("title", paymentButton.getText().toString());
                bundle.putInt("iLevel", 1);
                intent = new Intent(this, CStaticData.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            // The About button opens the hospital's public web page, not an in-app screen.
            case R.id.btn_about:
                openInternet();
                break;
            case R.id.btn_m01i03_medinfo:
                openMedInfo();
                break;
            // The refill query is reachable only while the button is visible, which
            // setupHospitalView turns off for index 3.
            case R.id.btn_m01i03_refilling_query:
                openRefillingQuery();
                break;
            default:
                break;

        }
    }

    /**
     * 開啟藥物資訊列表介面
     */
    private void openMedInfo() {
        // Opens the medicine information list through CStaticData with type "medinfo", titled with
        // the medicine-info button's label.
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("type", "medinfo");
        bundle.putString("title", medInfoButton.getText().toString());
        bundle.putInt("iLevel", 1);
        Intent intent = new Intent(this, CStaticData.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
