/*
 * Drives a device from boot to a live push connection, then checks how pushed data becomes
 * broadcasts. Notification pushes, whatever the case of their type name, collapse into one
 * retrieve-notifications broadcast. Sync pushes give one push-action broadcast per app id. A jump
 * in the push sequence adds an out-of-sequence broadcast and still delivers its data. The network
 * and session-token tests check that the push link drops, and that a refused reconnect leads to a
 * fresh login and a new connection. setUp must finish first: it waits for a device id and that
 * device's push link, then clears the recorded broadcasts so each test sees only its own.
 */
package com.motorola.blur.service.blur.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.motorola.blur.service.blur.Host;

/** Data pushed over the push channel reaching its listener and that listener's broadcast. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DevicePushListenerTest {
    /**
     * Compared by exact match against each recorded broadcast's action in sent, so it must equal
     * the action the listener sends, character for character.
     */
    private static final String NOTIF = "com.motorola.notification.RETREIVE_NOTIFICATIONS";
    private static final String PUSH = "com.motorola.blur.service.blur.Actions.PUSH_ACTION";
    private Host host;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Device creation happens in the background after boot; the first id the cloud records is
        // the device every test here pushes to.
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()));
        deviceId = host.cloud.getDeviceIds().get(0);
        assertTrue(host.runUntil(20000, () -> host.push.isConnected(deviceId)));
        // A condition that never holds makes runUntil simply run the app for its whole limit, so
        // late boot broadcasts arrive before the clear below and don't leak into a test's results.
        host.runUntil(1000, () -> false);
        shadowOf(host.app).clearBroadcastIntents();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the host's recorded broadcasts with this action, in order. Each call first idles the
     * main looper for two seconds, so calling it inside a runUntil condition also moves the clock
     * on at every poll.
     */
    private List<Intent> sent(String action) {
        // the notif listener's broadcast is posted with a delay: let the clock run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<Intent> out = new java.util.ArrayList<>();
        for (Intent i : host.broadcasts()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    @Test
    public void notifPushesCollapseIntoOneRetrieveNotifications() throws Exception {
        // Two pushes of type notif and NOTIF are sent back to back; both count as notification
        // pushes and must yield a single broadcast between them.
        assertTrue(host.push.push(deviceId, "notif", "ns", "m1"));
        assertTrue(host.push.push(deviceId, "NOTIF", "ns", "m2"));
        assertTrue(host.runUntil(10000, () -> !sent(NOTIF).isEmpty()));
        // After the first broadcast shows up, the app runs one more second so a second, separate
        // broadcast would have time to appear before the count of exactly one is checked.
        host.runUntil(1000, () -> false);
        assertEquals(1, sent(NOTIF).size());
        // Notification pushes must not also fire the generic push action.
        assertTrue(sent(PUSH).isEmpty());
    }

    @Test
    public void syncPushSignalsEachSyncApp() throws Exception {
        // One push with data type APP carrying two values, 10 and 20, must give two push
        // broadcasts in that order, each with its own SyncAppId and a type built from the app name
        // Sync.
        assertTrue(host.push.push(deviceId, "Sync", "APP", "10", "20"));
        assertTrue(host.runUntil(10000, () -> sent(PUSH).size() == 2));
        Intent first = sent(PUSH).get(0);
        assertEquals("com.motorola.blur.push.signal/Sync", first.getType());
        assertEquals("10", first.getStringExtra("SyncAppId"));
        assertEquals("20", sent(PUSH).get(1).getStringExtra("SyncAppId"));
        // another data type of the same app reaches no listener
        shadowOf(host.app).clearBroadcastIntents();
        // Same app, data type SYNC: no listener takes it, and the 1.5-second run gives a broadcast
        // time to show up if one were sent.
        assertTrue(host.push.push(deviceId, "Sync", "SYNC", "30"));
        host.runUntil(1500, () -> false);
        assertTrue(sent(PUSH).isEmpty());
    }

    @Test
    public void aGapInPushSequenceIsReportedAndItsDataStillDelivered() throws Exception {
        String gap = "com.motorola.blur.service.blur.Actions.OUT_OF_SEQUENCE_DETECTED";
        assertTrue(host.push.push(deviceId, "Sync", "APP", "10"));
        assertTrue(host.runUntil(10000, () -> sent(PUSH).size() == 1));
        assertTrue(sent(gap).isEmpty());
        // Raw push message with seq 5, past the sequence the earlier push used; the gap is
        // reported once and its appData value 40 is still delivered as the second push broadcast.
        assertTrue(host.push.pushData(deviceId, "{\"seq\":5,\"appData\":[{\"appId\":\"Sync\",\"dataType\":\"APP\",\"pushData\":[\"40\"]}]}"));
        assertTrue(host.runUntil(10000, () -> sent(PUSH).size() == 2));
        assertEquals(1, sent(gap).size());
        assertEquals("40", sent(PUSH).get(1).getStringExtra("SyncAppId"));
    }

    @Test
    public void lostNetworkDisconnectsPush() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built from the current active network's type before the next line clears it; in the
        // other order getActiveNetworkInfo would return null here.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                cm.getActiveNetworkInfo().getType(), 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Both the DISCONNECTED info and the no-connectivity flag are sent, as a real total loss
        // of network would carry them.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(host.runUntil(10000, () -> !host.push.isConnected(deviceId)));
    }

    @Test
    public void wifiLostWhileMobileDataIsActiveLetsPushReconnect() throws Exception {
        // the first reconnect attempt is refused (stale session token), so the reconnect thread waits to retry
        host.cloud.getDevice(deviceId).sessionToken = "revoked";
        // With the token revoked, the reconnect after this drop is refused.
        assertTrue(host.push.disconnect(deviceId));
        // The token only changes once the device has logged in again, so this waits for the
        // refused first attempt and the reconnect thread's pending retry.
        assertTrue(host.runUntil(10000, () -> !"revoked".equals(host.cloud.getDevice(deviceId).sessionToken)));
        // meanwhile Wi-Fi goes down while mobile data is the connected active network
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is made the connected active network before Wi-Fi's loss is broadcast, and
        // this broadcast carries no no-connectivity flag.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // The retry must still bring the link back within 25 seconds although a network-loss event
        // arrived meanwhile.
        assertTrue(host.runUntil(25000, () -> host.push.isConnected(deviceId)));
    }

    @Test
    public void refusedPushLoginLogsTheDeviceInAgainAndReconnects() throws Exception {
        // the session token the device holds is no longer valid when the connection drops
        String stale = host.cloud.getDevice(deviceId).sessionToken;
        host.cloud.getDevice(deviceId).sessionToken = "revoked";
        assertTrue(host.push.disconnect(deviceId));
        assertTrue(host.runUntil(10000, () -> !"revoked".equals(host.cloud.getDevice(deviceId).sessionToken)));
        String fresh = host.cloud.getDevice(deviceId).sessionToken;
        assertTrue(!stale.equals(fresh));
        assertTrue(host.runUntil(25000, () -> host.push.isConnected(deviceId)));
        // The fresh token must also be the one stored in the device configuration under the
        // session-token key.
        assertEquals(fresh, com.motorola.blur.service.blur.BlurServiceMother.getConfigValue(
                com.motorola.blur.service.blur.Configuration.MMAPI_SESSION_TOKEN.dbName()));
    }
}
