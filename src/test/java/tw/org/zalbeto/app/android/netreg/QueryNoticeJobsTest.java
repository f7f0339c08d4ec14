/*
 * Robolectric tests cover the composite patient query, exam and chronic-prescription reminders,
 * the notices screens and medication notices. They check results against the app's SQLite tables
 * and the alarms Robolectric records for AlarmManager. Screens are driven through Host. Times are
 * compared as yyyyMMddHHmm strings: at() formats an alarm's trigger time, inDays() builds a stored
 * time, and rows() flattens a query. The notices tests seed Notification and MED_NOTIFICATION rows
 * directly and then check that the screens count, move and delete them in step with the alarms.
 */
package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import start.Host;
import tw.org.zalbeto.app.android.netreg.Medication.M14_I02_Med_Notification_03;

/** Patient query, exams and chronic prescriptions with their reminders, notices and medication notices. */
@RunWith(RobolectricTestRunner.class)
public class QueryNoticeJobsTest {

    /**
     * The app's user database, opened directly to seed rows and to read back what the screens
     * wrote.
     */
    private static final String DB = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";

    private Host host;

    /**
     * Launches the app, passes the first page and opens the given hospital's main menu.
     */
    private void start(String site) {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.launch();
        host.click("btn_m00i01_next_page");
        host.click(site);
    }

    /** The composite query from the menu; a null id or a zero year leaves that field empty. */
    private void query(String id, int y, int m, int d) {
        // Always goes through KMUH; the id and date are entered only when given, so the
        // empty-field prompts can be reached.
        start("btnMainKMUH");
        host.click("btnHospitalRegQuery");
        host.click("綜合查詢");
        if (id != null) {
            host.type("edt_m10i01_id_num", id);
        }
        if (y > 0) {
            pickDate("btn_m10i01_DateSelector", y, m, d);
        }
        host.click("btn_m10i01_query");
    }

    private void pickDate(String button, int y, int m, int d) {
        host.click(button);
        // The date is typed without zero padding, so 1980, 1, 1 becomes "1980/1/1".
        host.type("datePicker", y + "/" + m + "/" + d);
        // button1 is the platform id of a dialog's positive button, so this confirms the picker.
        host.click("button1");
    }

    /** Sets the open date-time picker to the time given as yyyyMMddHHmm and confirms it. */
    private void pickDateTime(String t) {
        // "202401150715" types the date "2024/01/15" and the time "07:15".
        host.type("datePicker", t.substring(0, 4) + "/" + t.substring(4, 6) + "/" + t.substring(6, 8));
        host.type("timePicker", t.substring(8, 10) + ":" + t.substring(10, 12));
        host.click("button1");
    }

    private String text(String key) {
        return ((TextView) host.find(key)).getText().toString();
    }

