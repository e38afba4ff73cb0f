/*
 * Robolectric tests that drive the admin feed end to end. The test queues a packet as a
 * notification on the cloud server, and a broadcast makes the hub fetch it. The feed's handler
 * then acts on it, and the test reads back the status the device reported to the cloud. setUp
 * boots the services and waits until every feed app has registered, so no test pushes before its
 * app is known. Device-admin behaviour is checked on the shadow DevicePolicyManager, and admin is
 * activated through that shadow only in the tests that need it.
 */
package com.motorola.blur.adminfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.google.protobuf.ByteString;
import com.motorola.blur.service.apps.adminfeed.protocol.gpb.AdminFeedProtocol;
import com.motorola.blur.service.blur.Host;
import com.motorola.blur.service.lockdevice.protocol.LockDeviceProtocol;

/** The admin feed acting on notifications the hub fetched from the cloud for a provisioned device. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdminFeedNotifierServiceTest {
    private Host host;
    /**
     * The first device the cloud registered; every notification in these tests is addressed to it.
     */
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty()));
        deviceId = host.cloud.getDeviceIds().get(0);
        // The feed's apps are registered with the hub once each has its flag in the service's prefs.
        android.content.SharedPreferences prefs = host.app.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
        // Waits for all five registration flags, including those of the apps that the tests below
        // address by their raw ids.
        assertTrue(host.runUntil(20000, () -> prefs.getBoolean(AdminFeedNotifierService.FFAHandler.APPID, false)
                && prefs.getBoolean(AdminFeedNotifierService.LocateHandler.APPID, false)
                && prefs.getBoolean(LockHandlerAppId(), false) && prefs.getBoolean("L71KGK4CCWOW658MGESIRYO2428ODW11", false)
                && prefs.getBoolean("XX274VEJBOVSSPHDKHSPURVRQ1YT5VEM", false)));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Sends an admin feed packet through the cloud and taps the hub to fetch it; returns its store id. */
    private long push(String appId, AdminFeedProtocol.MessageType type, ByteString data) throws Exception {
        // The header carries the message type, the current time as posted time and a time to live
        // of 0; the data is the payload for that type.
        AdminFeedProtocol.AdminFeedPacket packet = AdminFeedProtocol.AdminFeedPacket.newBuilder()
                .setHeader(AdminFeedProtocol.Header.newBuilder().setType(type)
                        .setPostedTime(System.currentTimeMillis()).setTimeToLive(0))
                .setData(data).build();
        // The cloud keeps the packet base64-encoded without line breaks and returns the id it gave
        // the notification.
        long id = host.cloud.addNotification(deviceId, appId, Base64.encodeToString(packet.toByteArray(), Base64.NO_WRAP));
        // The explicit package limits the broadcast to this app's receivers.
        host.app.sendBroadcast(new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS").setPackage(host.app.getPackageName()));
        return id;
    }

    /** The status the cloud got for a notification, decoded (the hub sends it base64-encoded). */
    private String statusOf(long id) {
        String sent = host.cloud.getDevice(deviceId).notifStatus.get(id);
        // null means the hub has not yet reported a status for that notification, which is what
        // the tests poll on.
        return sent == null ? null : new String(Base64.decode(sent, Base64.DEFAULT));
    }

    private DevicePolicyManager activateAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only the shadow's record changes; no activation screen is involved.
        shadowOf(dpm).setActiveAdmin(new DeviceAdmin(host.app).getComponentName());
        return dpm;
    }

    private LockDeviceProtocol.LockDeviceRequest.Status lock(String pin) throws Exception {
        long id = push(LockHandlerAppId(), AdminFeedProtocol.MessageType.LOCK_DEVICE,
                AdminFeedProtocol.LockDevice.newBuilder().setPin(pin).build().toByteString());
        // Waits for any status, then decodes it as a LockDeviceRequest protobuf, not as plain text
        // as statusOf does.
        assertTrue(host.runUntil(20000, () -> host.cloud.getDevice(deviceId).notifStatus.get(id) != null));
        return LockDeviceProtocol.LockDeviceRequest.parseFrom(
                Base64.decode(host.cloud.getDevice(deviceId).notifStatus.get(id), Base64.DEFAULT)).getStatus();
    }

    private static String LockHandlerAppId() {
        return "LX6TJJI6F2MILF1NPZW6A3HBAKK8W44Z";
    }

    @Test
    public void lockFromTheCloudSetsThePinOnlyWhenDeviceAdminIsActive() throws Exception {
        // Without admin the lock is refused with NOT_LOCKED. With admin active it succeeds, and
        // the pin reaches the policy manager as the new password.
        assertEquals(LockDeviceProtocol.LockDeviceRequest.Status.NOT_LOCKED, lock("1234"));
        DevicePolicyManager dpm = activateAdmin();
        assertEquals(LockDeviceProtocol.LockDeviceRequest.Status.OK, lock("4321"));
        assertEquals("4321", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void wipeFromTheCloudIsConfirmedThenWipesOnTheServersAnswer() throws Exception {
        DevicePolicyManager dpm = activateAdmin();
        long id = push("L71KGK4CCWOW658MGESIRYO2428ODW11", AdminFeedProtocol.MessageType.WIPE_DEVICE, ByteString.EMPTY);
        // The device's first answer is WIPE, and it does not wipe yet.
        assertTrue(host.runUntil(20000, () -> statusOf(id) != null));
        assertEquals("WIPE", statusOf(id));
        // The response broadcast is what triggers the actual wipe, which must happen exactly once.
        host.app.sendBroadcast(new Intent("com.motorola.blur.service.blur.adminflunky.wipe.resp").setPackage(host.app.getPackageName()));
        assertTrue(host.runUntil(10000, () -> shadowOf(dpm).getWipeCalledTimes() == 1));
    }

    @Test
    public void locateFromTheCloudAsksForTheLocation() throws Exception {
        activateAdmin();
        // A thread-safe list, because the polling lambda reads it while the receiver appends to
        // it.
        java.util.List<Long> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        host.app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // -1 when the request carries no notification id.
                asked.add(i.getLongExtra("notificationId", -1));
            }
        }, new android.content.IntentFilter("com.motorola.blur.service.blur.location.littleSister.reportLocation"), Context.RECEIVER_EXPORTED);
        // Built by hand instead of through push: the locate type goes into the second type field,
        // and there is no data.
        AdminFeedProtocol.AdminFeedPacket.Builder b = AdminFeedProtocol.AdminFeedPacket.newBuilder().setHeader(
                AdminFeedProtocol.Header.newBuilder().setType2(AdminFeedProtocol.MessageType2.LOCATE_DEVICE)
                        .setPostedTime(System.currentTimeMillis()));
        long id = host.cloud.addNotification(deviceId, AdminFeedNotifierService.LocateHandler.APPID,
                Base64.encodeToString(b.build().toByteArray(), Base64.NO_WRAP));
        host.app.sendBroadcast(new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS").setPackage(host.app.getPackageName()));
        // The location request must carry the cloud's id for this very notification.
        assertTrue(host.runUntil(20000, () -> asked.contains(id)));
    }

    @Test
    public void ffaFromTheCloudIsShownAndReportedReceived() throws Exception {
        AdminFeedProtocol.Notify notify = AdminFeedProtocol.Notify.newBuilder().setNotificationMessage(
                AdminFeedProtocol.NotificationMessage.newBuilder().setSummary("Hello").setBody("World")).build();
        long id = push(AdminFeedNotifierService.FFAHandler.APPID, AdminFeedProtocol.MessageType.NOTIFY, notify.toByteString());
        assertTrue(host.runUntil(20000, () -> statusOf(id) != null));
        // Showing the notification is reported back as received.
        assertEquals(AdminFeedNotifierService.FFAHandler.STATUS_RECEIVED, statusOf(id));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Picked by its title, which is the message's summary.
        android.app.Notification shown = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> "Hello".equals(String.valueOf(shadowOf(n).getContentTitle()))).findFirst().get();

        // The user swipes it away: the cloud hears it was dismissed.
        shown.deleteIntent.send();
        // Dismissal replaces the received status with the dismissed status.
        assertTrue(host.runUntil(20000, () -> AdminFeedNotifierService.FFAHandler.STATUS_DISMISSED.equals(statusOf(id))));
    }

    @Test
    public void openedFfaShowsADialogAndReportsLaunchAndClick() throws Exception {
        AdminFeedProtocol.Notify notify = AdminFeedProtocol.Notify.newBuilder().setNotificationMessage(
                AdminFeedProtocol.NotificationMessage.newBuilder().setSummary("Offer").setBody("Details")
                        .setUrl("http://example.com/offer")).build();
        long id = push(AdminFeedNotifierService.FFAHandler.APPID, AdminFeedProtocol.MessageType.NOTIFY, notify.toByteString());
        assertTrue(host.runUntil(20000, () -> statusOf(id) != null));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The only notification posted in this test.
        android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);

        // Builds the activity the way a tap on the notification would, from its saved content
        // intent.
        AdminFeedNotification activity = org.robolectric.Robolectric.buildActivity(AdminFeedNotification.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offer", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("Details", String.valueOf(shadowOf(dialog).getMessage()));
        // Opening the screen alone reports a launch, before any button is pressed.
        assertTrue(host.runUntil(20000, () -> "FFA Launched".equals(statusOf(id))));

        // The neutral button reports a click, opens the message URL and finishes the screen.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(host.runUntil(20000, () -> "FFA Clicked: left".equals(statusOf(id))));
        assertEquals(android.net.Uri.parse("http://example.com/offer"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkinRequestFromTheCloudStartsACheckinAndIsDoneOnItsResponse() throws Exception {
        java.util.List<Integer> started = new java.util.concurrent.CopyOnWriteArrayList<>();
        host.app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The request id in this broadcast is used below as the notification's row id in
                // the hub's store.
                started.add(i.getIntExtra("com.motorola.blur.service.blur.checkin.request_id", -1));
            }
        }, new android.content.IntentFilter("com.motorola.android.server.ccecheckin.FAST_TRACK_INITIATED"), Context.RECEIVER_EXPORTED);
        // The check-in app's payload is plain text, not an admin feed packet.
        host.cloud.addNotification(deviceId, "XX274VEJBOVSSPHDKHSPURVRQ1YT5VEM", "checkin");
        host.app.sendBroadcast(new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS").setPackage(host.app.getPackageName()));
        assertTrue(host.runUntil(20000, () -> !started.isEmpty()));

        // Queries the hub's store with the check-in app's id and secret as query parameters.
        android.net.Uri rows = com.motorola.moto_notification.NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI
                .buildUpon().appendQueryParameter("appid", "XX274VEJBOVSSPHDKHSPURVRQ1YT5VEM")
                .appendQueryParameter("appSecret", "Zcb8lqSTMSwiozA").build();
        java.util.concurrent.Callable<Integer> state = () -> {
            try (android.database.Cursor c = host.app.getContentResolver().query(rows,
                    new String[] {"NOTIFICATION_PROCESS_STATE"}, "_ID = " + started.get(0), null, null)) {
                // -1 when no row matches.
                return c.moveToFirst() ? c.getInt(0) : -1;
            }
        };
        // Before any response arrives, the row is not yet in process state 2.
        assertTrue(state.call() != 2);
        host.app.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.CHECKIN_RESPONSE").setPackage(host.app.getPackageName())
                .putExtra("com.motorola.blur.service.blur.checkin.error", "ERROR_OK")
                .putExtra("com.motorola.blur.service.blur.checkin.request_id", started.get(0)));
        // A CHECKIN_RESPONSE carrying ERROR_OK and the same request id moves the row to state 2.
        assertTrue(host.runUntil(10000, () -> state.call() == 2));
    }

    @Test
    public void silentWipeRequestWipesAtOnceOnlyWithDeviceAdmin() throws Exception {
        Intent wipe = new Intent("com.motorola.blur.ACTION_WIPE_DEVICE").setPackage(host.app.getPackageName())
                .putExtra("wipeSilent", 1).putExtra("wipeSd", 1);
        host.app.sendBroadcast(wipe);
        // The condition never holds, so this is a fixed two-second wait that gives the first
        // request time to be handled before admin is activated.
        host.runUntil(2000, () -> false);
        DevicePolicyManager dpm = activateAdmin();
        // The request sent without admin did nothing, even though admin is active now.
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        host.app.sendBroadcast(wipe);
        // The same request sent with admin active wipes exactly once.
        assertTrue(host.runUntil(10000, () -> shadowOf(dpm).getWipeCalledTimes() == 1));
    }
}
