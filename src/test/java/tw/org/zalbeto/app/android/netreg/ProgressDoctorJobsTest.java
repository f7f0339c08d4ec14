/*
 * Robolectric tests drive the app through a Host helper that launches it, taps views by id name or
 * visible text, and reports the current activity and any open dialog. Each test first calls
 * start(), which opens the KMUH hospital menu. From there the tests cover personal clinic
 * progress, department call numbers by noon, doctor information and symptom search. Personal
 * progress reads registration rows that saveRecord writes straight into the app's SQLite database
 * before the screen opens.
 */
package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

/** Clinic progress of the phone's people and of each department, doctor information, symptom search. */
@RunWith(RobolectricTestRunner.class)
public class ProgressDoctorJobsTest {

    /**
     * The app's own user database; tests open it directly to seed rows that the screens then read.
     */
    private static final String DB = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";

    private Host host;

    private void start() {
        // Host's output goes into a buffer that is never read, so it is discarded here.
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.launch();
        // Passes the first page and picks the KMUH hospital, so every test begins from that
        // hospital's main menu.
        host.click("btn_m00i01_next_page");
        host.click("btnMainKMUH");
    }

    private String text(String key) {
        return ((TextView) host.find(key)).getText().toString();
    }

    private String dialogMessage() {
        Dialog d = host.dialog();
        // A missing dialog fails with the message "a dialog" instead of a NullPointerException on
        // the next line.
        assertNotNull("a dialog", d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** A registration this phone saved earlier, as the finished-registration screen writes it. */
    private static void saveRecord(String name, String idNo, String chartNo, String birthday) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        // The placeholders bind in order, so idNo, birthday, name and chartNo fill IDNAMBER,
        // BIRTHDAY, USERNAME and PATNUMBER. Hospital, department 0101, OPDTIMEID '1', IDTYPE 'T'
        // and ISFIRST 'N' are fixed.
        db.execSQL("INSERT INTO REG_RECORD (HOSPITAL,DEPTCODE,DEPTNAME,DATE,DOCTOR,DOCTORID,IDNAMBER,BIRTHDAY,OPDTIMEID,"
                + "USERNAME,IDTYPE,PATNUMBER,ISFIRST) VALUES ('KMUH','0101','心臟內科','20240101','許文彬','D001',?,?,'1',?,'T',?,'N')",
                new Object[] {idNo, birthday, name, chartNo});
        db.close();
    }

    @Test
    public void myProgressListsThePhonesPeopleAndShowsOnesClinicToday() {
        start();
        host.click("btnHospitalCallStatus");
        host.click("我的看診進度");
        assertEquals(M06_I00_UserList.class, host.current().getClass());
        // With no record saved yet, the user list shows its empty-state view.
        assertTrue(host.find("l_m06i00_nouser").isShown());
        host.back();
        // The record is saved while the list screen is closed, so reopening the list reads it.
        saveRecord("王小明", "A123456789", "00100001", "19800101");
        host.click("我的看診進度");
        host.click("王小明");
        assertEquals(M06_I01_User_OPD.class, host.current().getClass());
        assertTrue(text("txt_m06i01_TotalCount").startsWith("王小明，您共有 "));
        // The seeded booking of today's morning clinic, with the number the server gave it.
        assertEquals("上午", text("txt_m06i01_noon_type"));
        assertEquals("心臟內科", text("txt_m06i01_dept_name"));
        // Only the form is checked, because the server assigns the number.
        assertTrue(text("txt_m06i01_your_odp").matches("\\d+"));
        host.back();
        host.click("btn_m06i00_user_select_dept");
        assertEquals(M06_I09_CallDeptList.class, host.current().getClass());
    }

    @Test
    public void aNamelessRecordIsLabelledByItsIdAndAWrongBirthdayShowsTheServersRefusal() {
        start();
        saveRecord("", "B223456782", "00100002", "19990101");
        host.click("btnHospitalCallStatus");
        host.click("我的看診進度");
        // A record without a name is listed under a label built from a prefix and the first five
        // characters of its ID: "B223456782" gives "B2234...".
        host.click("初診B2234...");
        assertEquals(M06_I01_User_OPD.class, host.current().getClass());
        // The saved birthday 19990101 does not match the chart, and the server's refusal is shown
        // as a dialog.
        assertEquals("出生日期與病歷資料不符", dialogMessage());
    }

    @Test
    public void departmentCallNumbersByNoonAndTheProgressPage() {
        start();
        host.click("btnHospitalCallStatus");
        host.click("各科看診進度");
        // Orthopedics has no night clinic.
        host.click("骨科");
        // The Taipei hour picks the preset noon. 18:00 or later gives rNoonType3, 12:00–17:59
        // gives rNoonType2, and earlier gives rNoonType1; at 13:00 the preset is rNoonType2.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei")).get(Calendar.HOUR_OF_DAY);
        int preset = hour >= 18 ? R.id.rNoonType3 : hour >= 12 ? R.id.rNoonType2 : R.id.rNoonType1;
        assertEquals(preset, ((RadioGroup) host.find("rgNoonTypes")).getCheckedRadioButtonId());
        // The night button is tapped only when it is not already the preset, so the no-data dialog
        // is reached at any hour.
        if (preset != R.id.rNoonType3) {
            host.click("rNoonType3");
        }
        assertEquals("目前沒有資料。", dialogMessage());
        // The first back closes the dialog and the second returns to the department list.
        host.back();
        host.back();
        host.click("心臟內科");
        assertEquals(M06_I12_CallQryList.class, host.current().getClass());
        if (preset != R.id.rNoonType1) {
            host.click("rNoonType1");
        }
        // The expected name comes from the test server's doctor for KMUH, noon 0 and department
        // 0101, followed by the 醫師 suffix.
        assertEquals(Host.server().doctorToday("KMUH", 0, "0101") + "醫師", text("txtDoctor"));
        assertTrue(text("txtCallSeq").matches("\\d+"));
        host.click("txtCallSeq");
        assertEquals(CImageViewer.class, host.current().getClass());
        // Robolectric's WebView shadow records the last URL the page viewer loaded.
        String url = shadowOf((WebView) host.find("mybrowser")).getLastLoadedUrl();
        // The morning button maps to noonType=0 in the progress page query; the URL is the failure
        // message.
        assertTrue(url, url.contains("/OPDProcess.html?hospital=KMUH&noonType=0&deptCode=0101"));
    }

    @Test
    public void doctorInformationFromDivisionToResumeAndSchedule() {
        start();
        host.click("btn_m01i03_doct_info");
        host.click("內科");
        host.click("心臟內科");
        assertEquals(M08_I27_Docr_Info_List.class, host.current().getClass());
        host.find("蔡佩君");
        host.click("許文彬");
        assertEquals(M08_I28_Doctor_Info_Detail.class, host.current().getClass());
        assertEquals("分機 5101", text("txt_m08i28_contact"));
        assertTrue(text("txt_m08i28_resume").contains("高血壓、冠狀動脈疾病"));
        host.click("btn_m08i28_schedule");
        assertEquals(M03_I01_Reg_schedule.class, host.current().getClass());
        assertEquals("許文彬", text("txtM03I01Title"));
        assertEquals("許文彬", text("txt_m03i01_Doctor"));
    }

    @Test
    public void symptomSearchOpensTheRecommendedDepartmentsSchedule() {
        start();
        host.click("btn_m01i03_symptom_query");
        host.click("btn_m09i11_query");
        // Querying with an empty symptom field gives a prompt instead of a search.
        assertEquals("請輸入症狀", dialogMessage());
        host.back();
        host.type("txt_m09i11_symptom", "感冒");
        host.click("btn_m09i11_query");
        assertEquals("查無符合「感冒」的症狀", dialogMessage());
        host.back();
        host.type("txt_m09i11_symptom", "頭痛");
        host.click("btn_m09i11_query");
        // A symptom whose result is the service desk leaves the user on the search screen.
        host.click("請洽服務台");
        assertEquals(M09_I11_Symption_Query.class, host.current().getClass());
        host.type("txt_m09i11_symptom", "痛");
        host.click("btn_m09i11_query");
        // The ID-type spinner is filled like the other screens': ID card number first.
        assertEquals("身分證字號", ((Spinner) host.find("cmb_m04i07_idtype")).getSelectedItem());
        // Position 2 of the ID-type spinner is passed on as IDType "R", which is checked below.
        host.pick("cmb_m04i07_idtype", 2);
        host.click("骨科");
        assertEquals(M03_I01_Reg_schedule.class, host.current().getClass());
        assertEquals("R", host.current().getIntent().getStringExtra("IDType"));
        // Orthopedics goes to the schedule as division 0202.
        assertEquals("0202", host.current().getIntent().getStringExtra("divID"));
        assertEquals("骨科", text("txtM03I01Title"));
    }
}
