/*
 * Exercises the two CCE broadcasts against the blur_services_config preferences. The first case
 * starts no Host: CCE_BROADCAST_DB makes the app send its settings map as a CCE_UPDATE_DB extra,
 * but only once a device credential is stored, and an incoming CCE_UPDATE_DB map is written into
 * the store except for entries that are not taken over. The second case starts a Host and checks
 * that an incoming map leaves the device's own check-in entries as they were. lastUpdate and
 * waitFor read the broadcasts Robolectric recorded, polling while idling the main looper.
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
import java.util.HashMap;

/** CCE settings sharing: the settings go out on CCE_BROADCAST_DB and another instance's come in on CCE_UPDATE_DB. */
@RunWith(RobolectricTestRunner.class)
public class SharedSettingsReceiverTest {
    private static final String UPDATE = "com.motorola.blur.service.blur.Actions.CCE_UPDATE_DB";
    private final android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);

    /**
     * Keeps the last match, so after several sends it returns the newest CCE_UPDATE_DB. It returns
     * null when none was sent.
     */
    private Intent lastUpdate() {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (UPDATE.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    private boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Tries up to 50 times, 100 ms apart (about 5 s), and idles the main looper each round so
        // queued receivers run. The final call decides the result, so a condition that turns true
        // on the last round still counts, and a check expected to stay false always takes the full
        // 5 s.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return condition.call();
    }

    @Test
    public void settingsAreSharedAndTakenOverExceptLocalOnes() throws Exception {
        prefs.edit().putString(Configuration.MASTER_CLOUD.dbName(), "here.example:1").commit();
        // without device creds nothing is shared
        app.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.CCE_BROADCAST_DB"));
        // Expected false: the full wait passed and no update was sent, because no credential is
        // stored yet.
        assertFalse(waitFor(() -> lastUpdate() != null));

        prefs.edit().putString("blur.service.cred.deviceID", "42").commit();
        app.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.CCE_BROADCAST_DB"));
        assertTrue(waitFor(() -> lastUpdate() != null));
        // The settings travel as a serialized HashMap under SETTINGS_DATA and include the
        // credential entry as well as configuration entries.
        HashMap<?, ?> data = (HashMap<?, ?>) lastUpdate().getSerializableExtra(BlurServiceMother.SETTINGS_DATA);
        assertEquals("42", data.get("blur.service.cred.deviceID"));
        assertEquals("here.example:1", data.get(Configuration.MASTER_CLOUD.dbName()));
        // our own broadcast came back to us and was ignored
        Thread.sleep(300);
        assertEquals("here.example:1", prefs.getString(Configuration.MASTER_CLOUD.dbName(), null));

        HashMap<String, String> other = new HashMap<String, String>();
        other.put(Configuration.MASTER_CLOUD.dbName(), "other.example:1");
        // MOTHER_SEND_PERSONAL_INFO is sent alongside MASTER_CLOUD but must not be stored.
        // MASTER_CLOUD is taken over, while the other key stays absent, as checked below.
        other.put(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName(), "0");
        app.sendBroadcast(new Intent(UPDATE).putExtra(BlurServiceMother.SETTINGS_DATA, other));
        assertTrue(waitFor(() -> "other.example:1".equals(prefs.getString(Configuration.MASTER_CLOUD.dbName(), null))));
        assertNull(prefs.getString(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName(), null));
    }

    @Test
    public void takenOverSettingsLeaveTheDevicesOwnOnesAsTheyWere() throws Exception {
        Host host = new Host(); // a new start of the app's process
        try {
            // Both entries are set locally before the update arrives. The incoming map carries
            // CHECKIN_INTERVAL 5 against the local 60, and both local values must survive while
            // MASTER_CLOUD is replaced.
            prefs.edit().putString(Configuration.MOTHER_CHECKIN_ENABLED.dbName(), "0")
                    .putString(Configuration.CHECKIN_INTERVAL.dbName(), "60").commit();
            HashMap<String, String> other = new HashMap<String, String>();
            other.put(Configuration.MASTER_CLOUD.dbName(), "other.example:2");
            other.put(Configuration.CHECKIN_INTERVAL.dbName(), "5");
            app.sendBroadcast(new Intent(UPDATE).putExtra(BlurServiceMother.SETTINGS_DATA, other));
            assertTrue(waitFor(() -> "other.example:2".equals(prefs.getString(Configuration.MASTER_CLOUD.dbName(), null))));
            assertEquals("0", prefs.getString(Configuration.MOTHER_CHECKIN_ENABLED.dbName(), null));
            assertEquals("60", prefs.getString(Configuration.CHECKIN_INTERVAL.dbName(), null));
        } finally {
            // Stopped in finally, so the Host is stopped whether or not an assertion fails.
            host.stop();
        }
    }
}
