/*
 * Boots a device while the cloud refuses requests and checks that the failed device-creation
 * request is retried by the back-off without any new trigger once the cloud is reachable again. It
 * also checks that the device id the cloud then assigns ends up in the configuration.
 */
package com.motorola.blur.service.blur.ws;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Host;

/** The MMAPI web service: a request the server did not answer waits for the back-off, then goes again. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MMApiWebServiceTest {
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
     * Writes straight into the blur_services_config preferences; commit writes synchronously, so
     * the value is in place before the boot broadcast that follows.
     */
    private void setting(Configuration key, String value) {
        host.app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE).edit()
                .putString(key.dbName(), value).commit();
    }

    @Test
    public void unansweredRequestIsSentAgainWhenTheBackOffEnds() throws Exception {
        host.cloud.unavailable = true;
        // A single back-off entry, set before boot so the first retry uses it.
        setting(Configuration.MOTHER_BACKOFF_VALUES, "1500");
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.runUntil(1000, () -> false);
        // After a second of refused requests the cloud must still hold no device.
        assertTrue(host.cloud.getDeviceIds().isEmpty());
        // the server is reachable again: the waiting create_device goes out after the back-off, unasked
        host.cloud.unavailable = false;
        assertTrue(host.runUntil(10000, () -> !host.cloud.getDeviceIds().isEmpty()));
        String id = host.cloud.getDeviceIds().get(0);
        assertTrue(host.runUntil(5000, () -> id.equals(com.motorola.blur.service.blur.BlurServiceMother
                .getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()))));
    }
}
