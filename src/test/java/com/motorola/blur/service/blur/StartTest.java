package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The device's start: boot, provisioning with the cloud, push login, and the status screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void bootProvisionsTheDeviceAndLogsInToPush() throws Exception {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()));
        String deviceId = host.cloud.getDeviceIds().get(0);
        assertTrue(host.runUntil(20000, () -> host.push.isConnected(deviceId)));
        assertEquals(deviceId, BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()));

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.result)).getText().toString();
        assertTrue(text, text.contains("DeviceID: " + deviceId));
        assertTrue(text, text.contains("Session Token: " + host.cloud.getDevice(deviceId).sessionToken));
    }
}
