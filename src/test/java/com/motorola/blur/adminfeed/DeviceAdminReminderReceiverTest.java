/*
 * Robolectric tests of the device-admin reminder notification. The Host is built without booting,
 * so each test sets the setup-wizard setting before it sends BOOT_COMPLETED. One test checks three
 * things once admin is enabled: the reminder opens the activation screen in reminder mode and is
 * then cancelled, the state is confirmed in the service configuration, and the reminder receiver
 * is disabled. The other checks that no reminder appears while setup has not run.
 */
package com.motorola.blur.adminfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Host;

/** The reminder to activate device admin: posted once services start after setup, gone once admin is confirmed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceAdminReminderReceiverTest {
    private Host host;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Notification reminder() {
        // null while no notification with that id is posted.
        return shadowOf(nm).getNotification(101);
    }

    @Test
    public void reminderIsPostedAfterSetupAndDroppedWhenAdminIsEnabled() throws Exception {
        // Set before boot, because the reminder is decided when the services start.
        Settings.System.putInt(host.app.getContentResolver(), DeviceAdminReminderReceiver.MOTO_SETUP_WIZARD_HAS_RUN, 1);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> reminder() != null));
        Intent opens = shadowOf(reminder().contentIntent).getSavedIntent();
        assertEquals("com.motorola.blur.adminfeed.ACTIVATE_DEVICE_ADMIN", opens.getAction());
        assertTrue(opens.getBooleanExtra("reminder", false));

        ComponentName admin = new DeviceAdmin(host.app).getComponentName();
        // Both steps are needed: the shadow must report the admin as active, and the enabled
        // broadcast is addressed to the admin receiver component.
        shadowOf((DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        host.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        assertTrue(host.runUntil(10000, () -> reminder() == null));
        assertEquals("1", BlurServiceMother.getConfigValue(Configuration.DEVICE_ADMIN_STATE_CONFIRMED.dbName()));
        // The reminder receiver component ends up disabled as well.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(host.app, DeviceAdminReminderReceiver.class)));
    }

    @Test
    public void noReminderBeforeSetupHasRun() throws Exception {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()));
        // A fixed two-second wait after registration, so that a late reminder would have time to
        // appear.
        host.runUntil(2000, () -> false);
        assertNull(reminder());
    }
}
