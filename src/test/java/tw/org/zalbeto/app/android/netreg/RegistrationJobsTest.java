/*
 * Robolectric tests cover online registration by department, date or doctor, first-visit
 * registration, quick booking from a saved record, and query with cancellation. Each test reaches
 * a hospital menu through start(). Results are checked in the REG_RECORD and Notification tables
 * through sql(), and in the alarm count through alarms(). pickFirstAvailable skips today's
 * sessions, so the queue data seeded for today is left as it is. Some tests also seed the server
 * directly through NetRegClient, or point the service property at an unused port to make a reload
 * fail.
 */
package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

/** Online registration, first visit, saved records with quick booking, query and cancel. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    private static final String DB = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";

    /**
     * Kept as a field so a test can search Host's printed output, such as a launched VIEW intent.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Host host;

    private void start(String site) {
        host = new Host(new PrintStream(out));
        host.launch();
        host.click("btn_m00i01_next_page");
        host.click(site);
    }

    private void pickDate(String button, int y, int m, int d) {
        host.click(button);
        host.type("datePicker", y + "/" + m + "/" + d);
        host.click("button1");
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private String dialogMessage() {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The first schedule row after today marked bookable (">"): today's clinics stay as seeded for the queue. */
    private void pickFirstAvailable() {
        ListView list = (ListView) host.find("lst_m03_i02_schedule");
        for (int i = 0; i < list.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            // Rows are maps keyed by "Next" and "OPDDate"; a date equal to today's yyyyMMdd is
            // skipped even when it is bookable.
            if (">".equals(row.get("Next")) && !inDays(0).equals(row.get("OPDDate"))) {
                host.pick("lst_m03_i02_schedule", i);
                return;
            }
        }
        // Reached only when the list has no bookable row after today.
        throw new AssertionError("no bookable session");
    }

    private String sql(String query, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        // The cursor is closed by try-with-resources and the database in finally, even if the
        // query throws.
        try (Cursor c = db.rawQuery(query, args)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Each column is followed by '|' and each row by a newline, so a row
                    // 0101,2,00100001,C gives "0101|2|00100001|C|\n"; no rows give "".
                    sb.append(c.getString(i)).append('|');
                }
                sb.append('\n');
            }
            return sb.toString();
        } finally {
            db.close();
        }
    }

    private int alarms() {
        return shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * The date alone, in yyyyMMdd, as REG_RECORD and the schedule rows store it.
     */
    private static String inDays(int days) {
        return inDays(days, "yyyyMMdd");
    }

    private static String inDays(int days, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    @Test
    public void bookBySessionOfDepartmentSavesRecordAndReminder() {
        start("btnMainKMUH");
        host.click("btnHospitalRegister");
        host.click("內科");
        host.click("心臟內科");
        assertEquals(M03_I01_Reg_schedule.class, host.current().getClass());
        // A full session shows the server's word and cannot be opened.
        host.click("已額滿");
        assertEquals(M03_I01_Reg_schedule.class, host.current().getClass());
        // The night button asks the server for night sessions ("2") only.
        host.click("晚上");
        ListView list = (ListView) host.find("lst_m03_i02_schedule");
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals("2", ((Map<?, ?>) list.getItemAtPosition(i)).get("OPDTimeID"));
        }
        pickFirstAvailable();
        // The registration form carries over the night session that was picked.
        assertEquals("晚上", text("txt_m03i16_consult_noon"));
        host.click("btn_m03i16_reg_ok");
        // Both missing fields are reported in one dialog, one line each.
        assertEquals("請輸入證號\n請輸入生日", dialogMessage());
        host.click("OK");
        host.type("edt_m03i16_id_num", "A123456789");
        pickDate("btn_m03i16_DateSelector", 1980, 1, 1);
        host.click("btn_m03i16_reg_ok");
        assertEquals(M03_I18_Reg_Finished.class, host.current().getClass());
        String seq = text("txt_m03i18_seq");
        // The saved record holds the chart number 00100001 with ID type C, not the ID card number
        // that was typed.
        assertTrue(sql("SELECT DEPTCODE, OPDTIMEID, IDNAMBER, IDTYPE FROM REG_RECORD").contains("0101|2|00100001|C|"));
        // Confirming the finished screen adds one reminder alarm.
        int before = alarms();
        host.click("btn_m03i18_ok");
        assertEquals(before + 1, alarms());
        assertTrue(sql("SELECT msg FROM Notification").contains("序號 : " + seq));
        // The same session again: the server refuses it.
        host.back();
        host.back();
        assertEquals(M03_I16_Reg_Register.class, host.current().getClass());
        host.click("btn_m03i16_reg_ok");
        assertEquals("您已掛過此診次，請勿重複掛號", dialogMessage());
    }

    @Test
    public void dateAndDoctorTabsOpenTheirSchedules() throws Exception {
        start("btnMainKMUH");
        host.click("btnHospitalRegister");
        host.click("看診日期");
        host.pick("lst_m03_i00_date_list", 1);
        assertEquals(M03_I01_Reg_schedule.class, host.current().getClass());
        assertTrue(text("txtM03I01Title").startsWith(inDays(1, "yyyy/MM/dd")));
        // A reload that fails leaves the old rows, and a tap on one of them does nothing.
        assertTrue(((ListView) host.find("lst_m03_i02_schedule")).getCount() > 0);
        // The original service address is kept so the finally block can restore it.
        String origin = System.getProperty("netreg.service");
        int port;
        // Port 0 gets a free port, and the socket closes at once, so nothing listens there and the
        // reload fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("netreg.service", "http://127.0.0.1:" + port);
        try {
            host.click("r_m03i02_NoonType2");
            // button2 is the platform id of a dialog's negative button; it dismisses the error.
            host.click("button2");
            host.pick("lst_m03_i02_schedule", 0);
            assertEquals(M03_I01_Reg_schedule.class, host.current().getClass());
        } finally {
            System.setProperty("netreg.service", origin);
        }
        host.back();
        host.click("醫師");
        host.type("txt_m03i00_doctor_filter", "蔡");
        host.click("btn_m03i00_doctor_filter");
        // Filtering by 蔡 leaves one doctor.
        assertEquals(1, ((ListView) host.find("lst_m03_i00_doctor_list")).getCount());
        host.click("蔡佩君");
        assertEquals("蔡佩君", text("txtM03I01Title"));
        host.back();
        // A name no doctor has: the list is empty and says so.
        host.type("txt_m03i00_doctor_filter", "無此人");
        host.click("btn_m03i00_doctor_filter");
        assertEquals(0, ((ListView) host.find("lst_m03_i00_doctor_list")).getCount());
        assertTrue(host.dialog() != null);
    }

    @Test
    public void firstVisitBooksWithAddressListsAndPrivacyLink() {
        start("btnMainKMUH");
        host.click("btnHospitalRegister");
        host.click("外科");
        host.click("一般外科");
        pickFirstAvailable();
        host.type("edt_m03i16_id_num", "F123456784");
        pickDate("btn_m03i16_DateSelector", 1985, 5, 5);
        host.click("btn_m03i16_reg_ok");
        // Confirms moving to the first-visit form for an ID the server does not know.
        host.click("確定");
        assertEquals(M03_I17_Reg_FirstTime.class, host.current().getClass());
        host.click("btn_m03i17_reg_ok");
        // Only the start is compared, because more missing fields follow.
        assertTrue(dialogMessage().startsWith("請輸入證號\n請輸入姓名"));
        host.click("OK");
        host.click("tv_privacy_confirmation");
        // The privacy link fires a VIEW intent, which Host prints to out.
        assertTrue(out.toString().contains("action=android.intent.action.VIEW"));
        // City, district and village are chained spinners; taking index 1 in each gives 大安區 and
        // 信義里.
        host.pick("cmb_m03i17_city", 1);
        host.pick("cmb_m03i17_citydivition", 1);
        host.pick("village", 1);
        assertEquals("大安區", ((Spinner) host.find("cmb_m03i17_citydivition")).getSelectedItem());
        assertEquals("信義里", ((Spinner) host.find("village")).getSelectedItem());
        host.type("edt_m03i17_id_num", "F123456784");
        host.type("edt_m03i17_name", "張新生");
        pickDate("btn_m03i17_DateSelector", 1985, 5, 5);
        host.type("edt_m03i17_tel1", "0911222333");
        host.type("edt_m03i17_address", "中山路1號");
        host.click("cb_privacy_confirmation");
        host.click("btn_m03i17_reg_ok");
        assertEquals(M03_I18_Reg_Finished.class, host.current().getClass());
        // A first-visit booking is saved with ISFIRST Y.
        assertTrue(sql("SELECT IDNAMBER, USERNAME, ISFIRST FROM REG_RECORD").contains("F123456784|張新生|Y|"));
        // The server now knows the patient as a returning one.
        assertEquals("false", new NetRegClient().getPatientIsFirst("KMUH", "F123456784", "19850505").IsFirst);
    }

    @Test
    public void savedRecordQuickBookingSendsTheChartNumberAndCanBeDeleted() {
        start("btnMainKMUH");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        // A record dated seven days ago, whose ID is the chart number with type C; REC_DATETIME is
        // that date plus 090000.
        db.execSQL("INSERT INTO REG_RECORD (HOSPITAL, DEPTCODE, DEPTNAME, DATE, DOCTOR, DOCTORID, IDNAMBER, BIRTHDAY,"
                + " OPDTIMEID, USERNAME, IDTYPE, PATNUMBER, ISFIRST, REC_DATETIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{"KMUH", "0101", "心臟內科", inDays(-7), "許文彬", "D001", "00100003", "20150620", "0", "林志豪",
                        "C", "00100003", "N", inDays(-7) + "090000"});
        db.close();
        host.click("btn_m01i03_RegRecord");
        // The record is labelled with the hospital name and the user's name in parentheses.
        assertEquals("晨星醫院總院(林志豪)", text("txt_m05i00_name"));
        host.click("btn_m05i00_reg");
        assertEquals("快速掛號", text("txt_m03i16_title"));
        // The saved chart number goes with its own ID type.
        assertEquals("病歷號", ((Spinner) host.find("cmb_m03i16_idtype")).getSelectedItem());
        host.click("btn_m03i26_otherdate");
        ListView dates = (ListView) host.find("select_dialog_listview");
        // If the first date offered is today, the second is taken, so today's seeded sessions are
        // not booked.
        host.pick("select_dialog_listview", dates.getItemAtPosition(0).toString().startsWith(inDays(0, "yyyy/MM/dd")) ? 1 : 0);
        host.click("btn_m03i16_reg_ok");
        assertEquals(M03_I18_Reg_Finished.class, host.current().getClass());
        // Output ends with '\n', and split drops the trailing empty string, so two rows give a
        // length of 2.
        assertEquals(2, sql("SELECT * FROM REG_RECORD WHERE IDNAMBER = ?", "00100003").split("\n").length);
        // Deleting the newest record (the list's first row) keeps the old one.
        host.click("btn_m03i18_ok");
        host.click("btn_m01i03_RegRecord");
        // The newest record is the list's first row, so it is the one deleted.
        host.click("btn_m05i00_edit");
        host.click("btn_m05i00_delete");
        host.click("確定");
        host.click("btn_m05i00_save");
        // Only the record dated seven days ago is left.
        assertEquals(inDays(-7) + "|\n", sql("SELECT DATE FROM REG_RECORD WHERE IDNAMBER = ?", "00100003"));
        assertEquals(1, ((ListView) host.find("lst_m05i00_reg_rec")).getCount());
    }

    @Test
    public void doctorWithNoOtherDateOpensHisSessionsAtEveryHospital() {
        start("btnMainKMUGH");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        db.execSQL("INSERT INTO REG_RECORD (HOSPITAL, DEPTCODE, DEPTNAME, DATE, DOCTOR, DOCTORID, IDNAMBER, BIRTHDAY,"
                + " OPDTIMEID, USERNAME, IDTYPE, PATNUMBER, ISFIRST, REC_DATETIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{"KMUGH", "0401", "一般牙科", inDays(-7), "曾國華", "D009", "00100002", "19900215", "0", "陳美華",
                        "C", "00100002", "N", inDays(-7) + "090000"});
        db.close();
        host.click("btn_m01i03_RegRecord");
        host.click("btn_m05i00_reg");
        // Every session here is full or over: the server refuses the one shown.
        host.click("btn_m03i16_reg_ok");
        assertTrue(dialogMessage().startsWith("本診次"));
        host.click("OK");
        host.click("btn_m03i26_otherdate");
        // Confirming with no other date opens the doctor's own schedule.
        host.click("確定");
        assertEquals(M03_I01_Reg_schedule.class, host.current().getClass());
        assertEquals("曾國華", text("txtM03I01Title"));
        // The doctor's sessions are labelled with the hospital name in parentheses.
        host.find("曾國華(晨星醫院總院)");
    }

    @Test
    public void queryAndCancelRemovesTheRegistrationAndItsReminder() {
        String date = inDays(5);
        // Seeds a server-side booking five days ahead: ID type R, first-visit flag N, department
        // 0202, noon "1", doctor D006.
        assertEquals("Y", NetRegClient.repeatRegister("KMUH", "A800000014", "R", "N", date, "0202", "1", "D006").isSuccess);
        start("btnMainKMUH");
        host.click("btnHospitalRegQuery");
        host.click("掛號查詢");
        // Index 2 of the ID-type spinner is type R, matching the seeded booking.
        host.pick("cmb_m04i07_idtype", 2);
        host.type("edt_m04i07_id_num", "A800000014");
        host.click("btn_m04i07_query");
        assertEquals("請輸入生日", dialogMessage());
        host.click("OK");
        pickDate("btn_m04i07_DateSelector", 1992, 3, 10);
        host.click("btn_m04i07_query");
        assertEquals(M04_i24_Reg_Query_List.class, host.current().getClass());
        // After the prompt is answered yes, a reminder exists whose regCode contains the date, the
        // noon "1" and the department "0202", such as 20240310 + "10202".
        host.click("是");
        int before = alarms();
        assertTrue(sql("SELECT regCode FROM Notification").contains(date + "10202"));
        host.pick("lst_m04i24_register", 0);
        assertEquals(M04_i25_Reg_Query_Detail.class, host.current().getClass());
        host.click("btn_m04i2_cancel_register");
        host.click("確定");
        assertEquals("已取消掛號", dialogMessage());
        // Cancelling removes that booking's alarm.
        assertEquals(before - 1, alarms());
        // No reminder for that date and noon remains.
        assertEquals("", sql("SELECT * FROM Notification WHERE regCode LIKE ?", date + "1%"));
        host.click("OK");
        assertEquals(M04_i24_Reg_Query_List.class, host.current().getClass());
        // The list is empty after the only booking is cancelled.
        assertEquals(0, ((ListView) host.find("lst_m04i24_register")).getCount());
    }
}
