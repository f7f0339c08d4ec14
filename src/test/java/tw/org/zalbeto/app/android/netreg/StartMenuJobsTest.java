/*
 * Drives the app from the first-run guide into a hospital's menu, then on to its settings, about
 * page, static lists, progress queues and server-fed information screens. Each test gets a new
 * Host, because JUnit builds a fresh instance per test method. Host launches activities and clicks
 * views by id name or by visible text. The checks read the current activity, its intent extras,
 * dialogs, toasts and the user database on disk. Every test but the first enters through menu(),
 * since the hospital buttons sit behind the guide. Intents bound for other apps are checked in the
 * text Host writes to the captured stream.
 */
package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import tw.org.zalbeto.app.android.dataclass.CFamilyInfo;
import tw.org.zalbeto.app.android.netreg.Medication.M15_I01_Query_Parking;
import tw.org.zalbeto.app.android.netreg.Medication.M16_I01_QueryProgress;
import tw.org.zalbeto.app.android.netreg.Medication.NewStaticActivity;

/** Start screen, hospital menu, settings, about, static menus and the server-fed information screens. */
@RunWith(RobolectricTestRunner.class)
public class StartMenuJobsTest {

    /**
     * The tests open this file themselves, to read the upgraded schema and to seed REG_RECORD rows
     * that the settings screen must delete.
     */
    private static final String USER_DB = "/data/data/" + Host.PACKAGE + "/database/Hospital_User.db";

    /**
     * Host writes into this buffer, and outside() reads it back. So the stream only ever holds
     * output from the current test.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Host host = new Host(new PrintStream(out, true));

    /** Past the first-run guide, into one hospital's menu. */
    private void menu(String hospitalButton) {
        // The guide's next-page click is needed because the hospital buttons are only reachable
        // after it.
        host.launch();
        host.click("btn_m00i01_next_page");
        host.click(hospitalButton);
        // Failing here names the menu as the broken step, instead of a later lookup failing on a
        // missing view.
        assertEquals(M01_I03_HospitalMain.class, host.current().getClass());
    }

    private String text(String key) {
        return ((TextView) host.find(key)).getText().toString();
    }

    /**
     * This returns null when the current activity's intent has no such string extra.
     */
    private String extra(String key) {
        return host.current().getIntent().getStringExtra(key);
    }

    /**
     * Calls that leave the app (dialing, browser links, navigation) are checked by searching this
     * text for the intent or link they print.
     */
    private String outside() {
        return out.toString();
    }

    @Test
    public void firstRunStoresTheChoiceOnceAndTheUserDatabaseIsUpgraded() {
        host.launch();
        // The auto-save toggle starts on, so one click turns it off and the saved choice reads
        // "N".
        host.click("btn_m00i01_autosaveregrecord");
        host.click("btn_m00i01_next_page");
        assertEquals("N", host.app().getSharedPreferences("USERDATA", 0).getString("regAutoSave", null));
        // A second launch skips the guide and lands straight on KmuhActivity, which shows the
        // choice is stored once.
        host.launch();
        assertEquals(KmuhActivity.class, host.current().getClass());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(USER_DB, null, SQLiteDatabase.OPEN_READONLY);
        HashMap<String, String> columns = new HashMap<>();
        Cursor c = db.rawQuery("PRAGMA table_info(Notification)", null);
        while (c.moveToNext()) {
            columns.put(c.getString(1), c.getString(2));
        }
        c.close();
        assertTrue(columns.get("regCode").contains("100"));
        assertTrue(columns.containsKey("Notify_TYPE"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "REG_RECORD"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "MED_NOTIFICATION"));
        db.close();
        // A non-empty Hospital.db shows the bundled hospital database was written out beside the
        // user database.
        assertTrue(new java.io.File("/data/data/" + Host.PACKAGE + "/database/Hospital.db").length() > 0);
    }

