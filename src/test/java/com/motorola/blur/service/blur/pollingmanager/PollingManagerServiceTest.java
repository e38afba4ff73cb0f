/*
 * Exercises the polling manager through its binder interface. An app registers an action with an
 * interval, the manager schedules an RTC_WAKEUP alarm, and firing that alarm broadcasts the action
 * with the app's extras. setUp gets the singleton and calls init before taking the binder, and
 * tearDown calls shutdown. Outcomes are read from Robolectric's shadow alarm manager and from the
 * app's recorded broadcasts.
 */
package com.motorola.blur.service.blur.pollingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The polling manager binder: registered apps' actions on their alarms, connectivity broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PollingManagerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PollingManagerService pm;
    private IPollingManagerService binder;

    @Before
    public void setUp() {
        pm = PollingManagerService.getInstance(app);
        pm.init();
        // For this in-process binder, asInterface returns the local object, so these calls skip
        // parcelling.
        binder = IPollingManagerService.Stub.asInterface(pm.getBinder());
    }

    @After
    public void tearDown() {
        pm.shutdown();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Idles the main looper first so that queued broadcasts are delivered before the list is read;
     * returns null when nothing was sent.
     */
    private Intent lastBroadcast() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * The asserted return codes are 0 for success, -1 for a second registration of the same name,
     * -3 for a wrong secret and -4 for a name no longer registered. The first alarm falls at the
     * given start time, and later ones one interval apart.
     */
    @Test
    public void registeredAppIsPolledAtItsInterval() throws Exception {
        long first = System.currentTimeMillis() + 60000;
        Bundle extras = new Bundle();
        extras.putString("who", "me");
        assertEquals(0, binder.registerApp("app", "secret", "test.POLL", extras, first, 60000, -1, -1, true));
        assertEquals(-1, binder.registerApp("app", "secret", "test.POLL", null, first, 60000, -1, -1, true));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(first, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        // Sending the alarm's PendingIntent plays the alarm going off, which must broadcast the
        // registered action with the extras.
        alarm.operation.send();
        Intent poll = lastBroadcast();
        assertEquals("test.POLL", poll.getAction());
        assertEquals("me", poll.getStringExtra("who"));
        // the next one is an interval after the last
        assertEquals(first + 60000, alarms().getNextScheduledAlarm().triggerAtTime);

        assertEquals(-3, binder.modifyApp("app", "wrong", first, 1000, -1, -1, false));
        assertEquals(-3, binder.unregisterApp("app", "wrong"));
        assertEquals(0, binder.unregisterApp("app", "secret"));
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(-4, binder.unregisterApp("app", "secret"));
        assertEquals(-4, binder.modifyApp("app", "secret", first, 1000, -1, -1, false));
    }

    /**
     * Makes the same checks as registeredAppIsPolledAtItsInterval, but every call crosses the
     * Parcel layer.
     */
    @Test
    public void appInAnotherProcessRegistersThroughTheBinder() throws Exception {
        // a binder as another process sees it: no local interface, calls go through transact
        IPollingManagerService remote = IPollingManagerService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the parcels unchanged to the real binder. This Binder has no attached
                // interface, so asInterface wraps it in a Proxy and every call, its Bundle
                // included, is marshalled in both directions.
                return pm.getBinder().transact(code, data, reply, flags);
            }
        });
        long first = System.currentTimeMillis() + 60000;
        Bundle extras = new Bundle();
        extras.putString("who", "me");
        assertEquals(0, remote.registerApp("app", "secret", "test.POLL", extras, first, 60000, -1, -1, true));
        assertEquals(-1, remote.registerApp("app", "secret", "test.POLL", null, first, 60000, -1, -1, true));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(first, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        alarm.operation.send();
        assertEquals("me", lastBroadcast().getStringExtra("who"));
        assertEquals(-3, remote.modifyApp("app", "wrong", first, 1000, -1, -1, false));
        assertEquals(0, remote.unregisterApp("app", "secret"));
        assertNull(alarms().getNextScheduledAlarm());
    }

    /**
     * Clearing the active network makes the next connectivity broadcast report disconnected, with
     * a connection type of -1.
     */
    @Test
    public void connectivityChangeIsBroadcast() {
        assertTrue(pm.isConnected());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent change = lastBroadcast();
        assertEquals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY", change.getAction());
        assertFalse(change.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", true));
        assertEquals(-1, pm.getConnectionType());
        // no change, no broadcast
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The system action being the latest broadcast shows that the manager sent nothing for an
        // unchanged state.
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, lastBroadcast().getAction());
    }
}
