/*
 * Starts the program and polls while DCWall.state stays 0, sleeping briefly between polls and
 * recording whether the FLD logo was ever loaded after the DL logo was released. Once state leaves
 * 0, both logos must be freed, state must be 5, and the registration record store must exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SplashTest {

    @Test
    public void startShowsTheDlThenTheFldSplashThenTheGate() {
        Harness.start();
        boolean fldAfterDl = false;
        while (DCWall.state == 0) {
            // A single poll with dlLogo null and fldLogo set is enough to count as the FLD splash
            // following the DL one.
            if (RegistrationManager.dlLogo == null && RegistrationManager.fldLogo != null) {
                fldAfterDl = true;
            }
            Harness.sleep(2);
        }
        assertTrue("the FLD splash showed after the DL splash", fldAfterDl);
        assertNull(RegistrationManager.dlLogo);
        assertNull(RegistrationManager.fldLogo);
        assertEquals(5, DCWall.state);
        assertTrue("save record read", Arrays.asList(RecordStore.listRecordStores()).contains("BubblePopperDeluxe_reg"));
    }
}