    @Test
    public void hospitalMenuOpensItsScreensAsksBeforeDialingAndOpensThePortal() {
        menu("btnMainKMHK");
        assertTrue(host.find("btn_m01i03_Payment").isShown());
        host.click("btn_m01i03_system");
        assertEquals(M00_I02_MySetting.class, host.current().getClass());
        assertEquals("KMHK", extra("hospital"));
        host.back();
        host.click("btnHospitalRegQuery");
        assertEquals(CStaticData.class, host.current().getClass());
        assertEquals("KMHK", extra("hospitalID"));
        assertEquals("query", extra("type"));
        host.back();

        String number = text("txtTel2");
        host.click("txtTel2");
        // Tapping the number only opens a confirm dialog whose message repeats it. Nothing is
        // dialed until the call button is pressed.
        assertEquals(number, ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
        host.click(host.app().getString(R.string.call));
        assertTrue(outside().contains("action=android.intent.action.CALL data=tel:"));
        host.click("btn_about");
        assertTrue(outside().contains("https://siaogang.morningstar-hospital.example/"));
    }

    @Test
    public void mainButtonsReopenTheMenuOfTheirHospital() {
        menu("btnMainKMCH");
        String name = text("txtHospitalTitle");
        // This hospital's menu hides the refill query button entirely (GONE), rather than just
        // leaving it unused.
        assertEquals(View.GONE, host.current().findViewById(R.id.btn_m01i03_refilling_query).getVisibility());
        host.click("btnHospitalRegQuery");
        // The main button on the registration list must return to the menu of the same hospital,
        // so the titles must match.
        host.click("btn_m01i02_main");
        assertEquals(M01_I03_HospitalMain.class, host.current().getClass());
        assertEquals(name, text("txtHospitalTitle"));
        // The lookup alone is the check here: this notice text must be on this hospital's menu.
        host.find("本院區位於島上，交通船班請見交通資訊");

        host.start(new Intent(host.app(), DrawBloodFinishActivity.class).putExtra("txvDate", "2026/12/18"), -1);
        host.click("btnComplete");
        assertEquals(M01_I03_HospitalMain.class, host.current().getClass());
        // Complete on the blood-draw finish screen returns to the menu titled with entry 1 of
        // hospital_name.
        assertEquals(host.app().getResources().getStringArray(R.array.hospital_name)[1], text("txtHospitalTitle"));
    }

    @Test
    public void settingsAreSavedAndShownAgainAndRecordsGoOnlyAfterTheConfirm() {
        menu("btnMainKMUH");
        host.click("btn_m01i03_system");
        // Both toggles default to on, so one click each turns them off before saving.
        assertTrue(((ToggleButton) host.find("btn_m00i02_autosave")).isChecked());
        assertTrue(((ToggleButton) host.find("btn_m00i02_autonitices2")).isChecked());
        host.click("btn_m00i02_autosave");
        host.click("btn_m00i02_autonitices2");
        host.click("btn_m00i02_save");
        assertEquals(host.app().getString(R.string.SaveFinish), ShadowToast.getTextOfLatestToast());
        // Saving shows the SaveFinish toast and closes settings back to the menu. Reopening
        // settings then shows the stored values, not the defaults.
        assertEquals(M01_I03_HospitalMain.class, host.current().getClass());
        host.click("btn_m01i03_system");
        assertFalse(((ToggleButton) host.find("btn_m00i02_autosave")).isChecked());
        assertFalse(((ToggleButton) host.find("btn_m00i02_autonitices2")).isChecked());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(USER_DB, null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("HOSPITAL", "KMUH");
        row.put("DEPTCODE", "0100");
        row.put("DATE", "20261218");
        row.put("DOCTORID", "D001");
        row.put("IDNAMBER", "A123456789");
        // One row is inserted so the two delete paths can be told apart: Cancel must leave the
        // count at 1, and Sure must bring it to 0.
        db.insertOrThrow("REG_RECORD", null, row);
        // The database stays open read-write while the app deletes from the same file, so the
        // counts reflect the app's changes.
        host.click("btn_m00i02_delete_all");
        host.click(host.app().getString(R.string.cancel));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "REG_RECORD"));
        host.click("btn_m00i02_delete_all");
        host.click(host.app().getString(R.string.sure));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "REG_RECORD"));
        db.close();
        // A second dialog confirms the deletion, and it must be dismissed before the family row
        // can be clicked.
        assertEquals("手機資料已刪除", ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
        host.click(host.app().getString(R.string.sure));

        host.click("ll_m00i02_familyList");
        assertEquals(M12_I02_My_Family_List.class, host.current().getClass());
        // From settings, the family list opens in "edit" mode. From the progress row it opens in
        // "progress" mode instead.
        assertEquals("edit", extra("fun"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensBothLinks() {
        menu("btnMainKMUH");
        host.click("btn_m01i03_system");
        host.click("ll_about_system");
        assertEquals("1.0", text("txtVersion"));
        host.click("img_m00i00_cidt");
        host.click("img_m00i00_reg");
        assertTrue(outside().contains("http://www.developer.example"));
        assertTrue(outside().contains("http://www.clinic-booking.example/"));
    }

    @Test
    public void staticMenusOfTheHospitalMenuListTheirRows() {
        menu("btnMainKMHK");
        // Each of the four menu buttons must open a list for the same hospital with at least one
        // row. The null toast shows no list reported an error along the way.
        for (String button : new String[] {"btnHospitalCallStatus", "btnHospitalRegQuery", "btn_m01i03_medinfo", "btn_m01i03_Payment"}) {
            host.click(button);
            assertEquals("KMHK", extra("hospitalID"));
            assertTrue(button, ((ListView) host.find("lstFloor")).getAdapter().getCount() > 0);
            assertNull(ShadowToast.getTextOfLatestToast());
            host.click("btnFloorBack");
        }
    }

    @Test
    public void staticMenuRowsOpenLevelsPicturesPagesMapsAndScreensAndSayWhenDisabled() {
        menu("btnMainKMTTH");
        host.click("btn_m01i03_medinfo");
        host.click("藥局資訊");
        assertEquals(CStaticData.class, host.current().getClass());
        // A row of a first-level list opens another CStaticData one level down, so the level goes
        // from 1 to 2.
        assertEquals(2, host.current().getIntent().getIntExtra("iLevel", 0));
        host.click("藥局位置圖");
        assertEquals(CImageViewer.class, host.current().getClass());
        assertEquals("images/floor_kmtth.png", extra("imageFile"));
        // The viewer shows a loading dialog while the picture's page loads. Once loading finishes,
        // no dialog remains.
        assertNull("the loading dialog closes when the picture's page has loaded", host.dialog());
        host.click("btnImageViewerBack");
        host.click("藥品仿單查詢");
        // A row marked as a web page passes isURL "Y" to the viewer, instead of an image file.
        assertEquals("Y", extra("isURL"));
        host.click("btnImageViewerMain");
        assertEquals(M01_I03_HospitalMain.class, host.current().getClass());
        // The viewer's main button returns to the menu titled with entry 2 of hospital_name.
        assertEquals(host.app().getResources().getStringArray(R.array.hospital_name)[2], text("txtHospitalTitle"));
        host.back();
        host.back();
        // The navigation row leaves the app. Its google.navigation intent is found in Host's
        // output.
        host.click("導航到本院領藥");
        assertTrue(outside().contains("google.navigation:"));

        host.click("btn_m01i02_main");
        host.click("btnHospitalRegQuery");
        host.click("抽血預約與查詢");
        assertEquals(CStaticData.class, host.current().getClass());
        // A disabled row still opens its list screen, but shows the Msg_ServiceDisable dialog,
        // which must be dismissed before going back.
        assertEquals(host.app().getString(R.string.Msg_ServiceDisable),
                ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
        host.click(host.app().getString(R.string.yes));
        host.click("btnFloorBack");
        host.click("btnHospitalCallStatus");
        host.click("領藥進度");
        assertEquals(M16_I01_QueryProgress.class, host.current().getClass());
        assertEquals("KMTTH", extra("hospital"));
        // The medicine row of the call-status list opens the progress screen with progressType
        // "1".
        assertEquals("1", extra("progressType"));
    }

    @Test
    public void myProgressRowPicksTheFamilyListOnceFamilyIsSaved() throws Exception {
        menu("btnMainKMUH");
        host.click("btnHospitalCallStatus");
        host.click("我的看診進度");
        // With no family saved, the progress row opens the user list instead.
        assertEquals(M06_I00_UserList.class, host.current().getClass());
        assertEquals("KMUH", extra("hospital"));
        host.back();

        CFamilyInfo me = new CFamilyInfo();
        me.name = "王小明";
        me.idNumber = "A123456789";
        me.birthday = "19800101";
        me.idType = "0";
        me.photo = "";
        HashMap<String, CFamilyInfo> family = new HashMap<>();
        family.put(me.idNumber, me);
        // The family is stored as a serialized map keyed by ID number. commit() writes before
        // returning, so the very next click already finds it.
        host.app().getSharedPreferences("myFamilyFile", 0).edit().putString("myFamily", SerialCodec.serialize(family)).commit();
        host.click("我的看診進度");
        assertEquals(M12_I02_My_Family_List.class, host.current().getClass());
        assertEquals("progress", extra("fun"));
        // The family list reuses its title view to show the calling-status heading, and shows the
        // department-select button in progress mode.
        assertEquals(host.app().getString(R.string.qryCallingStatus2), text("txtFloorInfoTitle"));
        assertTrue(host.find("btn_m11i10_user_select_dept").isShown());
    }

    @Test
    public void informationAndTrafficComeFromTheServerAndParkingListsItsLots() {
        menu("btnMainKMUH");
        host.click("btnHospitalInfo");
        assertEquals(NewStaticActivity.class, host.current().getClass());
        ListView list = (ListView) host.find("lstFloor");
        // The information reply must give exactly 3 top rows.
        assertEquals(3, list.getAdapter().getCount());
        host.click("各科電話");
        // A row with children reopens the same screen with isSub true, listing more than one
        // sub-row.
        assertTrue(host.current().getIntent().getBooleanExtra("isSub", false));
        assertTrue(((ListView) host.find("lstFloor")).getAdapter().getCount() > 1);
        host.click("btnFloorBack");
        host.click("門診時間");
        // A row holding a link opens the image viewer with an http URL, not a sub-list.
        assertEquals(CImageViewer.class, host.current().getClass());
        assertTrue(extra("URL").startsWith("http"));
        host.click("btnImageViewerBack");
        host.click("btnFloorBack");

        host.click("btnHospitalTraffic");
        // The lookup of the map row's label is the check that the traffic list offers a map.
        host.find(host.app().getString(R.string.map));
        host.click(host.app().getString(R.string.Parking_title));
        assertEquals(M15_I01_Query_Parking.class, host.current().getClass());
        assertEquals(3, ((ListView) host.find("list_view")).getAdapter().getCount());
        host.click("btn_m15i01_update");
        // Update fetches the parking lots again, and the list must still hold the same 3 rows.
        assertEquals(3, ((ListView) host.find("list_view")).getAdapter().getCount());
    }

    @Test
    public void medicineAndBloodProgressShowTheQueues() {
        menu("btnMainKMHK");
        host.click("btnHospitalCallStatus");
        host.click("領藥進度");
        assertEquals(host.app().getString(R.string.Medicine_Progress_Title), text("title"));
        // The medicine queue list holds 6 rows for this hospital.
        assertEquals(6, ((ListView) host.find("list_view")).getAdapter().getCount());
        host.click("btn_back");
        host.click("抽血進度");
        assertEquals(host.app().getString(R.string.Blood_Progress_Title), text("title"));
        // Only the blood queue shows a visible waiting count. Its update button must refill the
        // same 6-row list.
        assertTrue(host.find("wait_count").isShown());
        host.click("btn_update");
        assertEquals(6, ((ListView) host.find("list_view")).getAdapter().getCount());
    }
}
