/*
 * Drives the app from launch into the KMUH hospital menu and checks four flows: the medicine and
 * pick-up-number queries, medication reminders, refill pick-up booking and the test-report
 * check-in QR. The queries must open the image viewer with the right URLs. Reminders must be
 * stored in the app's SQLite file and scheduled with AlarmManager, and the QR must decode to the
 * expected text. Each test creates its own Host through start, either directly or through
 * queryDrugs, so no screen state carries over between tests. Assertions read the database file
 * straight through rows and read alarms through Robolectric's alarm shadow, filtering them by
 * intent action. A test that changes the default time zone relies on restoreZone to put back the
 * zone captured when JUnit built the test instance.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import start.Host;
import tw.org.zalbeto.app.android.netreg.CImageViewer;
import tw.org.zalbeto.app.android.netreg.CaptureActivityAnyOrientation;
import tw.org.zalbeto.app.android.netreg.R;

/** Medicine query, medication reminders, refill pick-ups and the test-report check-in. */
@RunWith(RobolectricTestRunner.class)
public class MedicationJobsTest {

    /**
     * Location of the app's database file under its package data directory; rows opens it
     * read-only, and one test opens it writable to seed a ringtone.
     */
    private static final String DB = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";

    /**
     * JUnit builds a new instance for each test method, so this holds the zone as it was before
     * that test's body ran.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Host host;

    /**
     * Runs after every test, failed ones included, so a zone set to Asia/Taipei does not leak into
     * later tests in the same JVM.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Log output goes to an in-memory stream that is thrown away. Each call replaces host, so
     * nothing from an earlier launch is reused. It passes the first page, picks the KMUH hospital,
     * then presses the menu button. When item is non-null it also presses that entry; the refill
     * tests pass null because their menu button opens the screen directly.
     */
    private void start(String menu, String item) {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.launch();
        host.click("btn_m00i01_next_page");
        host.click("btnMainKMUH");
        host.click(menu);
        if (item != null) {
            host.click(item);
        }
    }

    /**
     * The date is typed as unpadded "y/m/d" with a 1-based month, so 1980, 1, 1 becomes
     * "1980/1/1". "button1" is the dialog's positive button.
     */
    private void pickDate(String button, int y, int m, int d) {
        host.click(button);
        host.type("datePicker", y + "/" + m + "/" + d);
        host.click("button1");
    }

    /**
     * Alert texts are read from the standard android.R.id.message view of the dialog that
     * host.dialog() returns.
     */
    private String message() {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The screen class is checked first, so a wrong screen fails here rather than at a missing
     * "mybrowser" view. The result is the URL most recently loaded into that WebView.
     */
    private String viewerUrl() {
        assertEquals(CImageViewer.class, host.current().getClass());
        return shadowOf((android.webkit.WebView) host.find("mybrowser")).getLastLoadedUrl();
    }

    /** Hands the screen below the capture screen what zxing's capture screen returns. */
    private void scanned(String content) {
        // The capture screen is finished and settled first so the screen that launched it becomes
        // current again.
        Activity capture = host.current();
        assertEquals(CaptureActivityAnyOrientation.class, capture.getClass());
        capture.finish();
        host.settle();
        // The result intent mirrors zxing's own: the scan action, the decoded text under RESULT
        // and "QR_CODE" as the format.
        Intent result = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, content)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        // The capture screen's own launching intent is passed so that Robolectric's receiveResult
        // finds the request code the caller used with startActivityForResult.
        shadowOf(host.current()).receiveResult(capture.getIntent(), Activity.RESULT_OK, result);
        host.settle();
    }

    private AlarmManager alarms() {
        return (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled medication alarms whose category names that time of day ("08:00 AM"). */
    private List<ScheduledAlarm> medAlarmsAt(String hhmmA) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Only the first category is inspected, and times are 12-hour with AM/PM. An 18:00
            // reminder therefore matches "06:00 PM" through the substring " at 06:00 PM".
            if (NewAlarmService.alarmAction.equals(i.getAction()) && i.getCategories().iterator().next().contains(" at " + hhmmA)) {
                found.add(a);
            }
        }
        return found;
    }

