/*
 * Checks how NetRegClient reports failures through its errorCode and errorMessage fields: a
 * patient the server refuses gives an empty array with "ErrUser" and a non-empty message, and a
 * port with nothing listening gives an empty array with "Err02". Host.prepare runs once for the
 * class, and its result is kept so the service address can be put back after the port test changes
 * it.
 */
package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import tw.org.zalbeto.app.android.dataclass.CPatientExam;

/** The app's clients' error paths: a refusal's remark and a closed port. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientsTest {

    /**
     * The netreg.service value returned by Host.prepare, put back after the port test.
     */
    private static String origin;

    @BeforeClass
    public static void server() {
        origin = Host.prepare();
    }

    @Test
    public void refusalRemarkReachesErrorMessage() {
        NetRegClient client = new NetRegClient();
        // An ID the server does not know, so the call comes back refused.
        CPatientExam[] exams = client.getPatientExams("KMUH", "", "Z999999999", "N", "19800101");
        assertEquals(0, exams.length);
        assertEquals("ErrUser", client.errorCode);
        assertFalse(client.errorMessage.isEmpty());
    }

    @Test
    public void closedPortGivesTheTransportErrorCode() throws Exception {
        // Closing the socket leaves the port free with nothing listening, so the client's
        // connection is refused.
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
            // Restores the address so later tests reach the prepared service again.
            System.setProperty("netreg.service", origin);
        }
    }
}
