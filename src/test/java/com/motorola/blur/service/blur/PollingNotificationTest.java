/*
 * Checks the polling notification mechanism when MOTHER_NOTIFICATION_MECHANISM is set to 15 before
 * the service starts. Provisioning first asks for notifications, then a pollingmanager alarm is
 * scheduled at least 15 minutes ahead. Firing that alarm's PendingIntent must produce both the
 * polling manager broadcast and a new request for notifications, and destroying the mother must
 * remove the alarm. The helper sent scans every broadcast the host recorded for a given action.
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
import org.robolectric.shadows.ShadowAlarmManager;

/** The polling notification mechanism (MOTHER_NOTIFICATION_MECHANISM > 0) and its end with the mother. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PollingNotificationTest {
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
     * Matches on the action alone and ignores extras and target, so any recorded broadcast with
     * that action counts.
     */
    private boolean sent(String action) {
        for (Intent i : host.broadcasts()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pollTickAsksForNotificationsUntilTheMotherEnds() throws Exception {
        // Written straight into the preferences file and committed before startService, so the
        // value is already stored when the service starts.
        host.app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE).edit()
                .putString(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(), "15").commit();
        // Taken before the start so the alarm check below is a lower bound: 15 × 60 × 1000 =
        // 900000 ms after this instant.
        long before = System.currentTimeMillis();
        host.app.startService(new Intent(host.app, BlurServiceMother.class));
        // provisioning's own request for notifications comes first
        assertTrue(host.runUntil(20000, () -> sent("com.motorola.notification.RETREIVE_NOTIFICATIONS")));
        host.settle();
        // The lookup intent must match the scheduled one in action, data URI (scheme
        // pollingmanager, part BlurServiceMother) and package. The final assertion expects
        // host.alarm to give null once the mother is destroyed.
        ShadowAlarmManager.ScheduledAlarm alarm = host.alarm(new Intent("com.motorola.blur.service.blur.pollingmanager.ALARM",
                android.net.Uri.fromParts("pollingmanager", "BlurServiceMother", null)).setPackage(host.app.getPackageName()));
        assertTrue(alarm.triggerAtTime >= before + 15 * 60 * 1000);
        // Cleared so that the two checks after the alarm see only broadcasts caused by firing it,
        // and not the request made during provisioning.
        shadowOf(host.app).clearBroadcastIntents();
        alarm.operation.send();
        host.settle();
        assertTrue(sent("com.motorola.blur.service.blur.BlurServiceMother.pollingManagerIntent"));
        assertTrue(sent("com.motorola.notification.RETREIVE_NOTIFICATIONS"));

        // onDestroy is called directly on the running instance, and the alarm is looked up again
        // at once.
        BlurServiceMother.getInstance().onDestroy();
        assertNull(host.alarm(new Intent("com.motorola.blur.service.blur.pollingmanager.ALARM",
                android.net.Uri.fromParts("pollingmanager", "BlurServiceMother", null)).setPackage(host.app.getPackageName())));
    }
}
