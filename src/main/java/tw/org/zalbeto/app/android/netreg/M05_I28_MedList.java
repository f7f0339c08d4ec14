/*
 * Shows the medicines of one order as tabs, one tab per distinct reminder time, each holding a
 * ListView of the rows set for that time. onCreate has to run in order. It binds the views, reads
 * the intent extras and opens the database, then queries the rows. groupByTime then builds
 * timeSlots, pageGroups and pageViews, which setupPager hands to the pager adapter. The inner
 * adapters and item clicks read pageGroups at call time through a page index, so page i and
 * timeSlots entry i refer to the same time. Tapping a medicine opens M14_I02_Med_Notification_03
 * with that row's fields, and each resume re-queries so the screen closes once no matching row
 * remains.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tw.org.zalbeto.app.android.netreg.Medication.DB_MedNotify_Helper;
import tw.org.zalbeto.app.android.netreg.Medication.M14_I02_Med_Notification_03;
import tw.org.zalbeto.app.android.netreg.Model.SingleLineTextView;

public class M05_I28_MedList extends ActivityParent implements View.OnClickListener {
    private Button backButton;
    /**
     * 醫院ID
     */
    private String hospitalId;
    /**
     * 科別
     */
    private String deptName;
    /**
     * 醫院
     */
    private String hospitalName;
    /**
     * 診號
     */
    private String mmoNo;
    /**
     * Tab 标签
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Database
     */
    private SQLiteDatabase database;
    /**
     * 每個Tabs View列表
     */
    private List pageViews;
    /**
     * Joined rows from queryMedications as ContentValues, one per notification and time pair.
     */
    private ArrayList medications;
    /**
     * Distinct non-empty SETTIME strings in sorted order; entry i names page i.
     */
    private ArrayList timeSlots;
    /**
     * One ArrayList of ContentValues per entry of timeSlots, at the same index.
     */
    private ArrayList pageGroups;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_m05i28_back:
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.m05_i28_med_list);
        bindViews();
        // Must come before queryMedications, which needs the database handle and the hospital and
        // MMO_NO extras read here.
        readIntentData();
        this.medications = queryMedications();
        setupTabListener();
        groupByTime(); //By Time Slots
        setupPager();
    }

    /**
     * 讀入傳來的參數
     */
    private void readIntentData() {

        Bundle extras = this.getIntent().getExtras();

        this.hospitalId = extras.getString("hospital");
        this.hospitalName = extras.getString("hospitalName");
        this.mmoNo = extras.getString("MMO_NO");
        // Opened on each create without a check and closed in onDestroy.
        this.database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db", null);
    }

    /**
     * 連結到xml上的元件
     */
    private void bindViews() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        backButton = (Button) findViewById(R.id.btn_m05i28_back);
        backButton.setOnClickListener(this);
    }

    /**
     * 查詢用藥推播設定
     */
    private ArrayList queryMedications() {
        String strEnable = "Y";
        String selection = "HOSPITALID = ? and ENABLE_P = ? and ENABLE_C = ? and MMO_NO = ? ";
        String[] selectionArgs = {this.hospitalId, strEnable, strEnable, this.mmoNo};
        String columns[] = {"*,A.ENABLE as ENABLE_P,B.ENABLE as ENABLE_C"};
        // No grouping is applied, unlike the order list, so each enabled notification and time
        // pair of this order is its own row. groupByTime then sorts those rows onto tabs by
        // SETTIME.
        Cursor cursor = database.query(DB_MedNotify_Helper.JOINED_TABLES, columns, selection, selectionArgs, null, null, null);
        ArrayList list = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                list.add(contentValues);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    private void buildPageViews() {

        pageViews = new ArrayList();
        // pageViews entry i is the ListView built for pageGroups entry i.
        for (int i = 0; i < this.pageGroups.size(); i++) {
            TimePage timePage = new TimePage(context, i);
            pageViews.add(timePage.listView);
        }
    }

    /**
     * 設定tab的OnTabSelectedListener,使它們能連動Viewpager
     */
    private void setupTabListener() {
        // Only onTabSelected acts; it moves the pager to the page at tab.getPosition().
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    private void setupPager() {
        // Sets the same tab-to-pager behaviour again as setupTabListener did.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        // The adapter receives timeSlots and pageViews as built by groupByTime, which must already
        // have run or both would still be null.
        TimeSlotPagerAdapter pagerAdapter = new TimeSlotPagerAdapter(this, this.timeSlots, this.pageViews);
        this.viewPager.setAdapter(pagerAdapter);

        //把TabLayout和ViewPager結合起來
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    /**
     * 將醫囑分類
     */
    private void groupByTime() {
        ArrayList timeLst = new ArrayList();
        // Rows whose SETTIME is null or empty are left out of timeLst, so they end up on no tab.
        for (int i = 0; i < medications.size(); i++) {

            if (((ContentValues) medications.get(i)).getAsString("SETTIME") != null &&
                    !((ContentValues) medications.get(i)).getAsString("SETTIME").equals("")) {
                timeLst.add(((ContentValues) medications.get(i)).getAsString("SETTIME"));
            }
        }
        /**
         * TimePages: 列表頁，每個Page存放的(同一時間)醫囑
         */
        timeSlots = new ArrayList();
        for (int i = 0; i < timeLst.size(); i++) {
            // A time is added only when it equals none of the slots kept so far, so two rows
            // with equal times give a single tab.
            if (timeSlots.size() == 0) {
                // Only reached at i == 0, since timeSlots is never empty after that.
                timeSlots.add(timeLst.get(0));
            } else {
                boolean isExist = false;
                for (String timeSlot : (ArrayList<String>) timeSlots) {
                    if (((String) (timeLst.get(i))).equals(timeSlot)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    timeSlots.add((String) timeLst.get(i));
                }
            }

        }

        //sort time
        Collections.sort(timeSlots, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {

                return compareTimes(o1, o2);
            }


            public int compareTimes(String s1, String s2) {//仿照compareTo定
                // Compares the strings character by character, so zero-padded times sort by clock.
                // For example, "08:00" comes before "12:00", but "8:00" would come after "12:00"
                // because '8' is greater than '1'.
                return s1.compareToIgnoreCase(s2);
            }
        });

        Log.v("tag ", "");
        // For SETTIME values "12:00", "08:00", "12:00" on rows 1 to 3, timeSlots becomes ["08:00",
        // "12:00"] and pageGroups becomes [[row 2], [row 1, row 3]]. Rows keep their query order
        // within a page.
        pageGroups = new ArrayList();
        for (int i = 0; i < timeSlots.size(); i++) {
            ArrayList list = new ArrayList();
            for (int j = 0; j < medications.size(); j++) {
                if (timeSlots.get(i).equals(((ContentValues) medications.get(j)).getAsString("SETTIME"))) {
                    list.add((ContentValues) medications.get(j));
                }
            }
            pageGroups.add(list);
        }
        Log.v("tag ", "");
        buildPageViews();
    }

    class TimePage {

        private int pageIndex;
        private MedListAdapter adapter;
        private Context context;
        ListView listView;

        /**
         * Called from the constructor. The listener and adapter capture pageIndex, so every
         * callback on this page reads the same group.
         */
        public void init(Context context, int pageIndex) {
            this.context = context;
            this.pageIndex = pageIndex;

            listView = new ListView(context);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Bundle b = new Bundle();
                    b.putString("hospitalID", hospitalId);
                    // position indexes pageGroups[pageIndex], the same list MedListAdapter shows,
                    // so the extras come from the tapped row.
                    b.putString("MedCode", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("MEDCODE"));
                    b.putString("ProductName", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("PRODUCTNAME"));
                    b.putString("ChineseName", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("CHINESENAME"));
                    b.putString("DosageForm", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("DOSAGEFORM"));
                    b.putString("UsageAndDosage", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("USAGEANDDOSAGE"));
                    b.putString("Usage", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("USAGE"));
                    b.putString("Day", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("DAY"));
                    b.putString("DEPT_NAME", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("DEPT_NAME"));
                    b.putString("Time", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("TIME"));
                    b.putString("MMO_NO", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("MMO_NO"));
                    b.putString("MMODate", ((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("MMODATE"));
                    Intent intent = new Intent(context, M14_I02_Med_Notification_03.class);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
            adapter = new MedListAdapter(context, this.pageIndex);
            listView.setAdapter(adapter);
            int count = ((ArrayList) pageGroups.get(pageGroups.size() - 1)).size();
        }

        public TimePage(Context context, int pageIndex) {
            init(context, pageIndex);
        }

        private class MedListAdapter extends BaseAdapter {

            private LayoutInflater inflater;
            /**
             * Set from the constructor argument, which is the enclosing TimePage's pageIndex.
             */
            private int pageIndex;

            public MedListAdapter(Context context, int pageIndex) {

                inflater = LayoutInflater.from(context);
                this.pageIndex = pageIndex;
            }

            @Override
            public int getCount() {

                // Read at call time from pageGroups, so reassigning pageGroups would change what
                // this page shows.
                return ((ArrayList) pageGroups.get(this.pageIndex)).size();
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

                MedItemHolder holder;
                // A recycled row carries its MedItemHolder in the view tag, so the two text views
                // are looked up only when a row is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_med_notification, null);
                    holder = new MedItemHolder();
                    holder.chineseName = (SingleLineTextView) convertView.findViewById(R.id.ChineseName);
                    holder.productName = (SingleLineTextView) convertView.findViewById(R.id.ProDuctName);
                    convertView.setTag(holder);
                } else {
                    holder = (MedItemHolder) convertView.getTag();
                }

                holder.chineseName.setText(((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("CHINESENAME"));
                holder.productName.setText(((ContentValues) ((ArrayList) pageGroups.get(pageIndex)).get(position)).getAsString("PRODUCTNAME"));
                return convertView;
            }
        }

        /**
         * 醫囑清單item
         */
        public final class MedItemHolder {
            SingleLineTextView chineseName;
            SingleLineTextView productName;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the first resume queries the same rows again. The
        // tabs keep the groups built in onCreate and are not rebuilt from this result.
        this.medications = queryMedications();
        // When the order has no enabled rows left, the screen returns RESULT_OK and closes.
        // M05_I27_MedNotices_List does not read the result; it re-queries on its own resume.
        if (this.medications == null || this.medications.size() == 0) {
            Intent ret = new Intent(this, M05_I27_MedNotices_List.class);
            Bundle b = new Bundle();
            b.putString("deptName", this.deptName);
            ret.putExtras(b);
            setResult(RESULT_OK, ret);
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the handle opened in readIntentData.
        if (this.database != null) {
            this.database.close();
        }
        super.onDestroy();
    }
}
