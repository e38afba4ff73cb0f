/*
 * Drives the debug session manager in a Robolectric app: it starts the mother service, sends debug
 * commands as package-scoped broadcasts, and reads back what the service announces and reports
 * from the host's recorded broadcasts. A WAKEUP command makes the service announce its commands,
 * and later commands answer as ACTION_MESSAGE broadcasts. Provisioning must store a device ID
 * before VitalStatistics can report one. The server URLs must point at the host's clear port
 * before PingServer runs.
 */
package com.motorola.blur.service.blur.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.debug.client.DebugCommand;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Host;

/** The debug client's commands for Blur Service, run through the manifest's session manager. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BlurMotherServiceDebugSessionManagerTest {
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
     * Settling after the start lets the service finish its start-up work before any command is
     * sent.
     */
    private void startMother() throws Exception {
        host.app.startService(new Intent(host.app, BlurServiceMother.class));
        host.settle();
    }

    private void command(String name) {
        // Setting the package keeps the broadcast within this app, so only its own receivers hear
        // the command.
        host.app.sendBroadcast(new Intent("com.motorola.blur.service.blur.debug." + name).setPackage(host.app.getPackageName()));
    }

    /** The messages the commands sent so far. */
    private String messages() {
        // Texts are joined with no separator, so a contains check can match anywhere in the
        // stream, even across two messages.
        StringBuilder all = new StringBuilder();
        for (Intent i : host.broadcasts()) {
            if (DebugCommand.ACTION_MESSAGE.equals(i.getAction())) {
                all.append(i.getStringExtra(DebugCommand.EXTRA_MESSAGE));
            }
        }
        return all.toString();
    }

    @Test
    public void commandsAreAnnouncedAndReport() throws Exception {
        startMother();
        command("BlurServices.WAKEUP");
        host.settle();
        List<String> announced = new ArrayList<String>();
        for (Intent i : host.broadcasts()) {
            if (DebugCommand.ACTION_COMMAND.equals(i.getAction())) {
                announced.add(i.getStringExtra(DebugCommand.EXTRA_DISPLAY));
            }
        }
        // WAKEUP announces seven commands, and only the ping command's display name is checked by
        // text.
        assertEquals(7, announced.size());
        assertTrue(announced.contains("Ping Server"));

        // Both the server's device list and the stored config value are awaited, so
        // VitalStatistics has an ID to report.
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()
                && BlurServiceMother.getConfigValue("MMAPI_DEVICE_ID") != null));
        command("VitalStatistics");
        String deviceId = host.cloud.getDeviceIds().get(0);
        assertTrue(messages(), host.runUntil(5000, () -> messages().contains("DeviceID: " + deviceId)));

        // PingServer reads the server's build page
        String clear = host.cloud.getHost() + ":" + host.cloud.getClearPort();
        // All four URLs get the clear address, so the ping reaches the plain port whichever
        // network and scheme it picks.
        for (String net : new String[] { "Wifi", "Mobile" }) {
            BlurServiceMother.setConfigValue("blur.service.ws.serverUrl" + net + "Clear", clear, false);
            BlurServiceMother.setConfigValue("blur.service.ws.serverUrl" + net + "SSL", clear, false);
        }
        command("PingServer");
        assertTrue(messages(), host.runUntil(10000, () -> messages().contains("Build Date:")));
        assertTrue(messages(), messages().contains("Attempting to ping server " + clear));
        assertTrue(messages(), messages().contains("Ping worked!"));
    }
}
