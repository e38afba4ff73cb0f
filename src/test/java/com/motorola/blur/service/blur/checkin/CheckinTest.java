/*
 * Exercises the check-in path end to end. Events logged through BlurMotherFrameworkDeps, crash
 * text from the DropBox and uptime stats go up in check-in requests, which the cloud records per
 * device, or in legacyCheckins for a legacy host. setUp registers a source receiver through
 * CheckinUtils that collects every answer into responses, and response(id) waits for the answer
 * carrying a given id. events(tag) counts rows left in the check-in provider, so zero means
 * uploaded and one means kept. Other tests read the polling alarm from the shadow AlarmManager to
 * check when the next check-in is due.
 */
package com.motorola.blur.service.blur.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.DropBoxManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Host;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;
import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;
import com.motorola.provider.checkin.CCECheckin;

import standin.cloud.CloudServer;

/** Check-in: events logged on the device reach the cloud and the requester hears the outcome. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CheckinTest {
    private Host host;
    /**
     * Copy-on-write because the receiver adds answers while response iterates them inside
     * runUntil.
     */
    private final List<Intent> responses = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Registered before any boot, so the check-in the device makes on its own after boot,
        // answered with request id 0, is collected too.
        CheckinUtils.registerSource(host.app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        });
    }

    /** Boots and provisions the device. */
    private void boot() throws Exception {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Provisioning is done once the cloud has given the device an id.
        assertTrue(host.runUntil(20000, () -> null != BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName())));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void forcedCheckinUploadsLoggedEventsAndAnswers() throws Exception {
        boot();
        // The cloud's record for the only provisioned device; its checkins list grows with each
        // request the cloud accepts.
        CloudServer.Device device = host.cloud.getDevice(host.cloud.getDeviceIds().get(0));
        BlurMotherFrameworkDeps.logEvent(host.app, "TEST_TAG", "hello");
        // Advances the main looper by 90 s, which becomes ELAPSED_REALTIME_SEC=90 in the first
        // request's uptime stat checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        CheckinUtils.sendCheckin(host.app, 42);
        assertEquals(CheckinUtils.Error.ERROR_OK, CheckinUtils.getError(response(42)));
        boolean found = false;
        for (CheckinProtocol.Request r : device.checkins) {
            for (CheckinProtocol.Event e : r.getEventsList()) {
                found |= "TEST_TAG".equals(e.getTag()) && "hello".equals(e.getValue());
            }
        }
        assertTrue(device.checkins.toString(), found);
        // No rows left under the tag: the provider's event is gone once uploaded.
        assertEquals(0, events("TEST_TAG"));
        // the uptime stats went up too, and were taken off the provider's counters
        CheckinProtocol.Stat uptime = device.checkins.get(0).getStats(0);
        // Tag and sum are joined into one string so a mismatch shows both; the double sum is cast
        // to long, so 90.0 reads as 90.
        assertEquals(CCECheckin.Stats.Tag.ELAPSED_REALTIME_SEC.name() + "=90", uptime.getTag() + "=" + (long) uptime.getSum());
        try (Cursor c = host.app.getContentResolver().query(CCECheckin.Stats.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) { // only what the device's clock added while the answer came
                // Every sum is under 5, so the 90 s were taken off the counters after the upload.
                assertTrue(c.getDouble(c.getColumnIndexOrThrow("sum")) < 5);
            }
        }
    }

    @Test
    public void legacyDeviceChecksInThroughTheLegacyService() throws Exception {
        // Drops the global host from setUp and builds a legacy one; host.boot() boots it and
        // reports success.
        host.stop();
        host = new Host(false);
        assertTrue(host.boot());
        BlurMotherFrameworkDeps.logEvent(host.app, "LEGACY_TAG", "hello");
        CheckinUtils.sendCheckin(host.app, 43);
        assertEquals(CheckinUtils.Error.ERROR_OK, CheckinUtils.getError(response(43)));
        boolean found = false;
        for (CheckinProtocol.Request r : host.cloud.legacyCheckins) {
            for (CheckinProtocol.Event e : r.getEventsList()) {
                found |= "LEGACY_TAG".equals(e.getTag()) && "hello".equals(e.getValue());
            }
        }
        assertTrue(host.cloud.legacyCheckins.toString(), found);
    }

    @Test
    public void failedUploadKeepsTheEventsAndAnswersTheError() throws Exception {
        boot();
        // a device the cloud does not know
        BlurServiceMother.setConfigValue(Configuration.MMAPI_DEVICE_ID.dbName(), "404", false);
        BlurMotherFrameworkDeps.logEvent(host.app, "KEPT_TAG", "again");
        CheckinUtils.sendCheckin(host.app, 7);
        assertEquals(CheckinUtils.Error.ERROR_FAIL, CheckinUtils.getError(response(7)));
        assertEquals(1, events("KEPT_TAG"));
    }

    @Test
    public void crashLogsInTheDropBoxGoUpOnce() throws Exception {
        boot();
        CloudServer.Device device = host.cloud.getDevice(host.cloud.getDeviceIds().get(0));
        ((DropBoxManager) host.app.getSystemService(Context.DROPBOX_SERVICE)).addText("system_app_crash", "trace");
        Thread.sleep(5);
        CheckinUtils.sendCheckin(host.app, 1);
        assertEquals(CheckinUtils.Error.ERROR_OK, CheckinUtils.getError(response(1)));
        // A second check-in must not carry the crash again, so across all requests exactly one
        // event may match.
        CheckinUtils.sendCheckin(host.app, 2);
        assertEquals(CheckinUtils.Error.ERROR_OK, CheckinUtils.getError(response(2)));
        int crashes = 0;
        for (CheckinProtocol.Request r : device.checkins) {
            for (CheckinProtocol.Event e : r.getEventsList()) {
                // The value read back from the DropBox ends in a newline, hence "trace\n".
                crashes += "system_app_crash".equals(e.getTag()) && "trace\n".equals(e.getValue()) ? 1 : 0;
            }
        }
        assertEquals(1, crashes);
    }

    @Test
    public void serverCheckinSettingsRearmTheTimerAndCheckIn() throws Exception {
        // Put before boot, so the first settings the device fetches carry a 120-minute interval.
        host.cloud.putSetting(Configuration.CHECKIN_INTERVAL.dbName(), "120");
        boot();
        CloudServer.Device device = host.cloud.getDevice(host.cloud.getDeviceIds().get(0));
        // Request id 0 is the check-in the device makes after receiving its settings.
        assertEquals(CheckinUtils.Error.ERROR_OK, CheckinUtils.getError(response(0)));
        assertEquals(1, device.checkins.size());
        long left = checkinAlarm().triggerAtTime - System.currentTimeMillis();
        // The rearmed alarm is 120 minutes out, within one minute: 120 * 60000 = 7,200,000 ms.
        assertTrue(String.valueOf(left), Math.abs(left - 120 * 60000L) < 60000);
    }

    @Test
    public void firstSettingsAfterBootBringACheckinThoughUnchanged() throws Exception {
        // no kernel events are configured, and the interval is the one in force
        host.cloud.putSetting(Configuration.CHECKIN_INTERVAL.dbName(), Configuration.CHECKIN_INTERVAL.defaultValue());
        boot();
        // An answer with id 0 shows a check-in went out although nothing in the settings changed.
        assertEquals(CheckinUtils.Error.ERROR_OK, CheckinUtils.getError(response(0)));
    }

    @Test
    public void hourlyCapHoldsFurtherCheckinsBack() throws Exception {
        // At most one check-in per hour.
        host.cloud.putSetting(Configuration.CHECKIN_MAX_CHECKINS_PER_HOUR.dbName(), "1");
        boot();
        CloudServer.Device device = host.cloud.getDevice(host.cloud.getDeviceIds().get(0));
        // Waits for the boot check-in, which uses up the hour's one slot.
        response(0);
        BlurMotherFrameworkDeps.logEvent(host.app, "CAPPED_TAG", "wait");
        CheckinUtils.sendCheckin(host.app, 3);
        // runUntil with a condition that never holds just lets 2 s pass, time in which the capped
        // check-in must not go up.
        host.runUntil(2000, () -> false);
        assertEquals(1, device.checkins.size());
        // Nothing went up, so the event stays in the provider.
        assertEquals(1, events("CAPPED_TAG"));
    }

    /**
     * Finds the scheduled alarm whose PendingIntent's saved intent has the data
     * pollingmanager:Checkin, keeping the last match, or null if none is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm checkinAlarm() {
        ShadowAlarmManager.ScheduledAlarm checkin = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if ("pollingmanager:Checkin".equals(shadowOf(a.operation).getSavedIntent().getDataString())) {
                checkin = a;
            }
        }
        return checkin;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void lostNetworkHoldsTheCheckinBackWithRadioError() throws Exception {
        boot();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus a broadcast saying there is no connectivity; settle lets the
        // receivers see the loss before the check-in request.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                        NetworkInfo.State.DISCONNECTED)).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.settle();
        BlurMotherFrameworkDeps.logEvent(host.app, "OFFLINE_TAG", "later");
        CheckinUtils.sendCheckin(host.app, 9);
        // The request is answered ERROR_RADIO and the event stays for a later check-in.
        assertEquals(CheckinUtils.Error.ERROR_RADIO, CheckinUtils.getError(response(9)));
        assertEquals(1, events("OFFLINE_TAG"));
    }

    /** The answer to a check-in request, waited for. */
    private Intent response(int id) throws Exception {
        // Each poll scans all collected answers and keeps the last one with the id. The wait is
        // asserted, so callers get a non-null intent or the test fails.
        Intent[] found = new Intent[1];
        assertTrue(host.runUntil(15000, () -> {
            for (Intent i : responses) {
                if (CheckinUtils.getRequestId(i) == id) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Rows of a tag in the check-in provider's events. */
    private int events(String tag) {
        // Counts the rows with a selection on TAG; try-with-resources closes the cursor.
        try (Cursor c = host.app.getContentResolver().query(CCECheckin.Events.CONTENT_URI, null,
                CCECheckin.Events.TAG + "=?", new String[] { tag }, null)) {
            return c.getCount();
        }
    }

    @Test
    public void pollingTimerSchedulesTheIntervalAndItsAlarmChecksIn() throws Exception {
        boot();
        CloudServer.Device device = host.cloud.getDevice(host.cloud.getDeviceIds().get(0));
        ShadowAlarmManager.ScheduledAlarm checkin = checkinAlarm();
        // The next call is one interval (an hour at least) away.
        assertTrue(checkin.triggerAtTime > System.currentTimeMillis() + 59 * 60000);
        // Counted before the alarm fires, so only the check-in the alarm triggers makes the list
        // grow.
        int before = device.checkins.size();
        BlurMotherFrameworkDeps.logEvent(host.app, "TIMER_TAG", "tick");
        // Fires the alarm directly rather than advancing time by the interval.
        alarms().fireAlarm(checkin);
        assertTrue(host.runUntil(15000, () -> device.checkins.size() > before));
    }

    @Test
    public void recentCheckinPutsTheFirstOneOffForTheRestOfTheInterval() throws Exception {
        // an hourly interval, and the last check-in was 5 minutes before this start
        host.app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE).edit()
                .putString(Configuration.CHECKIN_INTERVAL.dbName(), "60")
                .putString("com.motorola.blur.service.blur.checkin.last_checkin_time",
                        String.valueOf(System.currentTimeMillis() - 5 * 60000L)).commit();
        boot();
        CloudServer.Device device = host.cloud.getDevice(host.cloud.getDeviceIds().get(0));
        // No check-in at boot, as the last one was only 5 minutes before.
        assertEquals(0, device.checkins.size());
        long left = checkinAlarm().triggerAtTime - System.currentTimeMillis();
        // 60 - 5 leaves 55 minutes until the first check-in, checked to within one minute.
        assertTrue(String.valueOf(left), Math.abs(left - 55 * 60000L) < 60000);
    }
}
