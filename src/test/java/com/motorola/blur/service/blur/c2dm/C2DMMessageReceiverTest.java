/*
 * Sends a C2DM RECEIVE broadcast aimed at the app's own package and category with payload p1, and
 * idles the main looper so receivers run. It then scans every broadcast the shadow application
 * recorded for the notification-fetch action and checks that it carried the same payload.
 */
package com.motorola.blur.service.blur.c2dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A C2DM message asks the notification service to fetch notifications, with its payload. */
@RunWith(RobolectricTestRunner.class)
public class C2DMMessageReceiverTest {
    @Test
    public void messageAsksForNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "p1")
                .setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        // Without idling, the receiver has not run and no fetch broadcast is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent fetch = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.motorola.notification.RETREIVE_NOTIFICATIONS".equals(i.getAction())) {
                fetch = i;
            }
        }
        assertEquals("p1", fetch.getStringExtra("payload"));
    }
}
