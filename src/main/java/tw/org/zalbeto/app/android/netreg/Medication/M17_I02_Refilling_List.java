/*
 * Lists a patient's medication refill records at one hospital and lets the user book a refill for
 * a chosen date or cancel an existing booking. The first list comes from a parcelable array in the
 * launching intent. Later reloads fetch the booking records on a worker thread; their handler then
 * fetches the cancel records, and buildRecordList merges both into displayData for showList to
 * sort and bind. Booking and cancelling each call NetRegClient on a worker thread and report to
 * uiHandler. After a booking that handler opens the notification screen for the tapped row; after
 * a cancel it deletes the stored notification row, cancels its alarm and reloads. dataCounts must
 * hold two zeros before each reload, because the merge sizes its array from it.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import tw.org.zalbeto.app.android.dataclass.CPatientIsFirst;
import tw.org.zalbeto.app.android.dataclass.CReadAvailableData;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.Model.SingleLineTextView;
import tw.org.zalbeto.app.android.netreg.Model.ValidIDorRCNumber;
import tw.org.zalbeto.app.android.netreg.NetRegClient;
import tw.org.zalbeto.app.android.netreg.NotifyHelper;
import tw.org.zalbeto.app.android.netreg.R;

public class M17_I02_Refilling_List extends ActivityParent implements View.OnClickListener {



    private ListView listView;

    private DialogHelper dialogHelper;
    /**
     * Replaced by a new client before every request, so MSG_ALARM_CHECK reads errorCode from
     * whichever instance was created last.
     */
    NetRegClient refillingService;


    /**
     * hospital, hospitalName, idNumber and userIDType come from the launching intent; regCode is
     * built in cancelRefill and used by cancelAlarm as a lookup key.
     */
    private String userIDType,idNumber,hospital,hospitalName,regCode;

    /**
     * Opened in loadIntentData and closed in onDestroy; queryAlarmSn and deleteNotification run
     * their SQL on it.
     */
    private SQLiteDatabase database;
    private String alarmSn;

    /**
     * Each value has three roles: the tag passed to readAvailableData, the what code sent to
     * dataHandler, and the index into dataCounts.
     */
    private final int TYPE_BOOKING= 0, TYPE_CANCEL= 1 ;


    private ProgressDialog progressDialog;
    private String pickUpDate;
    private CPatientIsFirst patient;

    private final int  MSG_BOOKING_RESULT= 99, MSG_CANCEL_RESULT= 100, MSG_ALARM_CHECK= 103, MSG_DATA_LOADED= 99;
    private final int REQUEST_REFILL = 123;

    /**
     * Set on the worker threads and read in uiHandler; each message is sent only after its result
     * has been written.
     */
    private boolean bookingSucceeded = false,  cancelSucceeded = false;

    /**
     * Two Integer slots indexed by TYPE_BOOKING and TYPE_CANCEL, holding the record count of each
     * request; a slot stays 0 when its array is null or empty.
     */
    private ArrayList dataCounts;

    private CReadAvailableData[] bookableData;
    private CReadAvailableData[] cancellableData;

    /**
     * combined data set for display
     */
    private CReadAvailableData[] displayData;

    /**
     * fillIndex is the next free slot while appendRecords fills displayData; selectedIndex is the
     * row whose booking button was tapped last, and openNotificationActivity reads it.
     */
    private int fillIndex = 0, selectedIndex=0;

    private int pendingState =0;

    /**
     * Copies each record of data into displayData, starting at fillIndex. When isEmpty is true it
     * first allocates a new array of size dataCounts[0] + dataCounts[1] and rewinds fillIndex, so
     * the booking pass has to run before the cancel pass. With counts 3 and 2, booking rows fill
     * slots 0–2 and cancel rows fill slots 3–4. Tag is read with equals, so every record needs a
     * Tag.
     */
    private void appendRecords(CReadAvailableData[] data, boolean isEmpty) {
        if (isEmpty){
            // start a new combined array sized for both lists
            displayData = new CReadAvailableData[(int) (dataCounts.get(0))+(int) (dataCounts.get(1))];
            fillIndex = 0;
        }

        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                CReadAvailableData s = new CReadAvailableData();
                s.PickUpDate = data[i].PickUpDate;
                s.PickUpPXCode = data[i].PickUpPXCode;
                s.PickUpTimes = data[i].PickUpTimes;
                s.PickUpNoonNo = data[i].PickUpNoonNo;
                s.PatientName = data[i].PatientName;
                s.PickUpDEPT = data[i].PickUpDEPT;
                s.RegisterDate = data[i].RegisterDate;
                s.Tag = data[i].Tag;
                // MedNo is kept only for Tag "1" rows, which the adapter shows as cancellable;
                // every other row gets an empty string.
                s.MedNo = (data[i].Tag.equals("1")) ? data[i].MedNo : "";
                s.CanBooking = data[i].CanBooking;
                s.CanCancelBooking = data[i].CanCancelBooking;
                displayData[fillIndex] = s;
                fillIndex++;
            }
        }
        Log.v("tag ","combined");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a RESULT_OK return from the screen opened by openNotificationActivity starts a
        // reload. Counts are cleared first so the merged array is sized from the new results
        // alone.
        if (resultCode == RESULT_OK && requestCode == REQUEST_REFILL) {
            // reload the list after the notification screen returns
            dataCounts= new ArrayList(){{
                add(0);
                add(0);
            }};
            loadAvailableData(TYPE_BOOKING);
        }

    }

    /**
     * Opens the notification database and reads the hospital, patient ID and ID type from the
     * extras. It then shows the records passed in the "myData" parcelable array, with no network
     * call.
     */
    private void loadIntentData() {
        database = SQLiteDatabase
                .openOrCreateDatabase(
                        "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db",
                        null);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        hospital = b.getString("hospital");
        hospitalName = b.getString("hospitalName");
        idNumber = b.getString("idNumber");
        userIDType = b.getString("userIDType");

        Parcelable[] parcels = intent.getParcelableArrayExtra("myData");
        // Arrays.copyOf with a target class turns the Parcelable[] into a CReadAvailableData[]; it
        // throws ArrayStoreException if an element is of another type.
        displayData = Arrays.copyOf(parcels, parcels.length, CReadAvailableData[].class);

        if (displayData !=null || displayData.length > 0) {
            showList();
        }
    }

    private void initViews() {
        dialogHelper = new DialogHelper(M17_I02_Refilling_List.this.context);

        listView = (ListView) this.findViewById(R.id.list_view);

        Button btnBack = (Button) findViewById(R.id.btn_back);

        btnBack.setOnClickListener(this);

    }

    /**
     * Shows a modal progress dialog, then calls confirmPick off the main thread and posts
     * MSG_BOOKING_RESULT. uiHandler dismisses the dialog and reads bookingSucceeded. The ID type
     * sent here is the intent value, not getIdTypeCode.
     */
    private void bookRefill(final String pickUpDate, final String pickUpNoonNo, final String pickUpPxCode, final String pickUpTimes, final String patientName) {

        refillingService = new NetRegClient();
        progressDialog = ProgressDialog.show(
                M17_I02_Refilling_List.this,
                "",
                getString(R.string.loading),
                true);
        new Thread() {
            @Override
            public void run() {
                bookingSucceeded = refillingService.confirmPick(hospital,pickUpDate, patientName, pickUpNoonNo, pickUpPxCode, pickUpTimes, "", idNumber,userIDType);
                uiHandler.sendEmptyMessage(MSG_BOOKING_RESULT);
            }
        }.start();
    }

    /**
     * Works like bookRefill but calls cancelPick, and also records regCode so that a successful
     * cancel can find its stored notification. Dates arrive already converted by the cancel
     * button's listener.
     */
    private void cancelRefill(final String pickUpDate, final String pickUpNoonNo, final String pickUpPxCode, final String pickUpTimes,final String medNo, final String patientName, final String RegistDate) {
        refillingService = new NetRegClient();
        progressDialog = ProgressDialog.show(
                M17_I02_Refilling_List.this,
                "",
                getString( R.string.loading),
                true);
        new Thread() {
            @Override
            public void run() {
                cancelSucceeded = refillingService.cancelPick(hospital, pickUpDate, pickUpNoonNo, pickUpPxCode, pickUpTimes,medNo, idNumber,userIDType);
                // queryAlarmSn matches this string exactly against the regCode column, so the
                // order of concatenation decides which Notification row is found and cancelled.
                regCode = hospital + pickUpDate + pickUpPxCode + pickUpTimes + pickUpNoonNo + patientName + RegistDate;
                uiHandler.sendEmptyMessage(MSG_CANCEL_RESULT);
            }
        }.start();
    }

    /**
     * Maps the result of ValidIDorRCNumber.check to a code from R.array.idTypes_id, shifting by
     * one: a result of 2 picks idTypes_id[1]. A result of 0 or below falls back to "C".
     */
    private  String getIdTypeCode(){
        int selectItem = ValidIDorRCNumber.check(idNumber);
        String[] idTypes_id= getResources().getStringArray(R.array.idTypes_id);
        String userIDType;
        if(selectItem>0){
            userIDType =idTypes_id[selectItem -1];
        }else{
            userIDType ="C";
        }

        return userIDType;
    }


    /**
     * Walks both count slots in index order. Booking records always start a new array. Cancel
     * records start one only when there were no booking records; otherwise they are appended.
     * recordCount is the sum of the positive counts.
     */
    private void buildRecordList() {
        int recordCount = 0;
        for (int i = 0; i < dataCounts.size(); i++) {
            int g = (int) (dataCounts.get(i));
            if (g > 0) {
                recordCount += g;
                if (i == TYPE_BOOKING) {
                    appendRecords(bookableData, true);
                } else if (i == TYPE_CANCEL) {
                    // With counts 0 and 2, bookableData is null or empty, so this pass allocates
                    // the 2-slot array itself.
                    appendRecords(cancellableData, ((bookableData == null || bookableData.length == 0)));
                }
            }
        }

        // No records from either request shows the Err08 message instead of leaving the previous
        // list on screen.
        if (recordCount == 0) {
            dialogHelper.showAlert("", DateUtils.getErrorMessage(context, "Err08", ""), getString(R.string.sure), null);
        } else {
            showList();
        }
    }

    /**
     * Returns the first matching alarmsn as a decimal string, "0" when no row matches, and "" when
     * the query gives no cursor. cancelAlarm parses the result as the alarm's request code.
     */
    private String queryAlarmSn(String hospitalID, String regCode) {

        String s;
        Cursor cursor = database.rawQuery("select alarmsn from Notification where  hospitalID = ?  and  regCode= ? ",
                new String[]{String.valueOf(hospitalID), String.valueOf(regCode)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                s = Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")));

            } else {
                s="0";
            }
            cursor.close();
        } else {
            s="";
        }
        return s;
    }



