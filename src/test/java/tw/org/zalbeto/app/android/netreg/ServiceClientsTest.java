package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import tw.org.zalbeto.app.android.dataclass.CBank;
import tw.org.zalbeto.app.android.dataclass.CCancelReg;
import tw.org.zalbeto.app.android.dataclass.CDeptInfo;
import tw.org.zalbeto.app.android.dataclass.CFirstRegister;
import tw.org.zalbeto.app.android.dataclass.CGetOPDProcessUrlJsonWithPost;
import tw.org.zalbeto.app.android.dataclass.CPatientExam;
import tw.org.zalbeto.app.android.dataclass.CPayInfo;
import tw.org.zalbeto.app.android.dataclass.CPayResult;
import tw.org.zalbeto.app.android.dataclass.CReadAvailableData;
import tw.org.zalbeto.app.android.dataclass.CReceipt;
import tw.org.zalbeto.app.android.dataclass.CRegisterion;
import tw.org.zalbeto.app.android.dataclass.CSchedule;
import tw.org.zalbeto.app.android.dataclass.WebService;

/** The app's clients, one test a transport, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientsTest {

    private static String origin;

    @BeforeClass
    public static void server() {
        origin = Host.prepare();
    }

    @Test
    public void soapListGivesDepartments() {
        NetRegClient client = new NetRegClient();
        CDeptInfo[] depts = client.getNetRegDeptInfos("KMUH");
        assertEquals("", client.errorCode);
        assertTrue(depts.length > 1);
        assertEquals("0100", depts[0].DeptCode);
    }

    @Test
    public void soapRegistrationIsQueriedThenCancelled() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        NetRegClient client = new NetRegClient();
        CSchedule session = null;
        for (CSchedule s : client.getSchedulesByDept("KMUH", "1", "0201")) {
            if (session == null && "true".equals(s.IsAvailable) && s.OPDDate.compareTo(today) > 0) {
                session = s;
            }
        }
        CFirstRegister booked = NetRegClient.repeatRegister("KMUH", "B223456782", "T", "N", session.OPDDate, session.roomID, "1", "");
        assertEquals(booked.errorMessage, "Y", booked.isSuccess);
        CFirstRegister again = NetRegClient.repeatRegister("KMUH", "B223456782", "T", "N", session.OPDDate, session.roomID, "1", "");
        assertEquals("N", again.isSuccess);

        CRegisterion found = null;
        for (CRegisterion r : client.queryRegistrations("KMUH", "N", "B223456782", "T", "19900215")) {
            if (r.regCode.equals(booked.regCode)) {
                found = r;
            }
        }
        assertEquals(booked.regNumber, found.regNumber);

        CCancelReg cancel = NetRegClient.cancelRegistration("KMUH", "", "19900215", session.OPDDate, "1", session.roomID, "T", "B223456782");
        assertEquals(cancel.errorMessage, "Y", cancel.isSuccess);
        for (CRegisterion r : client.queryRegistrations("KMUH", "N", "B223456782", "T", "19900215")) {
            assertNotEquals(booked.regCode, r.regCode);
        }
    }

    @Test
    public void jsonGetListsRefillPickUps() {
        NetRegClient client = new NetRegClient();
        CReadAvailableData[] rows = client.readAvailableData("KMUH", "A123456789", "T", 0);
        assertEquals(client.errorMessage, "", client.errorCode);
        assertTrue(rows.length > 0);
        assertEquals("0", rows[0].Tag);
    }

    @Test
    public void bankPayPostPaysBillsAndMakesReceipts() {
        NetRegClient client = new NetRegClient();
        CPayInfo[] unpaid = client.getPayInfo("KMUH", "B223456782", "", "19900215", "N", "zh-TW", "", Md5Util.getAuthKey());
        assertEquals(client.errorMessage, "", client.errorCode);
        CBank bank = client.getBankByHospital("KMUH", "004", "zh-TW", "", Md5Util.getAuthKey());
        int total = Integer.parseInt(unpaid[0].payAmt) + Integer.parseInt(bank.bankFee);
        CPayResult[] paid = client.payment("KMUH", "APP", unpaid[0].clinicNo + ":" + unpaid[0].payAmt, bank.bankFee,
                String.valueOf(total), "1", "", "B223456782", "004", "12345678901234", "zh-TW", "", Md5Util.getAuthKey());
        assertEquals(paid[0].errorMessage, "Y", paid[0].isSuccess);

        CReceipt[] receipts = client.receiptList("KMUH", unpaid[0].clinicNo, "zh-TW", "", Md5Util.getAuthKey());
        assertEquals(client.errorMessage, "", client.errorCode);
        assertEquals(unpaid[0].clinicNo, receipts[0].clinicNo);
        assertEquals(paid[0].transNo, receipts[0].transNo);
    }

    @Test
    public void okhttpPostGivesTheProgressPage() {
        CGetOPDProcessUrlJsonWithPost page = new ApiClient().getOpdProcessUrl("KMUH", "0", "0101");
        assertEquals(null, page.getErrMsg());
        assertTrue(page.getResult().getUrl().startsWith(origin));
    }

    @Test
    public void webServiceBooksABloodDrawSlot() throws Exception {
        WebService ws = new WebService();
        JSONArray slots = new JSONObject(ws.getBloodCanBook("KMHK", Md5Util.getAuthKey()))
                .getJSONObject("GetBloodCanBookingJsonWithPostResult").getJSONArray("ReturnT");
        JSONObject slot = slots.getJSONObject(slots.length() - 1);
        String date = slot.getString("Date").replace("/", "");
        JSONObject added = new JSONObject(ws.addBloodBookingJsonWithPost("KMHK", "E123456783", date, slot.getString("Id"), Md5Util.getAuthKey()))
                .getJSONObject("AddBloodBookingJsonWithPostResult");
        assertTrue(added.getString("Remark"), added.getBoolean("ReturnT"));
        String records = ws.getBloodRecordJsonWithPost("KMHK", "E123456783", Md5Util.getAuthKey());
        assertTrue(records, records.contains(slot.getString("Date")));
    }

    @Test
    public void refusalRemarkReachesErrorMessage() {
        NetRegClient client = new NetRegClient();
        CPatientExam[] exams = client.getPatientExams("KMUH", "", "Z999999999", "N", "19800101");
        assertEquals(0, exams.length);
        assertEquals("ErrUser", client.errorCode);
        assertFalse(client.errorMessage.isEmpty());
    }

    @Test
    public void wrongAuthKeyIsRefused() {
        CBank bank = new NetRegClient().getBankByHospital("KMUH", "004", "zh-TW", "", "0123456789ABCDEF0123456789ABCDEF");
        assertEquals("N", bank.isSuccess);
        assertFalse(bank.errorMessage.isEmpty());
    }

    @Test
    public void closedPortGivesTheTransportErrorCode() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("netreg.service", "http://127.0.0.1:" + port);
        try {
            NetRegClient client = new NetRegClient();
            assertEquals(0, client.getNetRegDeptInfos("KMUH").length);
            assertEquals("Err02", client.errorCode);
        } finally {
            System.setProperty("netreg.service", origin);
        }
    }
}
