/*
 * Feeds app-level and platform sync-state broadcasts into the app and checks the combined
 * sync-state broadcast it sends back. That answer is active while any app or the platform is
 * syncing, and inactive only once all have stopped. A receiver registered in setUp records the
 * active flag of every answer. send requires exactly one new answer per input, carrying the
 * expected flag. A services-started broadcast drops the tracked apps but keeps the platform state.
 */
package com.motorola.blur.service.blur.syncstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.Host;

/** Sync status: the Moto apps' and the platform's sync activity merged into one sync-state broadcast. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncStatusTest {
    private static final String SYNC_STATE = "android.intent.action.SYNC_STATE_CHANGED";
    private Host host;
    /** The "active" flag of each broadcast the service sent. */
    private final List<Boolean> states = new CopyOnWriteArrayList<Boolean>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Inputs from platform() use the same action, so only intents carrying syncservice
                // true count as the service's answers.
                if (intent.getBooleanExtra("syncservice", false)) {
                    states.add(intent.getBooleanExtra("active", false));
                }
            }
        }, new IntentFilter(SYNC_STATE), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void appAndPlatformSyncMergeIntoOneState() throws Exception {
        // Contacts on, Calendar on and platform on all answer active; both apps off still answer
        // active while the platform syncs; platform off then answers inactive.
        send(app(true, "Contacts"), true);
        send(app(true, "Calendar"), true);
        send(platform(true), true);
        send(app(false, "Contacts"), true);
        send(app(false, "Calendar"), true);
        send(platform(false), false);
    }

    @Test
    public void servicesStartClearsAppsWhilePlatformSyncIsOff() throws Exception {
        send(app(true, "Contacts"), true);
        // the services' start says SERVICES_STARTED
        send(new Intent(Intent.ACTION_BOOT_COMPLETED), false);
        send(platform(true), true);
        send(app(true, "Contacts"), true);
        // Sent without send because no answer is expected: after a second, the count must still be
        // the four answers so far.
        host.app.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.SERVICES_STARTED")
                .setPackage(host.app.getPackageName()));
        host.runUntil(1000, () -> false);
        assertEquals(4, states.size());
        // the apps were dropped all the same
        send(platform(false), false);
    }

    private Intent app(boolean active, String motoApp) {
        return new Intent("com.motorola.blur.util.SyncState.BLUR_SYNC_STATE_CHANGED").putExtra("active", active)
                .putExtra("motoapp", motoApp);
    }

    private Intent platform(boolean active) {
        return new Intent(SYNC_STATE).putExtra("active", active);
    }

    /** Sends the intent to the app and checks the state the service broadcasts in answer. */
    private void send(Intent intent, boolean active) throws Exception {
        int before = states.size();
        host.app.sendBroadcast(intent.setPackage(host.app.getPackageName()));
        // Waits for a new answer, then requires exactly one so that a duplicate broadcast would
        // fail the check.
        assertTrue(host.runUntil(5000, () -> states.size() > before));
        assertEquals(before + 1, states.size());
        assertEquals(active, states.get(before));
    }
}
