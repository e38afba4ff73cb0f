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

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/** The mother's settings read and written by other components through BSSettings and BSMotherProvider. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BSMotherProviderTest {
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
    public void providerReadsAndWritesSettings() throws Exception {
        host.app.startService(new Intent(host.app, BlurServiceMother.class));
        ContentResolver cr = host.app.getContentResolver();
        // Registration runs asynchronously. The wait ends only when the cloud has issued an id and
        // the provider reports one too, so the equality check below compares settled values.
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()
                && BSSettings.getSetting(cr, BSSettings.ReadableKeys.DeviceId) != null));
        assertEquals(host.cloud.getDeviceIds().get(0), BSSettings.getSetting(cr, BSSettings.ReadableKeys.DeviceId));
        assertEquals("1", BSSettings.getSetting(cr, BSSettings.ReadableKeys.GlobalMode));
        assertEquals(Configuration.MOTOID_PASSWORD_HELP_URL.defaultValue(),
                BSSettings.getSetting(cr, BSSettings.ReadableKeys.ForgotPasswordHelpUrl));
        // A path that names no readable key yields a null cursor, not an empty one.
        assertNull(cr.query(Uri.parse("content://" + BSSettings.AUTHORITY + "/Unknown"), null, null, null, null));

        // With earlier broadcasts cleared, the check below can only pass on a broadcast sent
        // because of this update.
        shadowOf(host.app).clearBroadcastIntents();
        assertEquals(1, update(BSSettings.ReadableKeys.SendPersonalInfo, "0"));
        assertEquals("0", BSSettings.getSetting(cr, BSSettings.ReadableKeys.SendPersonalInfo));
        // The broadcast is delivered through the main looper, so it shows up only after settling.
        host.settle();
        assertTrue(host.broadcasts().stream()
                .anyMatch(i -> "com.motorola.blur.service.mother.config.updated".equals(i.getAction())));
        // a mechanism outside the supported intervals is refused and not stored
        assertEquals(0, update(BSSettings.ReadableKeys.NotificationMechanismCurrentValue, "7"));
        assertEquals("0", BSSettings.getSetting(cr, BSSettings.ReadableKeys.NotificationMechanismCurrentValue));
        // a polling interval is stored and registered with the polling manager
        assertEquals(1, update(BSSettings.ReadableKeys.NotificationMechanismCurrentValue, "30"));
        assertEquals("30", BSSettings.getSetting(cr, BSSettings.ReadableKeys.NotificationMechanismCurrentValue));
        assertTrue(polling());
        // and back to push, which ends the polling
        assertEquals(1, update(BSSettings.ReadableKeys.NotificationMechanismCurrentValue, "0"));
        assertEquals("0", BSSettings.getSetting(cr, BSSettings.ReadableKeys.NotificationMechanismCurrentValue));
        assertFalse(polling());
        // GlobalMode can be read but is refused through update, which returns 0 rows.
        assertEquals(0, update(BSSettings.ReadableKeys.GlobalMode, "0"));
    }

    /**
     * True while an alarm exists whose pending intent matches the polling manager's alarm action,
     * data and package.
     */
    private boolean polling() {
        return host.alarm(new Intent("com.motorola.blur.service.blur.pollingmanager.ALARM",
                android.net.Uri.fromParts("pollingmanager", "BlurServiceMother", null)).setPackage(host.app.getPackageName())) != null;
    }

    /**
     * Writes one value under the key's path and returns the provider's count of updated rows: 1
     * when accepted, 0 when refused.
     */
    private int update(BSSettings.ReadableKeys key, String value) {
        ContentValues values = new ContentValues();
        values.put(BSSettings.VALUE, value);
        return host.app.getContentResolver().update(Uri.parse("content://" + BSSettings.AUTHORITY + "/" + key), values, null, null);
    }
}