//刪除Notification
    private boolean deleteNotification(String alarmsn){

        boolean executed;
        // The alarm number is placed into the SQL text inside quotes. The method returns true
        // whenever execSQL does not throw, even if no row matched.
        String query = "delete from Notification where alarmsn='"+alarmsn+"' ";
        try {
            database.execSQL(query);
            executed = true;
        }  catch (Exception e) {
            e.printStackTrace();
            executed = false;
        }
        return  executed;

    }


    /**
     * Posts the work to the current thread's queue with no delay. It looks up the notification for
     * hospital and regCode, deletes it, and only if the delete ran cancels the matching alarm
     * broadcast. It relies on regCode having been set by cancelRefill beforehand.
     */
    private void cancelAlarm() {

        new Handler().postDelayed(new Runnable() {
            public void run() {


//                取得alarmSn
                alarmSn = queryAlarmSn(hospital,regCode);

//            刪除表單
                boolean isDeleted = deleteNotification(alarmSn);

                if(isDeleted){
                    //比對表單ID 取消掉
                    Intent intentAlarm = new Intent();
                    intentAlarm.setAction("tw.org.zalbeto.app.android.netreg.action.BC_ACTION");
                    intentAlarm.setPackage(getPackageName());
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                    // AlarmManager.cancel matches by request code and an intent with the same
                    // action and package. The alarm number must therefore be the request code the
                    // alarm was registered with, or nothing is cancelled.
                    PendingIntent pendingIntent = NotifyHelper.getBroadcastPendingIntent(
                        context,
                        Integer.valueOf(alarmSn),
                        intentAlarm,
                        0);
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                    }
                }
            }
        }, 0);



    }




    /**
     * Sends the booked row's details, taken from displayData at selectedIndex, plus the chosen
     * pickUpDate to the notification screen. It returns through onActivityResult with
     * REQUEST_REFILL.
     */
    private void openNotificationActivity(){
        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospital);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("idNumber", idNumber);
        // Derived from idNumber here rather than passing on the intent's userIDType.
        bundle.putString("userIDType", getIdTypeCode());
        bundle.putString("PickUpDate", pickUpDate);
        bundle.putString("PickUpDEPT", displayData[selectedIndex].PickUpDEPT);
        bundle.putString("PickUpNoonNo", displayData[selectedIndex].PickUpNoonNo);
        bundle.putString("PickUpPXCode", displayData[selectedIndex].PickUpPXCode);
        bundle.putString("PickUpTimes", displayData[selectedIndex].PickUpTimes);
        bundle.putString("PickUpDeptID", displayData[selectedIndex].PatientName);
        bundle.putString("RegisterDate", displayData[selectedIndex].RegisterDate);
        bundle.putString("MedNo", displayData[selectedIndex].MedNo);

        Intent buildIntent = new Intent(M17_I02_Refilling_List.this.context, M17_I03_Refilling_Notification.class);
        buildIntent.putExtras(bundle);
        startActivityForResult(buildIntent,REQUEST_REFILL);
    }


    /**
     * Converts every comma-separated date with DateUtils.convertDateString(…, 2, 1) for display in
     * the spinner. The result is a parallel array to the raw split, so a spinner position also
     * indexes the raw dates.
     */
    private String[] splitDates(String sDates){

        ArrayList<String> availableDate = new ArrayList<String>();
        // A limit of -1 keeps trailing empty entries: "a,b," gives three items, the last one
        // empty.
        String[] datescln= sDates.split(",",-1);

        for(int i = 0;i<datescln.length;i++) {
            availableDate.add(DateUtils.convertDateString(datescln[i],2,1));
        }

        return availableDate.toArray(new String[0]);
    }

    // load available data of the given type
    private void loadAvailableData(final int tag) {
        // Only the booking pass opens the progress dialog. It stays up through the cancel pass and
        // is dismissed when dataHandler receives TYPE_CANCEL.
        if(tag==0){
            progressDialog = ProgressDialog.show(
                    M17_I02_Refilling_List.this,
                    "",
                    getString(R.string.loading),
                    true);
        }
        refillingService = new NetRegClient();

        //Query Data
        //從Service取得資料
        new Thread(){
            public void run(){
                // Recomputed from idNumber on each request, so a change made by MSG_ALARM_CHECK
                // takes effect on the next load.
                String userIDType = getIdTypeCode();
                switch (tag) {
                    case TYPE_BOOKING:
                        bookableData = refillingService.readAvailableData(hospital, idNumber,userIDType,tag);
                        break;
                    case TYPE_CANCEL:
                        cancellableData = refillingService.readAvailableData(hospital, idNumber,userIDType,tag);
                        break;
                }
                // The what code is the tag itself; dataHandler uses it to choose the next step in
                // the chain.
                dataHandler.sendEmptyMessage(tag);
            }
        }.start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * initViews must run before loadIntentData, because loadIntentData calls showList, which needs
     * listView and dialogHelper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m17_i02_refilling_list);
        initViews();

        loadIntentData();
    }

    /**
     * Seeds dataCounts with two zeros. onResume runs after onCreate, so the counts exist before
     * any reload reads them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        dataCounts = new ArrayList() {
            {
                add(0);
                add(0);
            }
        };
    }

    @Override
    protected void onDestroy() {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    // **********************  show refilling records in listview   *****************************
    private void showList() {

        //Sort Here by Tag
        Arrays.sort(displayData, new TagComparator());

        // displayData has just been sorted, so list positions, selectedIndex and getView all refer
        // to the sorted order. A new adapter is built on every call.
        RefillingAdapter myAdapter = new RefillingAdapter(M17_I02_Refilling_List.this);
        listView.setAdapter(myAdapter);
    }



    /**
     * Orders records by Tag as strings in descending order, so Tags "0","1","0" become "1","0","0"
     * and cancellable rows lead. Arrays.sort on objects is stable, so rows with equal tags keep
     * their merge order.
     */
    class TagComparator implements Comparator
    {
        @Override
        public int compare(Object object1, Object object2) // Comparator
        {
            return compareTag((CReadAvailableData) object1, (CReadAvailableData) object2);
        }

        public int compareTag(CReadAvailableData ra1, CReadAvailableData ra2)
        {
            return ra2.Tag.compareTo(ra1.Tag);
        }

    }

    /**
     * View type values returned by getItemViewType; each must lie in 0..getViewTypeCount()-1.
     */
    private final int SECTION_BOOKING = 0, SECTION_CANCEL = 1;

    private class RefillingAdapter extends BaseAdapter {
        private LayoutInflater inflater;


        public RefillingAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Declaring two types makes the ListView hand back only a convertView of the same type, so
         * the ViewHolder read from its tag always has the fields this row needs.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (displayData[position].Tag.equals("1")) {
                return SECTION_CANCEL;
            } else {
                return SECTION_BOOKING;
            }
        }

        @Override
        public int getCount() {
            return displayData.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reads the row's fields into finals for the click listeners. It inflates a cancel or
         * booking layout only when no recycled view is given, binds the type-specific widgets,
         * then fills the fields both layouts share.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final String PickUpDate    =   displayData[position].PickUpDate;
            final String PickUpDEPT    =   displayData[position].PickUpDEPT;
            final String PickUpNoonNo  =   displayData[position].PickUpNoonNo;
            final String PickUpPXCode  =   displayData[position].PickUpPXCode;
            final String PickUpTimes   =   displayData[position].PickUpTimes;
            final String PatientName   =   displayData[position].PatientName;
            final String RegisterDate   =  displayData[position].RegisterDate;
            final String MedNo         =   displayData[position].MedNo;
            final String canBooking    =   displayData[position].CanBooking;
            final String canCancelBooking    =   displayData[position].CanCancelBooking;


            ViewHolder holder = null;

            int type = getItemViewType(position);

            switch (type) {
                case SECTION_CANCEL:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.layout_refilling_cancel, null);
                        holder = new ViewHolder();
                        holder.opdDate = (SingleLineTextView) convertView.findViewById(R.id.OPDDate);
                        holder.dept = (SingleLineTextView) convertView.findViewById(R.id.Dept);
                        holder.times = (SingleLineTextView) convertView.findViewById(R.id.times);
                        holder.pickUpPxCode = (SingleLineTextView) convertView.findViewById(R.id.pickUpPXCode);
                        holder.reDate = (SingleLineTextView)convertView.findViewById(R.id.reDate);
                        holder.btnCancel = (SingleLineTextView) convertView.findViewById(R.id.btn_cancel);
                        if(canCancelBooking.equals("N")){

                            holder.btnCancel.setEnabled(false);
                            holder.btnCancel.setAlpha((float) 0.3);

                        }

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    holder.reDate.setText(DateUtils.convertDateString(PickUpDate,1,1));
                    // Applied on every bind, not only at inflate, because a recycled view keeps
                    // the enabled state and alpha of the row it last showed.
                    holder.btnCancel.setEnabled(!canCancelBooking.equals("N"));
                    holder.btnCancel.setAlpha(canCancelBooking.equals("N") ? 0.3f : 1f);
                    holder.btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Both dates are converted with mode 1,2 before the request;
                            // PickUpDate and RegisterDate come from this row's captured values,
                            // not from selectedIndex.
                            cancelRefill(DateUtils.convertDateString(PickUpDate,1,2), PickUpNoonNo, PickUpPXCode, PickUpTimes,MedNo,PatientName, DateUtils.convertDateString(RegisterDate,1,2));
                        }
                    });
                    break;

                case SECTION_BOOKING:

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.layout_refilling_booking, null);
                        holder = new ViewHolder();
                        holder.opdDate = (SingleLineTextView) convertView.findViewById(R.id.OPDDate);
                        holder.dept = (SingleLineTextView) convertView.findViewById(R.id.Dept);
                        holder.times = (SingleLineTextView) convertView.findViewById(R.id.times);
                        holder.pickUpPxCode = (SingleLineTextView) convertView.findViewById(R.id.pickUpPXCode);
                        holder.dateSpinner = (Spinner) convertView.findViewById(R.id.CanBookingDate);
                        holder.btnBooking = (SingleLineTextView) convertView.findViewById(R.id.btn_booking);
                        if(canBooking.equals("N")){

                            holder.btnBooking.setEnabled(false);
                            holder.btnBooking.setAlpha((float) 0.3);

                        }

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    holder.btnBooking.setEnabled(!canBooking.equals("N"));
                    holder.btnBooking.setAlpha(canBooking.equals("N") ? 0.3f : 1f);
                    // dates holds the raw values sent to the service, and availableDates the
                    // converted values shown in the spinner. Both come from the same split, so
                    // indexes line up.
                    final String[] dates = PickUpDate.split(",",-1);
                    String[] availableDates =  splitDates(PickUpDate);
                    if (availableDates!=null && availableDates.length > 0) {
                        final ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(M17_I02_Refilling_List.this, R.layout.spinner_style02, availableDates);
                        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        holder.dateSpinner.setAdapter(adapterSpinner);
                        // The listener keeps this holder so it reads the spinner of the row it was
                        // bound with.
                        final ViewHolder rowHolder = holder;
                        holder.dateSpinner.setSelection(0);
                        holder.btnBooking.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saved before booking so openNotificationActivity, run after a
                                // successful booking, sends this row's details.
                                selectedIndex = position;
                                int setDate = rowHolder.dateSpinner.getSelectedItemPosition();
                                pickUpDate = dates[setDate];
                                pickUpDate = DateUtils.convertDateString(pickUpDate,2,2);
                                // A date that converts to null or an empty string is not sent, and
                                // the date-error alert is shown instead.
                                if(pickUpDate!=null && !pickUpDate.equals("")){
                                    bookRefill(pickUpDate, PickUpNoonNo, PickUpPXCode, PickUpTimes,PatientName);
                                }else{
                                    dialogHelper.showAlert( "", getString(R.string.RefillingList_RefillingDateWrong), getString(R.string.sure), null);
                                }

                            }
                        });
                    }else{
                        holder.btnBooking.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogHelper.showAlert( "", getString(R.string.RefillingList_RefillingDateWrong), getString(R.string.sure), null);
                            }
                        });
                    }
                    break;
            }

            // Set after the switch because both layouts share these four views; the date column
            // shows RegisterDate.
            holder.dept.setText(PickUpDEPT);
            holder.times.setText(PickUpTimes);
            holder.pickUpPxCode.setText(PickUpPXCode);
            holder.opdDate.setText(DateUtils.convertDateString(RegisterDate,1,1));

            return convertView;
        }

    }

    /**
     * Caches a row's views. Booking rows fill dateSpinner and btnBooking, cancel rows fill reDate
     * and btnCancel, and the other pair stays null.
     */
    public final class ViewHolder {
        SingleLineTextView opdDate;
        SingleLineTextView dept;
        SingleLineTextView times;
        Spinner dateSpinner;
        SingleLineTextView pickUpPxCode;
        SingleLineTextView btnBooking;
        SingleLineTextView btnCancel;
        SingleLineTextView reDate;
    }

    // **********************  end of showList  ********************************

    //  ********************         Handlers        ***************************

    private final int MSG_CANCEL_FAILED = 100;
    /**
     * Receives the results of bookRefill and cancelRefill on the main thread. It always dismisses
     * the dialog they opened before acting on the result.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();

            // Cleared because buildRecordList sizes its array from these counts, and dataHandler
            // only overwrites a slot when its new list is non-empty. Stale counts of 3 and 2
            // followed by an empty booking list would still allocate 5 slots.
            dataCounts = new ArrayList() {
                {
                    add(0);
                    add(0);
                }
            };

            switch (msg.what) {
                case MSG_BOOKING_RESULT:
                    if (bookingSucceeded) {
                        openNotificationActivity();

                    } else {
                        dialogHelper.showAlert("", getString(R.string.RefillingList_BookingFail), getString(R.string.sure), null);
                    }
                    break;

                case MSG_CANCEL_RESULT:

                    if (cancelSucceeded) {

                        // cancelAlarm only posts its work, so the notification cleanup runs after
                        // this handler returns, while the reload below starts its own request.
                        cancelAlarm();


                        loadAvailableData(TYPE_BOOKING);

                    } else {
                        dialogHelper.showAlert("", getString(R.string.RefillingList_CancelFail), getString(R.string.sure), null);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Drives the reload chain: a booking result stores its count and starts the cancel request,
     * and a cancel result stores its count and merges both lists.
     */
    final Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TYPE_CANCEL) {
                progressDialog.dismiss();
            }
            switch (msg.what){
                case TYPE_BOOKING:
                    if (bookableData != null && bookableData.length > 0) {
                        // An empty or null result leaves the slot at the zero set before the
                        // reload.
                        dataCounts.set(TYPE_BOOKING,  bookableData.length);
                    }
                    loadAvailableData(TYPE_CANCEL);
                    break;
                case TYPE_CANCEL:
                    if (cancellableData != null && cancellableData.length > 0) {
                        dataCounts.set(TYPE_CANCEL, cancellableData.length);
                    }
                    buildRecordList();// at this point, both cancellable, and bookable lists are ready.
                    break;

                // Reports a service error first, then a missing patient as Err08, then a patient
                // with an empty ChartNo as ErrUser with its ReMark. Only when all checks pass does
                // it adopt ChartNo as idNumber and start a booking load.
                case MSG_ALARM_CHECK:


                    if (!refillingService.errorCode.equals("")) {
                        dialogHelper.showAlert("", DateUtils.getErrorMessage(context, refillingService.errorCode, refillingService.errorMessage), getString(R.string.sure), null);
                    } else if (patient==null) {
                        dialogHelper.showAlert("", DateUtils.getErrorMessage(context, "Err08", ""), getString(R.string.sure), null);
                    } else {
                        idNumber = patient.ChartNo;
                        if(idNumber ==null || idNumber.equals("")){
                            dialogHelper.showAlert("", DateUtils.getErrorMessage(context, "ErrUser", patient.ReMark), getString(R.string.sure), null);
                        }else{
                            loadAvailableData(TYPE_BOOKING);
                        }

                    }
                    break;
            }

        }
    };

}
