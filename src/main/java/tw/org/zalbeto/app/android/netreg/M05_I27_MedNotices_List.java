/*
 * Lists a hospital's enabled medication orders, one row per order date and order number, from the
 * joined MED_NOTIFICATION and MED_NOTIFICATION_TIME tables in Hospital_User.db. Every onResume
 * re-reads the intent and the rows and rebinds the views. It closes the screen when no row is
 * left, so rows disabled in M05_I28_MedList drop out when the user comes back. Delete-all runs as
 * a chain: confirm, show progressDialog, let DB_MedNotify_Helper update notifications on a worker
 * thread, set alarms from the same list, then let handler delete the rows and finish.
 * progressDialog, medNotifyList and handler are the state these steps share.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import tw.org.zalbeto.app.android.dataclass.CDrugList;
import tw.org.zalbeto.app.android.netreg.Medication.DB_MedNotify_Helper;
import tw.org.zalbeto.app.android.netreg.Medication.MyAlarmListener;
import tw.org.zalbeto.app.android.netreg.Medication.AlarmScheduler;
import tw.org.zalbeto.app.android.netreg.Model.MyListener;
import tw.org.zalbeto.app.android.netreg.Model.SingleLineTextView;

/**
 * Lists the medication orders stored for one hospital. Tapping a row opens M05_I28_MedList; the
 * delete-all button re-syncs alarms and then deletes this hospital's rows from both notification
 * tables.
 */
public class M05_I27_MedNotices_List extends ActivityParent implements View.OnClickListener {
    private Button backButton;
    private String hospitalId;
    private String hospitalName;
    /**
     * Database
     */
    private SQLiteDatabase database;
    private DB_MedNotify_Helper dbHelper;
    /**
     * Holds the rows from queryNotices as ContentValues, one per order. The adapter and the item
     * click index into it by list position, so it must not change while the list is shown.
     */
    private ArrayList notices;
    /**
     * 醫囑列表
     */
    private ListView noticeList;
    /**
     * 用藥通知&就醫紀錄
     */
    private static String noticeQuery = "MED_NOTIFICATION A JOIN MED_NOTIFICATION_TIME B ON A._ID= B.PARENT_KEY";
    private CDrugList drugs[];
    private final int codeLimit = 100;
    private ProgressDialog progressDialog;

    /**
     * Results from M05_I28_MedList are not read here; the list is refreshed by onResume instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // Only the back button is routed here; the delete-all button gets its own listener in
        // bindViews.
        switch (v.getId()) {
            case R.id.btn_m05i27_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.m05_i27_med_notices_list);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Runs on every resume rather than only in onCreate, so a change made on a later screen is
        // picked up when the user returns.
        loadIntentData(); //讀入傳來的參數
        bindViews(); //連結到xml layout
        // An empty result finishes the screen at once, which also covers a return after the last
        // enabled rows were disabled.
        if (this.notices != null && notices.size() > 0)
            showList();
        else
            this.finish();
    }

    /**
     * 讀入傳來的參數
     */
    private void loadIntentData() {
        // A new helper is made on each resume, and updateMedTables and clearTables later use it.
        dbHelper = new DB_MedNotify_Helper(context);
        Bundle extras = this.getIntent().getExtras();
        this.hospitalId = extras.getString("hospital");
        this.hospitalName = extras.getString("hospitalName");
        // The handle is kept across resumes and reopened only when it is missing or closed; this
        // class never closes it.
        if (this.database == null || !this.database.isOpen())
            this.database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
        this.notices = queryNotices();
    }

    private class NoticeAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public NoticeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoticeHolder holder;

