package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void boots() {
        assertEquals("tw.org.zalbeto.app.android.netreg", RuntimeEnvironment.getApplication().getPackageName());
    }
}