    private List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        // A fresh read-only connection on each call sees whatever the app has committed so far,
        // and it is closed in finally even if the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined with "|", so SETTIME 0800 and ENABLE Y become "0800|Y",
                    // and the list's toString gives "[0800|Y, 1930|Y]".
                    b.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.add(b.toString());
            }
        } finally {
            db.close();
        }
        return out;
    }

    // ---- 1. medicine query ----

    @Test
    public void medicineQueryByNameOrScannedCode() {
        // An empty query first brings up the hint dialog, and back dismisses it. A typed name then
        // reaches the viewer as the Search parameter with H=KMUH.
        start("btn_m01i03_medinfo", "藥品查詢");
        host.click("btn_query");
        assertEquals(host.app().getString(R.string.MedQuery_Query_Hint), message());
        host.back();
        host.type("ed_query", "Aspirin");
        host.click("btn_query");
        assertTrue(viewerUrl(), viewerUrl().endsWith("MedQuery.aspx?H=KMUH&Search=Aspirin"));
        host.click("btnImageViewerBack");

        // A scanned full URL is loaded unchanged, while a bare code is refused with the
        // ResultDataWrong message.
        host.click("btn_qr");
        scanned("https://iap.hospital.example/WEB/MedQuery/Drug.aspx?code=ASA100");
        assertEquals("https://iap.hospital.example/WEB/MedQuery/Drug.aspx?code=ASA100", viewerUrl());
        host.click("btnImageViewerBack");
        host.click("btn_qr");
        scanned("ASA100");
        assertEquals(host.app().getString(R.string.MedNumberQuery_ResultDataWrong), message());
    }

    @Test
    public void medicineNumberQueryTypedOrScanned() {
        // With no ID the query is refused. Once filled in, both dates go into the URL as yyyyMMdd:
        // 2026/3/5 gives Date=20260305 and 1980/1/1 gives Birthday=19800101.
        start("btn_m01i03_medinfo", "領藥號碼查詢");
        host.click("btn_m14i01_query");
        assertEquals(host.app().getString(R.string.PleaseInputID), message());
        host.back();
        host.type("edt_m14i01_id_num", "A123456789");
        host.type("edt_m14i01_med_number", "M0001");
        pickDate("btn_m14i01_Birthday", 1980, 1, 1);
        pickDate("btn_m14i01_DateSelector", 2026, 3, 5);
        host.click("btn_m14i01_query");
        assertTrue(viewerUrl(), viewerUrl().endsWith("MedNumber.aspx?S=O&H=KMUH&ID=A123456789&Date=20260305&MnoNo=M0001&Birthday=19800101"));
        host.click("btnImageViewerBack");

        // The scanner hands back its result under its own request code.
        host.click("btn_qr");
        scanned("1234");
        assertEquals(host.app().getString(R.string.MedNumberQuery_ResultDataWrong), message());
    }

    // ---- 2. medication reminders ----

    private void queryDrugs(String id, int y, int m, int d, String mmoNo) {
        // Leaves the app on whatever screen the query produces; callers assert on it themselves.
        start("btn_m01i03_medinfo", "用藥提醒設定");
        host.type("edt_m14i01_id_num", id);
        pickDate("btn_Birthday", y, m, d);
        host.type("edt_med_number", mmoNo);
        host.click("btn_m14i02_query");
    }

    @Test
    public void remindersAreStoredScheduledEditedAndSwitchedOff() {
        start("btn_m01i03_medinfo", "用藥提醒設定");
        // A query with no ID shows the prompt text literally.
        host.click("btn_m14i02_query");
        assertEquals("請輸入證號", message());
        host.back();
        host.type("edt_m14i01_id_num", "A123456789");
        pickDate("btn_Birthday", 1980, 1, 1);
        host.type("edt_med_number", "M0001");
        host.click("btn_m14i02_query");
        // A successful query opens the drug list and stores four enabled times across the
        // patient's drugs, with at least one alarm at 18:00.
        assertEquals(M14_I02_Med_Notification_02.class, host.current().getClass());
        host.find("脈優錠");
        host.find("伯基腸溶錠");
        assertEquals(4, rows("select * from MED_NOTIFICATION_TIME where ENABLE='Y'").size());
        assertFalse(medAlarmsAt("06:00 PM").isEmpty());

        // 18:00 of Metformin moves to 19:30: its alarms move too, and its ringtone stays.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        db.execSQL("update MED_NOTIFICATION set RINGURI='content://media/internal/audio/media/7', RINGTITLE='晨鈴'"
                + " where MEDCODE='MET500'");
        db.close();
        // The drug is opened by its listed name; its stored code is MET500. Its 18:00 row is then
        // moved to 19:30 through the picker.
        host.click("庫魯化錠");
        host.click("18:00");
        TimePicker picker = (TimePicker) host.find("tp_time");
        picker.setHour(19);
        picker.setMinute(30);
        host.click("btn_date_time_ok");
        // The join links each time row to its drug through PARENT_KEY = _ID, and ordering by
        // SETTIME puts 0800 before 1930.
        assertEquals("[0800|Y, 1930|Y]", rows("select SETTIME, B.ENABLE from MED_NOTIFICATION A join MED_NOTIFICATION_TIME B"
                + " on A._ID=B.PARENT_KEY where MEDCODE='MET500' order by SETTIME").toString());
        assertEquals("[content://media/internal/audio/media/7|晨鈴]",
                rows("select RINGURI, RINGTITLE from MED_NOTIFICATION where MEDCODE='MET500'").toString());
        // No alarm is left at "06:00 PM", so every 18:00 alarm has gone rather than been added
        // alongside the new time.
        assertTrue(medAlarmsAt("06:00 PM").isEmpty());
        int at1930 = medAlarmsAt("07:30 PM").size();
        assertTrue(at1930 > 0);

        // A time another row already has is refused.
        host.click("19:30");
        // The time dialog is held before the refusal appears, so it can be dismissed once back has
        // closed the message. The drug's other row already holds 08:00, so that time is refused.
        Dialog timeDialog = host.dialog();
        picker = (TimePicker) host.find("tp_time");
        picker.setHour(8);
        picker.setMinute(0);
        host.click("btn_date_time_ok");
        assertEquals(host.app().getString(R.string.MedNotify_SetTimeTip03), message());
        host.back();
        timeDialog.dismiss();

        // Switching the 19:30 row off cancels its alarms; the others keep theirs.
        ListView list = (ListView) host.current().findViewById(R.id.list_view);
        // Child 1 is the second laid-out row, which holds 19:30 after the sort. Its toggle flips
        // ENABLE to N but keeps the row.
        list.getChildAt(1).findViewById(R.id.tb_notifity).performClick();
        host.settle();
        assertEquals("[0800|Y, 1930|N]", rows("select SETTIME, B.ENABLE from MED_NOTIFICATION A join MED_NOTIFICATION_TIME B"
                + " on A._ID=B.PARENT_KEY where MEDCODE='MET500' order by SETTIME").toString());
        assertTrue(medAlarmsAt("07:30 PM").isEmpty());
        assertFalse(medAlarmsAt("08:00 AM").isEmpty());
    }

    @Test
    public void switchingOrMovingOneDrugsSharedTimeKeepsTheOtherDrugsAlarms() {
        queryDrugs("A123456789", 1980, 1, 1, "M0001");
        // The count is taken before any change, so the later checks show that switching off or
        // moving this drug's 08:00 leaves the same number of 08:00 alarms while other drugs keep
        // that time.
        int at0800 = medAlarmsAt("08:00 AM").size();
        host.click("庫魯化錠");
        ListView list = (ListView) host.current().findViewById(R.id.list_view);
        list.getChildAt(0).findViewById(R.id.tb_notifity).performClick();
        host.settle();
        assertEquals("[0800|N, 1800|Y]", rows("select SETTIME, B.ENABLE from MED_NOTIFICATION A join MED_NOTIFICATION_TIME B"
                + " on A._ID=B.PARENT_KEY where MEDCODE='MET500' order by SETTIME").toString());
        assertEquals(at0800, medAlarmsAt("08:00 AM").size());
        // The toggle is switched back on before the time is moved, so the move starts from an
        // enabled row.
        list.getChildAt(0).findViewById(R.id.tb_notifity).performClick();
        host.settle();

        host.click("08:00");
        TimePicker picker = (TimePicker) host.find("tp_time");
        picker.setHour(9);
        picker.setMinute(0);
        host.click("btn_date_time_ok");
        assertFalse(medAlarmsAt("09:00 AM").isEmpty());
        assertEquals(at0800, medAlarmsAt("08:00 AM").size());
    }

    @Test
    public void anEndedDrugLeavesTheNextDrugSwitchedOn() {
        queryDrugs("B223456782", 1990, 2, 15, "M0005");
        assertEquals(M14_I02_Med_Notification_02.class, host.current().getClass());
        // For this patient ACE500 is stored disabled and AML05 enabled. Ordering by MEDCODE,
        // SETTIME makes ACE500's three disabled times come first, giving [N, N, N, Y], and an
        // 08:00 alarm is still set.
        assertEquals("[ACE500|N, AML05|Y]", rows("select MEDCODE, ENABLE from MED_NOTIFICATION order by MEDCODE").toString());
        assertEquals("[N, N, N, Y]", rows("select B.ENABLE from MED_NOTIFICATION A join MED_NOTIFICATION_TIME B"
                + " on A._ID=B.PARENT_KEY order by MEDCODE, SETTIME").toString());
        assertFalse(medAlarmsAt("08:00 AM").isEmpty());
    }

    @Test
    public void theAlarmShowsTheDrugsWaitsTenMinutesAndReturnsAfterABoot() {
        Host.prepare();
        // The app reads "now" in Taipei time, as a phone there does.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        queryDrugs("A123456789", 1980, 1, 1, "M0001");
        List<ScheduledAlarm> morning = medAlarmsAt("08:00 AM");
        assertFalse(morning.isEmpty());

        // Fires the first 08:00 alarm directly; a cancelled PendingIntent becomes a test failure.
        PendingIntent fired = morning.get(0).operation;
        try {
            fired.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog lists each drug due at that time on its own line, with a full-width space
        // between the name and its instructions.
        assertEquals("脈優錠　每日一次，每次1錠，早餐後\n庫魯化錠　每日兩次，每次1錠，早晚餐後\n伯基腸溶錠　每日一次，每次1錠，早餐後\n", text);

        // The time is taken before the snooze click, so a snooze of ten minutes gives a wait of at
        // most 600000 ms. A window of more than 8 and at most 10 minutes tolerates time spent
        // settling.
        long before = System.currentTimeMillis();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        boolean snoozed = false;
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            long wait = a.getTriggerAtMs() - before;
            snoozed |= wait > 8 * 60_000 && wait <= 10 * 60_000;
        }
        assertTrue(snoozed);

        // A boot loses every alarm; the receiver sets the reminders again.
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            // Cancelling every scheduled alarm, the snooze included, stands for what a reboot
            // loses.
            alarms().cancel(a.operation);
        }
        // The broadcast is limited to the app's package. The same number of 08:00 alarms must come
        // back, together with the 18:00 ones.
        host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.PACKAGE));
        host.settle();
        assertEquals(morning.size(), medAlarmsAt("08:00 AM").size());
        assertFalse(medAlarmsAt("06:00 PM").isEmpty());
    }

    // ---- 3. refill pick-ups ----

    private static final String BC_ACTION = "tw.org.zalbeto.app.android.netreg.action.BC_ACTION";

    /**
     * Refill reminders are told apart from medication alarms only by the BC_ACTION intent action.
     */
    private List<ScheduledAlarm> refillAlarms() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            if (BC_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                found.add(a);
            }
        }
        return found;
    }

    /** The row of the refill list with that prescription code, as the list's adapter makes it. */
    private View refillRow(String pxCode) {
        ListView list = (ListView) host.current().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh by the adapter with a null convertView, so rows that are
            // not laid out are found too. If no row has the code, the test fails.
            View row = list.getAdapter().getView(i, null, list);
            if (pxCode.equals(((TextView) row.findViewById(R.id.pickUpPXCode)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + pxCode);
    }

    @Test
    public void refillIsBookedWithItsReminderAndCancelled() {
        start("btn_m01i03_refilling_query", null);
        String page = shadowOf((android.webkit.WebView) host.find("webView")).getLastLoadedUrl();
        // The refill screen's WebView first loads ShowMessage.aspx under the base URL taken from
        // the netreg.service system property, with hospital KMUH and an authKey parameter.
        assertTrue(page, page.startsWith(System.getProperty("netreg.service") + "/WEB/BookingShellService/ShowMessage.aspx?hospital=KMUH&authKey="));
        host.type("edt_id_num", "A123456789");
        pickDate("btn_DateSelector", 1980, 1, 1);
        host.click("btn_query");
        assertEquals(M17_I02_Refilling_List.class, host.current().getClass());
        // Booking for LP0003 is disabled from the start, and after the reload on OK it must stay
        // so.
        assertFalse(refillRow("LP0003").findViewById(R.id.btn_booking).isEnabled());

        refillRow("LP0001").findViewById(R.id.btn_booking).performClick();
        host.settle();
        assertEquals(M17_I03_Refilling_Notification.class, host.current().getClass());
        String pickUp = ((TextView) host.find("txt_ReDate")).getText().toString().replace("/", "");
        // The stored reminder time is the shown pick-up date with its slashes removed, followed by
        // 0730, with type LONGPX; exactly one BC_ACTION alarm goes with it.
        assertEquals("[" + pickUp + "0730|LONGPX]", rows("select date_notification, Notify_TYPE from Notification").toString());
        assertEquals(1, refillAlarms().size());
        // Switched off, the reminder is gone; on again, it is back.
        host.click("tb_notifity");
        assertEquals(0, rows("select * from Notification").size());
        assertEquals(0, refillAlarms().size());
        host.click("tb_notifity");
        assertEquals(1, refillAlarms().size());
        // The image_line view becomes visible once the reminder is switched back on.
        assertTrue(host.current().findViewById(R.id.image_line).isShown());

        // OK reloads the list: the booking is now cancellable, the other rows keep their state.
        host.click("btn_ok");
        assertEquals(M17_I02_Refilling_List.class, host.current().getClass());
        assertFalse(refillRow("LP0003").findViewById(R.id.btn_booking).isEnabled());
        // Cancelling removes the Notification row and its alarm, and booking becomes possible
        // again.
        refillRow("LP0001").findViewById(R.id.btn_cancel).performClick();
        host.settle();
        assertEquals(0, rows("select * from Notification").size());
        assertEquals(0, refillAlarms().size());
        assertTrue(refillRow("LP0001").findViewById(R.id.btn_booking).isEnabled());
    }

    @Test
    public void refillQueryRefusesAnEmptyIdAnEmptyBirthdayAndAnAbsentPatient() {
        start("btn_m01i03_refilling_query", null);
        // An empty ID is refused first. With ID type 2 and an ID, the birthday is asked for next.
        // With both filled in, the first errMsg entry is shown and the query screen stays current.
        host.click("btn_query");
        assertEquals(host.app().getString(R.string.RefillingQuery_IDNumberHint), message());
        host.back();
        host.pick("IDType", 2);
        host.type("edt_id_num", "A800000014");
        host.click("btn_query");
        assertEquals(host.app().getString(R.string.RefillingQuery_BirthdayHint), message());
        host.back();
        pickDate("btn_DateSelector", 1992, 3, 10);
        host.click("btn_query");
        assertEquals(host.app().getResources().getStringArray(R.array.errMsg)[0], message());
        assertEquals(M17_I01_Refilling_Query.class, host.current().getClass());
    }

    // ---- 4. test-report check-in ----

    @Test
    public void testReportCheckInShowsTheChartNumberQrAtFullBrightness() throws Exception {
        start("btnHospitalRegQuery", "檢驗報告查詢");
        host.type("edt_m18i01_id_num", "A123456789");
        pickDate("btn_Birthday", 1980, 1, 1);
        host.click("btn_m18i01_query");
        assertEquals(M18_I02_Query_List.class, host.current().getClass());
        assertTrue(((TextView) host.find("tv_TestTip")).getText().toString().contains("請持QR碼報到"));
        host.click("btn_Checkin");
        assertEquals(M18_I03_QR.class, host.current().getClass());
        // Check-in opens the QR screen with the window brightness set to 1f, the maximum.
        assertEquals(1f, host.current().getWindow().getAttributes().screenBrightness, 0f);
        Bitmap qr = ((BitmapDrawable) ((ImageView) host.find("image_qr")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The bitmap's ARGB pixels are fed to zxing: HybridBinarizer thresholds their luminance,
        // and QRCodeReader decodes the resulting black-and-white image.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("00100001", new QRCodeReader().decode(image).getText());
    }
}
