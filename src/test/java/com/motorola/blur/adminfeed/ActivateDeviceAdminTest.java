/*
 * Robolectric tests of the device-admin activation screen, run against a booted Host. Each test
 * checks the box, taps Next, and then feeds back the answer of the system screen that was started.
 * A cancelled answer must leave the screen open with the box cleared. An accepted answer must
 * finish the screen with RESULT_OK. When the screen was opened as a reminder, it first shows a
 * dialog whose confirmation writes the confirmed state into the service configuration.
 */
package com.motorola.blur.adminfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.Host;
import com.motorola.blur.service.blur.R;

/** The device admin activation screen: the checkbox and Next lead to the system's add-admin screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivateDeviceAdminTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Booting starts the services. The wait below lasts until the cloud knows a device id, so
        // the service side is ready before any screen is built.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void nextAsksTheSystemToAddTheAdminAndCompletesOnlyWhenAccepted() throws Exception {
        ActivateDeviceAdmin activity = Robolectric.buildActivity(ActivateDeviceAdmin.class,
                new Intent(ActivateDeviceAdmin.ACTION_ACTIVATE_DEVICE_ADMIN)).setup().get();
        CheckBox box = activity.findViewById(R.id.activate_admin);
        box.setChecked(true);
        activity.findViewById(R.id.next).performClick();
        // Both the action and the admin component of the started intent must match what the system
        // needs to add this app's DeviceAdmin.
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
        assertEquals(new DeviceAdmin(activity).getComponentName(), add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Declined: the box shows the real state again and the screen stays.
        shadowOf(activity).receiveResult(add, Activity.RESULT_CANCELED, null);
        assertFalse(box.isChecked());
        assertFalse(activity.isFinishing());

        // A second try on the same screen, showing that Next still works after a decline.
        box.setChecked(true);
        activity.findViewById(R.id.next).performClick();
        add = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        // The accepted answer is passed on as this screen's own result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void acceptedFromTheReminderConfirmsTheStateOnTheCompleteDialog() throws Exception {
        // Sets the setting the reminder receiver reads. Together with the reminder extra,
        // acceptance then leads to the completion dialog instead of finishing at once.
        android.provider.Settings.System.putInt(host.app.getContentResolver(), DeviceAdminReminderReceiver.MOTO_SETUP_WIZARD_HAS_RUN, 1);
        ActivateDeviceAdmin activity = Robolectric.buildActivity(ActivateDeviceAdmin.class,
                new Intent(ActivateDeviceAdmin.ACTION_ACTIVATE_DEVICE_ADMIN).putExtra(ActivateDeviceAdmin.EXTRA_REMINDER, true)).setup().get();
        ((CheckBox) activity.findViewById(R.id.activate_admin)).setChecked(true);
        activity.findViewById(R.id.next).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Lets pending work run so that the completion dialog exists before it is fetched.
        host.settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is written in the background, so the test polls for the configuration
        // value instead of reading it once.
        assertTrue(host.runUntil(10000, () -> "1".equals(com.motorola.blur.service.blur.BlurServiceMother.getConfigValue(
                com.motorola.blur.service.blur.Configuration.DEVICE_ADMIN_STATE_CONFIRMED.dbName()))));
        assertTrue(activity.isFinishing());
    }
}
