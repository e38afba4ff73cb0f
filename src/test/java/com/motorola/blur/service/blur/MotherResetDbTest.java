/*
 * Checks that the MOTHER_RESET_DB broadcast undoes changes to the settings store. After the
 * service has started, one Configuration entry is overwritten and a device credential is added,
 * then the reset is broadcast to this package alone. Afterwards the entry must read back as its
 * Configuration default and the credential must be gone.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
/** MOTHER_RESET_DB: the settings store back to its defaults, credentials gone. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MotherResetDbTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test builds its own Host, and tearDown stops that same Host.
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void resetDbRestoresDefaults() throws Exception {
        // The service is started and settled before any value is written, so both the writes and
        // the reset happen while BlurServiceMother is running.
        host.app.startService(new Intent(host.app, BlurServiceMother.class));
        host.settle();
        BlurServiceMother.setConfigValue(Configuration.MOTOID_PASSWORD_HELP_URL.dbName(), "http://elsewhere", false);
        BlurServiceMother.setConfigValue("blur.service.cred.deviceID", "42", false);
        // setPackage limits the broadcast to this app's own receivers. The settle after it waits
        // before the values are read back.
        host.app.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB")
                .setPackage(host.app.getPackageName()));
        host.settle();
        // A reset Configuration entry reads back as its default value and not as absent, while the
        // credential entry reads back as null.
        assertEquals(Configuration.MOTOID_PASSWORD_HELP_URL.defaultValue(),
                BlurServiceMother.getConfigValue(Configuration.MOTOID_PASSWORD_HELP_URL.dbName()));
        assertNull(BlurServiceMother.getConfigValue("blur.service.cred.deviceID"));
    }
}
