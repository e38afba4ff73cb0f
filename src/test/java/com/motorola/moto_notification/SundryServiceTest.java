/*
 * Boots a provisioned device and drives the notification hub through broadcasts. An app registers
 * with an id and secret, and a retrieve broadcast fetches the cloud's notifications for it into
 * the content provider. A status broadcast goes to the cloud and into the row, and a cleanup
 * broadcast deletes old rows. Rows are read through a provider URI carrying the app id and secret,
 * so a wrong secret sees no rows. send settles the host after each broadcast, so intents are
 * handled one at a time.
 */
package com.motorola.moto_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.Host;

/** The notification hub of a provisioned device: app registration, fetch from the cloud, status, cleanup. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SundryServiceTest {
    private static final String APP = "TESTAPPID";
    private static final String SECRET = "testsecret";
    private Host host;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()));
        deviceId = host.cloud.getDeviceIds().get(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Extras come as key, value pairs; an odd count throws on the last key's missing value.
     */
    private void send(String action, String... extras) throws Exception {
        Intent i = new Intent(action).setPackage(host.app.getPackageName());
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        host.app.sendBroadcast(i);
        host.settle();
    }

    private void register(String secret) throws Exception {
        send(SundryService.Intents.sActionRegistration, "appid", APP, "appSecret", secret);
    }

    /** The app's own view of its rows (restricted by app id and secret). */
    private Uri rows(String secret) {
        return NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon()
                .appendQueryParameter("appid", APP).appendQueryParameter("appSecret", secret).build();
    }

    private List<String> payloads(String secret) {
        List<String> out = new ArrayList<>();
        // Payloads are ordered by NOTIFICATION_ID ascending; with ids following insertion order,
        // payloadK sits at index K.
        try (Cursor c = host.app.getContentResolver().query(rows(secret), new String[] {"NOTIFICATION_PAYLOAD"}, null, null, "NOTIFICATION_ID ASC")) {
            while (c.moveToNext()) {
                out.add(new String(c.getBlob(0)));
            }
        }
        return out;
    }

    /** Registers the test app and has the cloud's notifications for it fetched (the hub takes one intent at a time). */
    private List<Long> fetch(int n) throws Exception {
        register(SECRET);
        List<Long> ids = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            ids.add(host.cloud.addNotification(deviceId, APP, "payload" + k));
        }
        send(SundryService.Intents.sActionRetrieveNotificatons);
        assertTrue(host.runUntil(20000, () -> payloads(SECRET).size() == n));
        return ids;
    }

    @Test
    public void shoulderTapFetchesNewNotificationsPageByPageForRegisteredApps() throws Exception {
        // 101 notifications must all arrive from one retrieve broadcast, so the fetch keeps
        // paging; index 100 holds payload100.
        fetch(101); // more than one page of 100
        assertEquals("payload100", payloads(SECRET).get(100));
        assertTrue(payloads("wrongsecret").isEmpty());

        // The anchor moved on: a later tap only brings what is new.
        host.cloud.addNotification(deviceId, APP, "later");
        send(SundryService.Intents.sActionRetrieveNotificatons);
        assertTrue(host.runUntil(20000, () -> payloads(SECRET).size() == 102));
        // After half a second the count must still be 102, so notifications fetched before were
        // not brought in again.
        Thread.sleep(500);
        assertEquals(102, payloads(SECRET).size());
    }

    @Test
    public void registrationWithAnotherSecretForAKnownAppIsRejected() throws Exception {
        register(SECRET);
        // The second registration, with another secret, is expected to be rejected; fetch's own
        // registration with SECRET still goes through and rows stay invisible to othersecret.
        register("othersecret");
        fetch(1);
        assertTrue(payloads("othersecret").isEmpty());
    }

    @Test
    public void statusOfANotificationGoesToTheCloudAndIsStored() throws Exception {
        long id = fetch(1).get(0);
        // notificationId is put as a long, the cloud id from fetch; the status string must reach
        // the cloud and the row unchanged.
        Intent status = new Intent(SundryService.Intents.sActionSendStatus).setPackage(host.app.getPackageName())
                .putExtra("appid", APP).putExtra("notificationId", id).putExtra("status", "c2Vlbg==").putExtra("statusText", "seen");
        host.app.sendBroadcast(status);
        assertTrue(host.runUntil(20000, () -> "c2Vlbg==".equals(host.cloud.getDevice(deviceId).notifStatus.get(id))));
        assertTrue(host.runUntil(5000, () -> statusStored() != null));
        try (Cursor c = host.app.getContentResolver().query(rows(SECRET), new String[] {"STATUS", "STATUS_SEND_DATE"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("c2Vlbg==", c.getString(0));
            // The row's send date must be set once the status went out.
            assertTrue(c.getLong(1) > 0);
        }
    }

    @Test
    public void cleanupDropsOnlyOldRowsThatAreProcessedOrSentThreeTimes() throws Exception {
        fetch(4);
        // 25 hours back: 25 * 3600 * 1000 = 90,000,000 ms before now; the long literal keeps the
        // arithmetic in long.
        long old = System.currentTimeMillis() - 25 * 3600 * 1000L;
        set("payload0", 2, 1, old);     // processed, old: goes
        set("payload1", 2, 1, System.currentTimeMillis()); // processed, recent: stays
        set("payload2", 1, 1, old);     // sent once, old: stays
        set("payload3", 1, 3, old);     // sent three times, old: goes
        // Of the four rows, only payload1 and payload2 must survive, in id order.
        send(SundryService.Intents.sActionDBCleanup);
        assertTrue(host.runUntil(20000, () -> payloads(SECRET).size() == 2));
        assertEquals(java.util.Arrays.asList("payload1", "payload2"), payloads(SECRET));
    }

    private String statusStored() {
        try (Cursor c = host.app.getContentResolver().query(rows(SECRET), new String[] {"STATUS"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void set(String payload, int state, int numSent, long lastProcessed) {
        ContentValues cv = new ContentValues();
        cv.put("NOTIFICATION_PROCESS_STATE", state);
        cv.put("NOTIFICATION_NUM_SENT", numSent);
        cv.put("DATE_LAST_PROCESSED", lastProcessed);
        // Matches the row by payload, with the text argument cast to BLOB for the comparison;
        // exactly one row must change, within the rows the SECRET URI allows.
        assertEquals(1, host.app.getContentResolver().update(rows(SECRET), cv, "NOTIFICATION_PAYLOAD = CAST(? AS BLOB)", new String[] {payload}));
    }
}
