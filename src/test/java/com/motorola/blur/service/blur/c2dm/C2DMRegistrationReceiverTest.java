/*
 * Checks the C2DM switch both ways. With C2DM_ENABLED set to 1 in the blur_services_config
 * preferences before BlurServiceMother starts, the service registers through GCMRegistrar, stores
 * the id as C2DM_REG_ID and broadcasts a session-expired notice. Setting it to 0 and sending the
 * config-updated broadcast unregisters and clears the stored id.
 */
package com.motorola.blur.service.blur.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.google.android.gcm.GCMRegistrar;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Host;

/** C2DM: the mother registers with the GCMRegistrar stand-in when C2DM_ENABLED, stores the id and logs in again. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class C2DMRegistrationReceiverTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the last broadcast the host recorded with that action, or null if there is none.
     * Taking the last means a repeated broadcast is read at its latest.
     */
    private Intent sent(String action) {
        Intent found = null;
        for (Intent i : host.broadcasts()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }
    @Test
    public void enabledC2dmRegistersAndDisabledUnregisters() throws Exception {
        // Written straight into the preferences before the service starts, so the flag is in place
        // when it first reads its configuration.
        host.app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE).edit()
                .putString(Configuration.C2DM_ENABLED.dbName(), "1").commit();
        host.app.startService(new Intent(host.app, BlurServiceMother.class));
        host.settle();
        String regId = BlurServiceMother.getConfigValue(Configuration.C2DM_REG_ID.dbName());
        assertTrue(regId, regId.startsWith("APA91-"));
        // The stored id must be the one GCMRegistrar itself holds.
        assertEquals(GCMRegistrar.getRegistrationId(host.app), regId);
        assertTrue(sent("com.motorola.blur.service.mmapi.session.expired") != null);

        BlurServiceMother.setConfigValue(Configuration.C2DM_ENABLED.dbName(), "0", false);
        // The config-updated broadcast makes the service read C2DM_ENABLED again and act on the 0.
        host.app.sendBroadcast(new Intent("com.motorola.blur.service.mother.mmapi.config.updated")
                .setPackage(host.app.getPackageName()));
        host.settle();
        assertFalse(GCMRegistrar.isRegistered(host.app));
        String after = BlurServiceMother.getConfigValue(Configuration.C2DM_REG_ID.dbName());
        // Cleared may mean absent or empty, so both pass.
        assertTrue(after, after == null || after.isEmpty());
    }
}
