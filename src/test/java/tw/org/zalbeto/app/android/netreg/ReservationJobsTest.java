/*
 * Runs the blood-draw, cancer-bed and dental booking flows through the app's screens against the
 * web service the app calls, and checks the results on screen, in the device stores and on the
 * server. Tests seed or read server state through WebService with the same auth key the app uses.
 * Dates are built from today, because the server's replies place bookings at fixed offsets from
 * today: cancer bookings at 7, 14 and 21 days, dental ones at 5 and 12. Reminders are checked both
 * through each record's stored isNotify and alertTime JSON and through the count of alarms in the
 * shadow alarm manager.
 */
package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import tw.org.zalbeto.app.android.dataclass.WebService;

/** Blood-draw bookings, and cancer bed and dental bookings with their reminders. */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Host; output
     * is discarded.
     */
    private final Host host = new Host(new PrintStream(new ByteArrayOutputStream()));

    /** The server's date, days from today, as the replies write it. */
    private static String day(int days) {
        // Zero-padded yyyy/MM/dd, the same form the list rows and server records show, so it can
        // prefix-match a row's date that has a time after it.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    private String text(String key) {
        return ((TextView) host.find(key)).getText().toString();
    }

    private String message() {
        // Reads the message text of the dialog in front through the platform's message view id.
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Sets the open date picker and confirms it. */
    private void date(int year, int month, int dayOfMonth) {
        ((DatePicker) host.find("datePicker")).updateDate(year, month - 1, dayOfMonth);
        // Month is 1-based here and lowered for DatePicker, so date(1990, 2, 15) sets February;
        // button1 confirms any dialog in these tests, and button2 is the negative button.
        host.click("button1");
    }

    /** Sets the open time picker and confirms it. */
    private void time(int hour, int minute) {
        TimePicker picker = (TimePicker) host.find("timePicker");
        // setHour takes 0 to 23, so time(20, 15) is stored as "20:15:00".
        picker.setHour(hour);
        picker.setMinute(minute);
        host.click("button1");
    }

    private ListView list() {
        return (ListView) host.find("listView");
    }

    /** Clicks a button of the list row whose date starts with the one given. */
    private void clickInRow(String date, int buttonId) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with a null convertView, so rows off-screen
            // are searched as well as visible ones.
            View row = list.getAdapter().getView(i, null, list);
            // The first row whose date starts with the prefix wins.
            if (((TextView) row.findViewById(R.id.txvDate)).getText().toString().startsWith(date)) {
                row.findViewById(buttonId).performClick();
                host.settle();
                return;
            }
        }
        // No matching row fails the test instead of clicking nothing.
        throw new AssertionError("no row " + date);
    }

    private void bloodMenu() {
        host.launch();
        host.click("btn_m00i01_next_page");
        host.click("btnMainKMHK");
        host.click("btnHospitalRegQuery");
        // Menu entries are clicked by their shown text.
        host.click("抽血預約與查詢");
    }

    private static String bloodRecords(String idNo) {
        // Reads the server's blood-draw records for one ID at KMHK, so the tests can check what
        // the app booked or cancelled.
        return new WebService().getBloodRecordJsonWithPost("KMHK", idNo, Md5Util.getAuthKey());
    }

    /** The composite query at KMUH, up to its result screen. */
    private void compositeQuery(String idNo, int year, int month, int dayOfMonth) {
        host.launch();
        host.click("btn_m00i01_next_page");
        host.click("btnMainKMUH");
        host.click("btnHospitalRegQuery");
        host.click("綜合查詢");
        host.type("edt_m10i01_id_num", idNo);
        host.click("btn_m10i01_DateSelector");
        date(year, month, dayOfMonth);
        host.click("btn_m10i01_query");
        // Later steps rely on being on the query result screen.
        assertEquals(M10_I02_Query_Result.class, host.current().getClass());
    }

    private JSONObject cancerRecord(String date) throws Exception {
        // The key is ID, then booking number "00100001", then date; a missing record gives "{}",
        // whose getString throws, so a missing record fails the test.
        return new JSONObject(new CancerRsvStore(host.app()).getPrefs().getString("A12345678900100001" + date, "{}"));
    }

    private JSONObject toothRecord(String date) throws Exception {
        return new JSONObject(new ToothRsvStore(host.app()).getPrefs().getString("A12345678900100001" + date, "{}"));
    }

    private int alarms() {
        // Counts alarms that are still scheduled.
        return shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void bloodDrawIsBookedForAFamilyMemberAfterAFullSlotAndAnUnknownPatientAreRefused() {
        bloodMenu();
        host.click("抽血預約");
        // Date index 1 is the slot the server reports as full, per the message asserted below.
        host.pick("spnDate", 1);
        host.click("btnReservation");
        host.type("editTextIdNo", "B223456782");
        host.click("btnReservation");
        assertEquals("此時段已額滿，請選擇其他時段", message());
        host.click("button1");
        // Leaves the booking form and returns to the date choice.
        host.back();

        host.pick("spnDate", 3);
        // The chosen date is kept so the finish screen and the server record can be matched
        // against it.
        String date = (String) ((Spinner) host.find("spnDate")).getSelectedItem();
        host.click("btnReservation");
        host.type("editTextIdNo", "Z999999999");
        host.click("btnReservation");
        assertEquals("查無此身分證號之病患資料", message());
        host.click("button1");

        // A family member saved here is then picked by name, which fills the ID and birthday
        // fields as the next two asserts check.
        host.click("btnFamily");
        host.click("button1");
        host.type("edt_m12i03_name", "陳美華");
        host.type("edt_m12i03_id_num", "B223456782");
        host.click("btn_m12i03_Birthday");
        date(1990, 2, 15);
        host.click("btn_m12i03_Save");
        host.click("陳美華");
        assertEquals("B223456782", text("editTextIdNo"));
        assertEquals("1990/02/15", text("editTextBirthday"));
        host.click("btnReservation");

        assertEquals(DrawBloodFinishActivity.class, host.current().getClass());
        assertTrue(text("txvDate").startsWith(date));
        assertEquals("07:30~09:00", text("txvTime"));
        // This match depends on the server writing Date directly before EndTime in its JSON.
        assertTrue(bloodRecords("B223456782").contains("\"Date\":\"" + date + "\",\"EndTime\":\"09:00\""));
    }

    @Test
    public void bloodDrawBookingsAreListedAndTheChosenOneCancelledAndAFailedCancelIsShown() {
        WebService ws = new WebService();
        // The server takes dates as yyyyMMdd, while the list shows yyyy/MM/dd, hence day(4) and
        // day(5) below.
        String first = LocalDate.now().plusDays(4).format(DateTimeFormatter.BASIC_ISO_DATE);
        String second = LocalDate.now().plusDays(5).format(DateTimeFormatter.BASIC_ISO_DATE);
        ws.addBloodBookingJsonWithPost("KMHK", "E123456783", first, "3", Md5Util.getAuthKey());
        ws.addBloodBookingJsonWithPost("KMHK", "E123456783", second, "4", Md5Util.getAuthKey());
        bloodMenu();
        host.click("抽血預約查詢/取消");
        host.type("editTextIdNo", "E123456783");
        host.click("btnQuery");
        assertEquals(2, list().getAdapter().getCount());

        // Cancels the later booking, so the earlier one must stay on the server and in the list.
        clickInRow(day(5), R.id.btnCancel);
        assertEquals("確定取消抽血預約嗎", message());
        host.click("button1");
        assertEquals("取消抽血預約成功", message());
        host.click("button1");
        assertEquals(1, list().getAdapter().getCount());
        assertTrue(bloodRecords("E123456783").contains(day(4)));
        assertFalse(bloodRecords("E123456783").contains(day(5)));

        // Cancelled elsewhere in the meantime: the server refuses and the row stays.
        ws.deletBloodBookingJsonWithPost("KMHK", "E123456783", Md5Util.getAuthKey(), first, "3");
        clickInRow(day(4), R.id.btnCancel);
        host.click("button1");
        assertEquals("取消抽血預約失敗", message());
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void cancerBedBookingsAreListedTheirRemindersSetAndEditedAndOneDeleted() throws Exception {
        compositeQuery("A123456789", 1980, 1, 1);
        host.click("trCancerRsv");
        assertEquals(CancerRsvQueryListActivity.class, host.current().getClass());
        // The server returns three bookings, and all three are written to the device store.
        assertEquals(" 您共有3筆癌症約床 : ", text("txvRecord"));
        assertEquals(3, new CancerRsvStore(host.app()).getPrefs().getAll().size());

        // Row 1 is the booking 14 days out.
        host.pick("listView", 1);
        assertEquals(day(14), text("txvDate"));
        assertEquals("0", cancerRecord(day(14)).getString("isNotify"));
        // Each tap flips isNotify and adds or removes its alarm: one tap gives "1" with one alarm,
        // a second gives "0" with none.
        host.click("tbNotify");
        assertEquals("1", cancerRecord(day(14)).getString("isNotify"));
        assertEquals(1, alarms());
        host.click("tbNotify");
        assertEquals("0", cancerRecord(day(14)).getString("isNotify"));
        assertEquals(0, alarms());
        // Opened again, a reminder switched off stays off, and one set to its own time keeps it.
        host.back();
        host.pick("listView", 1);
        assertEquals("0", cancerRecord(day(14)).getString("isNotify"));
        assertEquals(0, alarms());
        host.click("tbNotify");
        host.click("btnDateTime");
        // A custom reminder one day before the booking; LocalDate prints as yyyy-MM-dd, which is
        // the form alertTime uses.
        LocalDate before = LocalDate.now().plusDays(13);
        date(before.getYear(), before.getMonthValue(), before.getDayOfMonth());
        time(20, 15);
        host.back();
        host.pick("listView", 1);
        // Leaving and reopening the row keeps the custom time and the switched-on state.
        assertEquals(before + " 20:15:00", cancerRecord(day(14)).getString("alertTime"));
        assertEquals("1", cancerRecord(day(14)).getString("isNotify"));

        // The same bookings on the device, from the notices.
        host.click("btnMain");
        host.click("btnHospitalNotices");
        host.click("trCancerRsv");
        host.click("btnEdit");
        clickInRow(day(21), R.id.btnEdit);
        LocalDate early = LocalDate.now().plusDays(20);
        date(early.getYear(), early.getMonthValue(), early.getDayOfMonth());
        time(9, 0);
        assertEquals(early + " 09:00:00", cancerRecord(day(21)).getString("alertTime"));
        // The day-21 reminder joins the day-14 one, so two alarms are scheduled.
        assertEquals(2, alarms());
        // Deleting the day-14 booking also removes its reminder alarm, leaving one.
        clickInRow(day(14), R.id.btnDelete);
        host.click("button1");
        assertEquals(" 您共有2筆癌症約床 : ", text("txvRecord"));
        assertFalse(new CancerRsvStore(host.app()).getPrefs().contains("A12345678900100001" + day(14)));
        assertEquals(1, alarms());
    }

    @Test
    public void cancerListStoresEveryNewBookingBesideAnOtherAndKeepsAReminderOnRefresh() throws Exception {
        // A stored booking for another person, at a date the server never returns for this ID.
        new CancerRsvStore(host.app()).saveRecord("B223456782", "陳美華", "19900215", "KMUH", "晨星醫院總院", "放射治療",
                day(10), "", "00100002", "", "0");
        Intent intent = new Intent(host.app(), CancerRsvQueryListActivity.class).putExtra("hospitalID", "KMUH")
                .putExtra("hospitalName", "晨星醫院總院").putExtra("IDNumber", "A123456789").putExtra("Birthday", "19800101");
        host.start(intent, -1);
        // Three fetched bookings plus the other person's record make four, so fetching does not
        // replace the store.
        assertEquals(4, new CancerRsvStore(host.app()).getPrefs().getAll().size());
        // Rows 0 and 2 are the bookings 7 and 21 days out.
        host.pick("listView", 0);
        host.click("tbNotify");
        assertEquals("1", cancerRecord(day(7)).getString("isNotify"));
        host.back();
        host.pick("listView", 2);
        host.click("tbNotify");
        assertEquals("1", cancerRecord(day(21)).getString("isNotify"));
        host.back();
        // After the list reloads, both reminders set before are still on.
        assertEquals("1", cancerRecord(day(7)).getString("isNotify"));
        assertEquals("1", cancerRecord(day(21)).getString("isNotify"));
    }

    @Test
    public void bookingListsShowAFailedFetch() throws Exception {
        Intent intent = new Intent(host.app(), CancerRsvQueryListActivity.class).putExtra("hospitalID", "KMUH")
                .putExtra("hospitalName", "晨星醫院總院").putExtra("IDNumber", "A123456789").putExtra("Birthday", "19800101");
        String origin = System.getProperty("netreg.service");
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the app's requests are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("netreg.service", "http://127.0.0.1:" + port);
        try {
            host.start(intent, -1);
            assertEquals("查詢失敗，請稍後再試", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            // The same intent is reused with only its target screen changed to the dental list.
            host.start(new Intent(intent).setClass(host.app(), ToothRsvQueryListActivity.class), -1);
            assertEquals("查詢失敗，請稍後再試", ShadowToast.getTextOfLatestToast());
        } finally {
            // The previous service address is restored even if an assertion fails.
            System.setProperty("netreg.service", origin);
        }
    }

    @Test
    public void dentalBookingsAreListedTheirRemindersSetAndEditedAndOneDeletedAfterARefusal() throws Exception {
        compositeQuery("A123456789", 1980, 1, 1);
        host.click("trToothRsv");
        assertEquals(ToothRsvQueryListActivity.class, host.current().getClass());
        // The server returns two dental bookings, and both are stored on the device.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(2, new ToothRsvStore(host.app()).getPrefs().getAll().size());

        // Row 1 is the booking 12 days out.
        host.pick("listView", 1);
        assertEquals(day(12), text("txvDate"));
        assertEquals("0", toothRecord(day(12)).getString("isNotify"));
        host.click("tbNotify");
        assertEquals("1", toothRecord(day(12)).getString("isNotify"));
        host.click("tbNotify");
        assertEquals("0", toothRecord(day(12)).getString("isNotify"));
        assertEquals(0, alarms());
        host.click("tbNotify");
        host.click("btnDateTime");
        LocalDate before = LocalDate.now().plusDays(11);
        date(before.getYear(), before.getMonthValue(), before.getDayOfMonth());
        time(18, 45);
        // Unlike the cancer list, the custom time is checked straight away, without leaving the
        // screen.
        assertEquals(before + " 18:45:00", toothRecord(day(12)).getString("alertTime"));
        assertEquals("1", toothRecord(day(12)).getString("isNotify"));
        assertEquals(1, alarms());

        host.click("btnMain");
        host.click("btnHospitalNotices");
        host.click("trToothRsv");
        host.click("btnEdit");
        // The day-5 reminder is set from the notices path and adds a second alarm.
        clickInRow(day(5), R.id.btnEdit);
        LocalDate early = LocalDate.now().plusDays(4);
        date(early.getYear(), early.getMonthValue(), early.getDayOfMonth());
        time(8, 0);
        assertEquals(early + " 08:00:00", toothRecord(day(5)).getString("alertTime"));
        assertEquals(2, alarms());
        clickInRow(day(12), R.id.btnDelete);
        // button2 declines the delete, so both records stay.
        host.click("button2");
        assertEquals(2, new ToothRsvStore(host.app()).getPrefs().getAll().size());
        clickInRow(day(12), R.id.btnDelete);
        // Confirming removes the record and its alarm, leaving one of each.
        host.click("button1");
        assertEquals(" 您共有1筆牙科約診 : ", text("txvRecord"));
        assertEquals(1, new ToothRsvStore(host.app()).getPrefs().getAll().size());
        assertEquals(1, alarms());
    }
}