    private String dialogMessage() {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void backTo(Class<?> screen) {
        // Pops screens until the current activity is of the given class; the test's earlier steps
        // must have passed through that screen.
        while (!screen.isInstance(host.current())) {
            host.back();
        }
    }

    private List<ScheduledAlarm> alarms() {
        // Robolectric's AlarmManager shadow lists the alarms still scheduled after set and cancel
        // calls.
        return shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static String at(long millis) {
        // Uses the default time zone, matching how inDays builds the stored date_notification
        // strings.
        return new SimpleDateFormat("yyyyMMddHHmm").format(millis);
    }

    /** The first column of each row. */
    private static String rows(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // Rows are joined with ';' and have no leading separator, so no rows give "" and three
            // rows give "a;b;c".
            sb.append(sb.length() == 0 ? "" : ";").append(c.getString(0));
        }
        c.close();
        db.close();
        return sb.toString();
    }

    /**
     * inDays(1, "1430") gives tomorrow's yyyyMMdd followed by 1430.
     */
    private static String inDays(int days, String hhmm) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime()) + hhmm;
    }

    @Test
    public void compositeQueryShowsTheCountsAndEachRowOpensItsList() {
        query("A123456789", 1980, 1, 1);
        assertEquals("王小明", text("txt_m10i02_PatientName"));
        // Each entry holds the row to tap, the screen it must open, the count view on the result
        // screen and the list on the opened screen; registration has no count or list to check.
        Object[][] rows = {{"tr_m10i02_Reg", M04_i24_Reg_Query_List.class, null, null},
            {"tr_m10i02_Exam", M10_I03_Exam_List.class, "txt_m10i02_ExamCount", "lst_m10i03_data"},
            {"tr_m10i02_LongPx", M10_I04_LongPX_List.class, "txt_m10i02_LongPXCount", "lst_m10i04_data"},
            {"trToothRsv", ToothRsvQueryListActivity.class, "txvToothRsvCount", "listView"},
            {"trCancerRsv", CancerRsvQueryListActivity.class, "txvCancerRsvCount", "listView"}};
        for (Object[] row : rows) {
            // The count is read before the tap, while the result screen is still showing.
            String count = row[2] == null ? null : text((String) row[2]);
            host.click((String) row[0]);
            assertEquals(row[1], host.current().getClass());
            if (count != null) {
                assertTrue(Integer.parseInt(count) > 0);
                // The count shown on the result screen must equal the number of list rows behind
                // it.
                assertEquals(Integer.parseInt(count), ((ListView) host.find((String) row[3])).getAdapter().getCount());
            }
            // Returning to the result screen lets the next row be tapped.
            backTo(M10_I02_Query_Result.class);
        }
    }

    @Test
    public void compositeQueryAsksForTheIdAndBirthdayAndShowsAnUnknownPatient() {
        query(null, 0, 0, 0);
        assertEquals(host.app().getString(R.string.PleaseInputID), dialogMessage());
        host.back();
        host.type("edt_m10i01_id_num", "A999999999");
        host.click("btn_m10i01_query");
        assertEquals(host.app().getString(R.string.PleaseInputBirthday), dialogMessage());
        host.back();
        pickDate("btn_m10i01_DateSelector", 1980, 1, 1);
        host.click("btn_m10i01_query");
        // An unknown patient still opens the result screen, with the server's message in a dialog
        // and an empty name.
        assertEquals(M10_I02_Query_Result.class, host.current().getClass());
        assertEquals("查無病患資料", dialogMessage());
        assertEquals("", text("txt_m10i02_PatientName"));
    }

    @Test
    public void examReminderIsSetMovedAndCancelled() throws Exception {
        query("A123456789", 1980, 1, 1);
        host.click("tr_m10i02_Exam");
        // The date text starts with yyyy/MM/dd, so its first ten characters are the date alone,
        // such as "2024/03/05".
        String day = text("txt_m10i03_item_date").substring(0, 10);
        String time = text("txt_m10i03_item_time");
        host.pick("lst_m10i03_data", 0);
        host.click("tb_m10i05_notifity");
        host.click("btn_m10i05_OK");
        assertEquals(M10_I03_Exam_List.class, host.current().getClass());
        // One hour before the exam, with the exam's date (month included) in the message.
        String before = at(new SimpleDateFormat("yyyy/MM/ddHH:mm").parse(day + time).getTime() - 3600000);
        assertEquals(before, rows("select date_notification from Notification where Notify_TYPE='EXAM'"));
        assertTrue(rows("select msg from Notification").contains("日期 : " + day));
        assertEquals(1, alarms().size());
        assertEquals(before, at(alarms().get(0).getTriggerAtMs()));

        host.pick("lst_m10i03_data", 0);
        // Reopening the exam shows its reminder toggle already on.
        assertTrue(((ToggleButton) host.find("tb_m10i05_notifity")).isChecked());
        host.click("btn_m10i05_date");
        // Keeps the reminder's yyyyMMdd and sets 07:15.
        String moved = before.substring(0, 8) + "0715";
        pickDateTime(moved);
        assertEquals(moved, rows("select date_notification from Notification"));
        // Moving the reminder replaces its alarm rather than adding one.
        assertEquals(1, alarms().size());
        assertEquals(moved, at(alarms().get(0).getTriggerAtMs()));

        // Turning the toggle off and confirming removes both the Notification row and its alarm.
        host.click("tb_m10i05_notifity");
        host.click("btn_m10i05_OK");
        assertEquals("", rows("select alarmsn from Notification"));
        assertEquals(0, alarms().size());
    }

    @Test
    public void longPxReminderIsSetAndCancelled() {
        query("A123456789", 1980, 1, 1);
        host.click("tr_m10i02_LongPx");
        String order = text("txt_m10i04_longPX_OrderNumber");
        host.pick("lst_m10i04_data", 0);
        // The detail screen shows the same order number as the list row.
        assertEquals(order, text("txt_m10i06_OrderNumber"));
        host.click("tb_m10i06_notifity");
        host.click("btn_m10i06_OK");
        // A chronic-prescription reminder stores its order number as regCode.
        assertEquals(order, rows("select regCode from Notification where Notify_TYPE='LONGPX'"));
        assertTrue(rows("select msg from Notification").contains("單號 : " + order));
        assertEquals(1, alarms().size());

        host.pick("lst_m10i04_data", 0);
        host.click("tb_m10i06_notifity");
        host.click("btn_m10i06_OK");
        assertEquals("", rows("select alarmsn from Notification"));
        assertEquals(0, alarms().size());
    }

    @Test
    public void noticesAreCountedListedMovedAndDeleted() {
        start("btnMainKMUH");
        String insert = "insert into Notification(alarmsn,hospitalID,regCode,date_notification,msg,Notify_TYPE) values ";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        // Four rows are seeded: two future exams, one chronic prescription and one exam dated
        // yesterday.
        db.execSQL(insert + "(7001,'KMUH','EX9',?,'第一筆','EXAM')", new Object[] {inDays(1, "1430")});
        db.execSQL(insert + "(7002,'KMUH','EX8',?,'第二筆','EXAM')", new Object[] {inDays(2, "0230")});
        db.execSQL(insert + "(7003,'KMUH','LP9',?,'慢箋','LONGPX')", new Object[] {inDays(1, "1000")});
        db.execSQL(insert + "(7004,'KMUH','EX7',?,'已過','EXAM')", new Object[] {inDays(-1, "1000")});
        db.close();
        host.click("btnHospitalNotices");
        assertEquals("0", text("txt_m05i03_RegCount"));
        // The exam count is 2, not 3: the past notice 7004 is not counted.
        assertEquals("2", text("txt_m05i03_ExamCount"));
        assertEquals("1", text("txt_m05i03_LongPXCount"));

        host.click("tr_m05i03_Exam");
        // 24-hour times: 14:30 and 02:30 read apart.
        String first = inDays(1, "1430");
        // The first row is 7001, shown as yyyy/MM/dd followed by the 24-hour time.
        assertEquals(first.substring(0, 4) + "/" + first.substring(4, 6) + "/" + first.substring(6, 8) + " 14:30",
                text("txt_m05i26_notices_list_item_date"));
        host.click("btn_m05i26_edit");
        host.click("btn_m05i26_changetime");
        pickDateTime(inDays(1, "1645"));
        // Changing the time rewrites only notice 7001.
        assertEquals(inDays(1, "1645"), rows("select date_notification from Notification where alarmsn=7001"));
        assertEquals(1, alarms().size());
        assertEquals(inDays(1, "1645"), at(alarms().get(0).getTriggerAtMs()));

        // Deletes the first row and confirms through the dialog's positive button.
        host.click("btn_m05i26_notices_list_item_message_delete");
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // One exam row remains (7002), since the past notice is not listed either.
        assertEquals(1, ((ListView) host.find("lst_m05i26_notices")).getAdapter().getCount());
        host.click("btn_m05i26_edit");
        // Rows the screen did not delete remain, including the past exam and the chronic
        // prescription.
        assertEquals("7002;7003;7004", rows("select alarmsn from Notification order by alarmsn"));
        assertEquals(0, alarms().size());

        // No registration notices: the list is empty and says so.
        backTo(M05_I03_NOTIFY_TYPE.class);
        host.click("tr_m05i03_Reg");
        assertEquals(M05_i26_Notices_List.class, host.current().getClass());
        assertNotNull(host.dialog());
        // With no registration notices, the list opens empty and a dialog is shown.
        assertEquals(0, ((ListView) host.find("lst_m05i26_notices")).getAdapter().getCount());
    }

    @Test
    public void medicationNoticesOpenTheirTimesAndAreDeletedTogether() {
        start("btnMainKMUH");
        host.click("btn_m01i03_medinfo");
        host.click("用藥提醒設定");
        // Each person is an ID and a birthday as year, month and day; querying one sets up that
        // person's medication notices.
        String[][] people = {{"A123456789", "1980", "1", "1"}, {"B223456782", "1990", "2", "15"}};
        for (String[] p : people) {
            host.type("edt_m14i01_id_num", p[0]);
            pickDate("btn_Birthday", Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            host.click("btn_m14i02_query");
            // Going back after each query returns to the entry form for the next person.
            host.back();
        }
        assertTrue(alarms().size() > 0);
        backTo(M01_I03_HospitalMain.class);
        host.click("btnHospitalNotices");
        // Two medication orders are counted, one per queried person.
        assertEquals("2", text("txt_m05i03_MedCount"));
        host.click("tr_m05i03_Med");
        ListView orders = (ListView) host.find("lst_m05i27_notices");
        assertEquals(2, orders.getAdapter().getCount());
        assertEquals("王小明", text("FamilyName"));

        host.pick("lst_m05i27_notices", 0);
        TabLayout tabs = (TabLayout) host.find("tab_layout");
        assertEquals(2, tabs.getTabCount());
        // The order has one tab for each reminder time, in time order.
        assertEquals("08:00", tabs.getTabAt(0).getText().toString());
        assertEquals("18:00", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        host.settle();
        // Selecting the second tab moves the pager to page 1.
        assertEquals(1, ((ViewPager) host.find("pager")).getCurrentItem());
        host.click("庫魯化錠");
        assertEquals(M14_I02_Med_Notification_03.class, host.current().getClass());
        assertEquals("Metformin 500mg", text("ProDuctName"));

        backTo(M05_I27_MedNotices_List.class);
        // Another hospital's order is not this list's to delete.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        // Seeds an order of another hospital, KMHK, with its own reminder time (parent key 900).
        db.execSQL("insert into MED_NOTIFICATION (_ID, HOSPITALID, MMO_NO) values (900, 'KMHK', 'H0001')");
        db.execSQL("insert into MED_NOTIFICATION_TIME (PARENT_KEY, CHILD_ID, SETTIME) values (900, 9000, '0800')");
        db.close();
        host.click("btn_delete_all");
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(M05_I03_NOTIFY_TYPE.class, host.current().getClass());
        assertEquals("0", text("txt_m05i03_MedCount"));
        // Deleting all removes only KMUH orders and their times; the KMHK row and its time stay.
        assertEquals("KMHK", rows("select HOSPITALID from MED_NOTIFICATION"));
        assertEquals("900", rows("select PARENT_KEY from MED_NOTIFICATION_TIME"));
        assertEquals(0, alarms().size());
    }
}
