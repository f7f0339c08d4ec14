package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheHospitalsAndOpensOnesMenu() {
        Host host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.launch();
        assertEquals(M00_I01_FirstTimeRun.class, host.current().getClass());
        host.click("btn_m00i01_next_page");
        assertEquals(KmuhActivity.class, host.current().getClass());
        assertFalse(host.current().findViewById(R.id.splashscreen).isShown());
        String[] names = host.app().getResources().getStringArray(R.array.hospital_name);
        for (String name : names) {
            host.find(name);
        }
        host.click(names[3]);
        assertEquals(M01_I03_HospitalMain.class, host.current().getClass());
        assertEquals(names[3], ((TextView) host.find("txtHospitalTitle")).getText().toString());
    }
}