            // A recycled row carries its NoticeHolder in the view tag, so findViewById runs only
            // when a row view is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.m05_i27_med_notices_list_item, null);
                holder = new NoticeHolder();
                holder.deptName = convertView.findViewById(R.id.tv_dept_name);
                holder.familyName = convertView.findViewById(R.id.FamilyName);
                convertView.setTag(holder);
            } else {
                holder = (NoticeHolder) convertView.getTag();
            }
            // Each row shows the DEPT_NAME and USER_NAME of the grouped row at that position.
            holder.deptName.setText(((ContentValues) notices.get(position)).getAsString("DEPT_NAME"));
            holder.familyName.setText(((ContentValues) notices.get(position)).getAsString("USER_NAME"));
            return convertView;
        }
    }

    /**
     * 醫囑清單item
     */
    public final class NoticeHolder {
        SingleLineTextView deptName;
        SingleLineTextView familyName;
    }

    private void bindViews() {

        this.backButton = (Button) this.findViewById(R.id.btn_m05i27_back);
        this.backButton.setOnClickListener(this);
        this.noticeList = ((ListView) this.findViewById(R.id.lst_m05i27_notices));
        this.noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, M05_I28_MedList.class);
                Bundle bundle = new Bundle();
                bundle.putString("hospital", hospitalId);
                bundle.putString("hospitalName", hospitalName);
                bundle.putString("MMO_NO", ((ContentValues) notices.get(position)).getAsString("MMO_NO"));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //刪除&停止更新通知
        Button temp_btn_delete_all = findViewById(R.id.btn_delete_all);
        temp_btn_delete_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The yes branch starts updateMedTables; the no branch passes a null listener, so
                // declining runs no code here.
                new DialogHelper(context).showConfirm(
                        getString(R.string.Med_DeleteAllTitle),
                        getString(R.string.Med_DeleteAllMsg),
                        getString(R.string.yes),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateMedTables();
                            }
                        },
                        getString(R.string.no),
                        null);
            }
        });
    }

    private ArrayList queryNotices() {
        String strEnable = "Y";
        // The notification row and its time row must both be enabled. ENABLE_P and ENABLE_C are
        // the aliases defined in columns, needed because both joined tables have a column named
        // ENABLE.
        String selection = "HOSPITALID = ? and ENABLE_P = ? and ENABLE_C = ? ";
        String[] selectionArgs = {this.hospitalId, strEnable, strEnable};
        String columns[] = {"*,A.ENABLE as ENABLE_P,B.ENABLE as ENABLE_C"};
        drugs = new CDrugList[]{};
        String orderBy = "MMODATE , MMO_NO";
        // The fifth argument of SQLiteDatabase.query is GROUP BY, so joined rows collapse to one
        // per MMODATE and MMO_NO pair. For example, an order with two medicines at three times
        // each still gives a single list row.
        Cursor cursor = this.database.query(M05_I27_MedNotices_List.noticeQuery, columns, selection, selectionArgs, orderBy, null, null);
        ArrayList list = new ArrayList();
        if (cursor.moveToFirst()) {

            do {
                ContentValues contentValues = new ContentValues();
                // Each row is copied into its own ContentValues so the cursor can be closed before
                // the list is used.
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                list.add(contentValues);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    private void showList() {

        NoticeAdapter adapter = new NoticeAdapter(this);
        this.noticeList.setAdapter(adapter);
    }

    private MyListener tableListener;

    private void updateMedTables() {
        // Read on the main thread before the worker starts, this one list feeds both
        // updateNotification and setAlarms, so both act on the same rows.
        medNotifyList = dbHelper.queryEnabledByHospital(hospitalId);
        // Shown before any work begins because every handler message dismisses it first.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.MedNotify_Loading), true);//利用handler處理loading畫面
        tableListener = new MyListener();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Registered before updateNotification runs. Only the update-complete callback
                // moves on to alarms; the two failure callbacks send message 0, and the query
                // callbacks only log.
                tableListener.setOnTableListener(new MyListener.OnTableListener() {
                    @Override
                    public void OnMedTableQueryComplete() {

                        Log.v("tag ", "OnMedTableQueryComplete!");
                    }

                    @Override
                    public void OnMedTableQueryFail(String message) {

                        Log.v("OnMedTableQueryFail ", message);
                    }

                    @Override
                    public void OnMedTableUpdateComplete() {

                        Log.v("tag ", "OnMedTableUpdateComplete!");
                        setAlarms(medNotifyList);
                    }

                    @Override
                    public void OnMedTableUpdateFail(String message) {

                        Log.v("OnMedTableUpdateFail! ", message);
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void OnMedTimeTableUpdateComplete() {

                        Log.v("tag ", "OnMedTimeTableUpdateComplete!");
                    }

                    @Override
                    public void OnMedTimeTableUpdateFail(String message) {

                        Log.v("MedTimeTableUpdateFail ", message);
                        handler.sendEmptyMessage(0);
                    }
                });
                // Runs on the worker thread. The callbacks above run on whatever thread the helper
                // calls them from, which is why they reach the UI only through handler.
                dbHelper.updateNotification(database, medNotifyList, tableListener);
            }
        }.start();
    }

    /**
     * 設置提醒及執行刪除（停止更新）診次資料
     */
    private void setAlarms(ArrayList list) {
        MyAlarmListener handler_alarm = new MyAlarmListener();
        handler_alarm.setOnAlarmListener(new MyAlarmListener.OnAlarmListener() {
            @Override
            public void onComplete() {
                Log.v("OnAlarmSetComplete ", "OK");
                handler.sendEmptyMessage(1);
            }
        });
        // Alarms are set from medNotifyList before any row is deleted, because clearTables runs
        // only after onComplete sends message 1.
        AlarmScheduler scheduler = new AlarmScheduler(context, null, handler_alarm);
        scheduler.setAlarms(list, null, true);
    }

    /**
     * 清除用藥通知資料表並關閉畫面
     */
    private void clearTables() {
        // This hospital's rows leave both tables, the time rows first while their parents still
        // name it; the screen then closes because nothing is left to list.
        dbHelper.deleteFromTable(DB_MedNotify_Helper.MED_NOTIFICATION_TIME_TABLE, "PARENT_KEY in (select _ID from "
                + DB_MedNotify_Helper.MED_NOTIFICATION_TABLE + " where HOSPITALID = ?)", hospitalId);
        dbHelper.deleteFromTable(DB_MedNotify_Helper.MED_NOTIFICATION_TABLE, "HOSPITALID = ?", hospitalId);
        this.finish();
    }

    private ArrayList medNotifyList;
    /**
     * Created during field initialisation on the main thread, so messages sent from the worker
     * thread are handled there. Message 0 means an update failed and 1 means alarms are set. Both
     * first dismiss progressDialog, so it must be shown before any message is sent.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case 0:
                    DialogHelper dialogHelper = new DialogHelper(context);
                    // On failure the rows stay in place and the screen stays open, so delete-all
                    // can be tried again.
                    dialogHelper.showAlert("", getString(R.string.MedNotify_SettingFail), getString(R.string.sure), null);
                    break;
                case 1:
                    clearTables();
            }
        }
    };
}
