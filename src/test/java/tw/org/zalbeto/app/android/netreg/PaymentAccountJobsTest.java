/*
 * Drives the app from launch into the KMHK hospital's payment menu. It checks paying bills found
 * by ID and birthday or by scanned clinic numbers, receipt mailing, family members with bank
 * accounts and phone certification, and payment record queries. Bill state is checked against the
 * server by calling NetRegClient.getPayInfo directly. Family data is checked by deserializing the
 * "myFamily" string from shared preferences with SerialCodec. Every test starts with
 * openPaymentMenu, which creates host; all helpers except the static bills and clinicNo depend on
 * it.
 */
package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import tw.org.zalbeto.app.android.dataclass.CFamilyInfo;
import tw.org.zalbeto.app.android.dataclass.CPayInfo;

/**
 * Payments, receipts, family members, bank account and certification, from the hospital menu
 * (KMHK) against the stand-in server. Each test pays or certifies with its own patient.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAccountJobsTest {

    /**
     * Stays null until openPaymentMenu runs.
     */
    private Host host;

    /** The hospital menu's payment list: 0 pay, 1 record query, 2 settings. */
    private void openPaymentMenu(int row) {
        // A new Host is created on each call, with its output discarded. row is an index into the
        // lstFloor list.
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.launch();
        host.click("btn_m00i01_next_page");
        host.click("btnMainKMHK");
        host.click("btn_m01i03_Payment");
        host.pick("lstFloor", row);
    }

    private void pickDate(String button, int year, int month, int day) {
        host.click(button);
        ((DatePickerDialog) host.dialog()).updateDate(year, month - 1, day);
        host.click("button1");
    }

    /** Hands the scan back as the capture screen does. */
    private void scan(String contents) {
        Activity capture = host.current();
        assertEquals(CaptureActivityAnyOrientation.class, capture.getClass());
        // The result is set before finish, so the platform delivers it to the caller's
        // onActivityResult under the caller's own request code.
        capture.setResult(Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", contents));
        capture.finish();
        host.settle();
    }

    /** From the bank row of an account screen: the bank list, searched by code, and the account. */
    private void chooseBank(String code, String account) {
        // tableRow2 opens the bank list, the search narrows it by code, and the first remaining
        // entry is picked before the account number is typed and saved.
        host.click("tableRow2");
        host.type("inputSearch", code);
        host.pick("list_view", 0);
        host.type("edt_m11i04_account_id", account);
        host.click("btn_m11i04_save");
    }

    /** Pay, agree to the notice, confirm; returns the result dialog's title and message. */
    private String pay() {
        // Asserts that the notice screen opened, agrees to it, and confirms with the "確定" button.
        // The result is "title|message", so a success with an empty message reads PaySuccess
        // followed by "|".
        host.click("btn_pay");
        assertEquals(M11_I07_PayNotice.class, host.current().getClass());
        host.click("btn_Yes");
        host.click("確定");
        return title() + "|" + message();
    }

    private String text(String key) {
        return ((TextView) host.find(key)).getText().toString();
    }

    private String message() {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String title() {
        return text("alertTitle");
    }

    private static CPayInfo[] bills(String id, String birthday, String status) {
        // Queries the server directly, bypassing the UI. Tests pass status "N" to list the bills
        // that are still unpaid.
        return new NetRegClient().getPayInfo("KMHK", id, "", birthday, status, "zh-TW", "", Md5Util.getAuthKey());
    }

    private static String clinicNo(String id, String birthday, String amount) {
        // Returns the clinic number of the first bill whose payAmt string equals amount, such as
        // "260", and fails when there is none.
        for (CPayInfo b : bills(id, birthday, "N")) {
            if (b.payAmt.equals(amount)) {
                return b.clinicNo;
            }
        }
        throw new AssertionError("no bill " + amount);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, CFamilyInfo> family() throws Exception {
        // Reads preference file "myFamilyFile" in mode 0 and returns an empty map when nothing is
        // stored. Tests look members up by ID number.
        String s = host.app().getSharedPreferences("myFamilyFile", 0).getString("myFamily", null);
        return s == null ? new HashMap<>() : (HashMap<String, CFamilyInfo>) SerialCodec.deserialize(s);
    }

    /**
     * Only fills in the form; the caller saves it.
     */
    private void addMember(String name, String id, int year, int month, int day) {
        host.type("edt_m12i03_name", name);
        host.type("edt_m12i03_id_num", id);
        pickDate("btn_m12i03_Birthday", year, month, day);
    }

    /** Phone, then the code the server issued. */
    private void certify(String phone) {
        host.type("edt_m11i07_cell_phone", phone);
        host.click("btn_m11i07_certify");
        assertEquals(M12_I08_Certify_Confirm.class, host.current().getClass());
        // The confirm screen's memberID extra is used to fetch the code the server issued, so the
        // test never hard-codes it.
        String member = host.current().getIntent().getStringExtra("memberID");
        host.type("edt_m11i08_auth_code", Host.server().certifyCode(member));
        host.click("btn_m11i08_sure");
        host.click("OK");
    }

    @Test
    public void paysBillsByIdAndBirthdayAndARepeatIsRefused() {
        openPaymentMenu(0);
        host.click("btnEnterID");
        host.click("btn_m11i02_query");
        assertEquals(host.app().getString(R.string.PleaseInputID), message());
        host.click("button1");
        host.type("edt_m11i02_id_num", "A123456789");
        // A wrong birthday, 1980/1/2, is refused by the server, and the list closes back to the ID
        // screen.
        pickDate("btn_m11i02_Birthday", 1980, 1, 2);
        host.click("btn_m11i02_query");
        // the server's refusal; the list closes
        assertTrue(message().length() > 0);
        host.click("OK");
        assertEquals(M11_I02_ID_Enter.class, host.current().getClass());
        pickDate("btn_m11i02_Birthday", 1980, 1, 1);
        host.click("btn_m11i02_query");
        assertEquals(M11_I03_Fee_List.class, host.current().getClass());
        // The correct birthday opens the fee list, which warns of one anomalous record and totals
        // 750.
        assertEquals("您有1筆資料異常", title());
        host.click("確定");
        assertEquals("750", text("txt_m11i03_total_fee"));
        host.click("btn_pay");
        host.click("btn_Yes");
        assertEquals(host.app().getString(R.string.PleaseInputAccount), message());
        host.click("OK");
        host.click("ll_m11i03_Bank");
        // Choosing bank 808 adds a fee of 15, giving 750 + 15 = 765.
        chooseBank("808", "12345678901234");
        assertEquals("15", text("txt_m11i03_bank_fee"));
        assertEquals("765", text("txt_m11i03_total_fee"));
        assertEquals(host.app().getString(R.string.PaySuccess) + "|", pay());
        host.click("確定");
        assertEquals(M11_I06_Query.class, host.current().getClass());
        // After payment the paid list has two rows. On the server one unpaid bill remains, with
        // lockYN "Y".
        assertEquals(2, ((ListView) host.find("lst_m11i06_feelist")).getCount());
        CPayInfo[] left = bills("A123456789", "19800101", "N");
        assertEquals(1, left.length);
        assertEquals("Y", left[0].lockYN);
        // the same bills once more from the list still on the stack: the server refuses
        host.back();
        assertEquals(M11_I03_Fee_List.class, host.current().getClass());
        // Paying again from the fee list still on the stack must fail, with a message that
        // contains "已繳費".
        String refused = pay();
        assertTrue(refused, refused.startsWith(host.app().getString(R.string.PayFail) + "|") && refused.contains("已繳費"));
    }

    @Test
    public void receiptMailingIsChosenOnTheFeeListRestoredAndSwitchedOff() {
        openPaymentMenu(0);
        host.click("btnEnterID");
        host.type("edt_m11i02_id_num", "E123456783");
        pickDate("btn_m11i02_Birthday", 2015, 6, 20);
        host.click("btn_m11i02_query");
        // The admin fee reads "no" until mailing is switched on and a city, district and address
        // are saved. Saving without an address is refused.
        assertEquals(host.app().getString(R.string.no), text("txt_m11i03_admin_fee"));
        host.click("ll_m11i03_Address");
        host.click("tb_m11i04_mail");
        host.pick("cmb_m11i04_city", 1);
        host.pick("cmb_m11i04_citydivition", 4);
        host.click("btn_m11i04_save");
        assertEquals(host.app().getString(R.string.PleaseInputAddress), message());
        host.click("OK");
        host.type("edt_m11i04_address", "晨星路1號");
        host.click("btn_m11i04_save");
        assertEquals(host.app().getString(R.string.yes), text("txt_m11i03_admin_fee"));
        // the second visit shows the earlier choice; mailing switched off goes back as "no"
        host.click("ll_m11i03_Address");
        // A second visit restores the city index 1, district index 4 and the address typed
        // earlier.
        assertEquals("1|4|晨星路1號", ((Spinner) host.find("cmb_m11i04_city")).getSelectedItemPosition() + "|"
                + ((Spinner) host.find("cmb_m11i04_citydivition")).getSelectedItemPosition() + "|" + text("edt_m11i04_address"));
        host.click("tb_m11i04_mail");
        host.click("btn_m11i04_back");
        assertEquals(host.app().getString(R.string.no), text("txt_m11i03_admin_fee"));
    }

    @Test
    public void paysScannedBillsAfterALockedScanWithTheId() {
        // Both clinic numbers are fetched from the server before the UI starts, one for the 260
        // bill and one for the 380 bill.
        String open = clinicNo("B223456782", "19900215", "260");
        String locked = clinicNo("B223456782", "19900215", "380");
        openPaymentMenu(0);
        host.click("btnScanCode");
        scan("12345");
        // A scan that matches no bill gives scanErr.
        assertEquals(host.app().getString(R.string.scanErr), message());
        host.click("OK");
        scan(open);
        assertEquals(M11_I03_Fee_List.class, host.current().getClass());
        host.click("btn_m11i03_next");
        scan(locked);
        // Scanning the locked bill gives the ThisErr title. The fee list then comes back holding
        // only the bills scanned before it, totalling 260.
        assertEquals(host.app().getString(R.string.ThisErr), title());
        host.click("確定");
        // relaunched with the bills scanned so far
        assertEquals(M11_I03_Fee_List.class, host.current().getClass());
        assertEquals("260", text("txt_m11i03_total_fee"));
        host.click("ll_m11i03_Bank");
        chooseBank("004", "55566677");
        assertEquals(host.app().getString(R.string.PaySuccess) + "|", pay());
        // After paying, one unpaid bill remains for this patient.
        assertEquals(1, bills("B223456782", "19900215", "N").length);
    }

    @Test
    public void addsAMemberWithABankAndPaysTheirBills() throws Exception {
        openPaymentMenu(0);
        host.click("btnFamilyAccount");
        // With no members yet, the app first asks to add one. Saving without a name is refused.
        assertEquals(host.app().getString(R.string.addFamily), message());
        host.click("OK");
        host.click("btn_m12i03_Save");
        assertEquals(host.app().getString(R.string.PleaseInputName), message());
        host.click("OK");
        addMember("阮氏梅", "A800000014", 1992, 3, 10);
        host.click("ll_SetAccount");
        host.click("btn_m11i04_save");
        // The account screen first refuses a save with no bank chosen (PleaseInputAccount), then
        // refuses one with a bank but no account number (PleaseInputBankAccount).
        assertEquals(host.app().getString(R.string.PleaseInputAccount), message());
        host.click("OK");
        host.click("tableRow2");
        host.type("inputSearch", "004");
        host.pick("list_view", 0);
        host.click("btn_m11i04_save");
        assertEquals(host.app().getString(R.string.PleaseInputBankAccount), message());
        host.click("OK");
        host.type("edt_m11i04_account_id", "99887766");
        host.click("btn_m11i04_save");
        host.click("btn_m12i03_Save");
        CFamilyInfo member = family().get("A800000014");
        // The stored member carries the bank code, bank name, account and birthday as yyyyMMdd.
        assertEquals("004|臺灣銀行|99887766|19920310", member.bankNo + "|" + member.bankName + "|" + member.bankAccount + "|" + member.birthday);
        // Picking the member opens the fee list with their bank already filled in and a total of
        // 470. Paying it leaves no unpaid bills.
        host.pick("lst_m11i10_familylist", 0);
        assertEquals("臺灣銀行", text("txt_m11i03_Bank"));
        assertEquals("470", text("txt_m11i03_total_fee"));
        assertEquals(host.app().getString(R.string.PaySuccess) + "|", pay());
        assertEquals(0, bills("A800000014", "19920310", "N").length);
    }

    @Test
    public void certifiesAMemberThenOpensPaidBillsAndAReceipt() throws Exception {
        openPaymentMenu(0);
        host.click("btnQueryPay");
        host.click("OK");
        addMember("王小明", "A123456789", 1980, 1, 1);
        host.click("btn_m12i03_Save");
        host.pick("lst_m11i10_familylist", 0);
        assertEquals(M12_I07_Certify.class, host.current().getClass());
        // A five-digit phone number is refused with MobileError, and a wrong code is refused by
        // the server.
        host.type("edt_m11i07_cell_phone", "12345");
        host.click("btn_m11i07_certify");
        assertEquals(host.app().getString(R.string.MobileError), message());
        host.click("OK");
        host.type("edt_m11i07_cell_phone", "0912345678");
        host.click("btn_m11i07_certify");
        host.type("edt_m11i08_auth_code", "000000");
        host.click("btn_m11i08_sure");
        assertEquals("認證碼錯誤", message());
        host.click("OK");
        host.back();
        // Back returns to the certify screen so that certify can use the code the server actually
        // issued.
        certify("0912345678");
        assertEquals("Y", family().get("A123456789").isAuth);
        // certified: the paid list opens directly
        host.pick("lst_m11i10_familylist", 0);
        assertEquals(M11_I06_Query.class, host.current().getClass());
        host.click("btn_m10i06_detail");
        assertEquals(M11_I05_Pay_Detail.class, host.current().getClass());
        assertEquals("王小明", text("txt_m11i05_name"));
        assertTrue(text("txt_m11i05_clinicNo1").startsWith("H") && text("txt_m11i05_trans_time1").length() > 0);
    }

    @Test
    public void queriesPaymentRecordsForAPickedMember() throws Exception {
        openPaymentMenu(1);
        host.click("btnQuery");
        // An empty query names both missing fields, ID number and date range.
        assertTrue(message().contains("-證件號碼-") && message().contains("-起訖日期-"));
        host.click("確認");
        host.click("btnFamily");
        host.click("OK");
        addMember("陳美華", "B223456782", 1990, 2, 15);
        host.click("btn_m12i03_Save");
        host.pick("lst_m11i10_familylist", 0);
        assertEquals(PaymentQueryActivity.class, host.current().getClass());
        // Picking a member fills in the birthday zero-padded as "1990/02/15".
        assertEquals("1990/02/15", ((EditText) host.find("editTextBirthday")).getText().toString());
        // The start date is set one month back from today; Calendar's zero-based month matches
        // what updateDate expects.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MONTH, -1);
        host.click("editTextDate");
        ((DatePickerDialog) host.dialog()).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        host.click("button1");
        host.click("btnQuery");
        assertEquals(PaymentQueryResultActivity.class, host.current().getClass());
        ListView list = (ListView) host.find("listView");
        assertTrue(list.getCount() >= 1);
        boolean found = false;
        for (int i = 0; i < list.getCount(); i++) {
            // Only laid-out children are checked for the "150元" price.
            found |= ((TextView) list.getChildAt(i).findViewById(R.id.txvLastPrice)).getText().toString().equals("150元");
        }
        assertTrue(found);
    }

    @Test
    public void editsAMemberWithoutBankAndCertifiesUnderTheRealIdThenDeletes() throws Exception {
        openPaymentMenu(2);
        host.click("btnFamilyList");
        host.click("OK");
        addMember("林志豪", "E123456783", 2015, 6, 20);
        host.click("btn_m12i03_Save");
        host.pick("lst_m11i10_familylist", 0);
        // The ID is shown masked: its first four and last three characters stay visible.
        assertEquals("E123***783", ((EditText) host.find("edt_m12i03_id_num")).getText().toString());
        host.click("ll_Certify");
        certify("0933555666");
        host.click("btn_m12i03_Save");
        HashMap<String, CFamilyInfo> members = family();
        assertEquals(1, members.size());
        CFamilyInfo member = members.get("E123456783");
        // Certifying from the edit screen stores the member under the full ID with isAuth "Y", and
        // both bank fields stay null.
        assertEquals("E123456783|Y", member.idNumber + "|" + member.isAuth);
        assertNull(member.bankNo);
        assertNull(member.bankName);
        host.click("btn_m11i10_edit");
        // Delete needs edit mode first and then a confirmation, after which the stored map is
        // empty.
        host.click("btn_m11i10_delete");
        host.click("確定");
        assertEquals(0, family().size());
        // a mistyped ID is stored as typed, of no known kind
        host.click("btn_m11i10_add");
        addMember("林志豪", "E123456784", 2015, 6, 20);
        host.click("btn_m12i03_Save");
        assertEquals("", family().get("E123456784").idType);
    }
}
