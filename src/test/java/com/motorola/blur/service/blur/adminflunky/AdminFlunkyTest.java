/*
 * Drives the admin feed on a freshly booted legacy device. Each test builds AdminFeedPacket
 * messages and wraps them in a FeedBag, which sync stores as data for sync app 60 on host.cloud
 * before pushing a sync notice. The test then waits for the effect: broadcasts caught by the
 * receiver registered in setUp, lock statuses or wipe notices recorded by host.cloud, or calls
 * seen on the shadow DevicePolicyManager. Apps register with the flunky through its AIDL binder,
 * giving a name, a secret, the action to notify and one message type. Delivery is checked by
 * action, secret and the AdminMessage list under AdminUtils.KEY_DATA.
 */
package com.motorola.blur.service.blur.adminflunky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.admin.DevicePolicyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import static org.robolectric.Shadows.shadowOf;

import com.google.protobuf.ByteString;
import com.motorola.blur.service.apps.adminfeed.protocol.gpb.AdminFeedProtocol;
import com.motorola.blur.adminfeed.DeviceAdmin;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Host;
import com.motorola.blur.service.blur.sync.engine.SyncEngineFactory;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilMethods;
import com.motorola.blur.service.feed.protocol.FeedProtocol;
import com.motorola.blur.service.lockdevice.protocol.LockDeviceProtocol;
import com.motorola.blur.service.upgrade.protocol.UpgradeProtocol;

/**
 * The admin feed on a new (legacy) device: what the server syncs to the flunky goes to each registered app, by
 * message type; the lock and wipe it asks for are told back to the server through the flunky's web services.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdminFlunkyTest {
    private Host host;
    /**
     * A copy-on-write list, so the loops and streams below never fail with a concurrent
     * modification when the receiver appends during iteration.
     */
    private final List<Intent> seen = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
        assertTrue(host.boot());
        // One receiver for both the upgrade engine's update notification and the action the test
        // apps register with, so seen collects both kinds in arrival order.
        IntentFilter f = new IntentFilter(UpgradeUtilMethods.ACTION_UPDATE_NOTIFICATION);
        f.addAction("test.admin.notify");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen.add(i);
            }
        }, f, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static byte[] packet(AdminFeedProtocol.MessageType type, ByteString data) {
        // The header carries the given type, the current time as posted time and a time to live of
        // 1. The payload is the message already serialized by the caller.
        AdminFeedProtocol.Header hdr = AdminFeedProtocol.Header.newBuilder().setType(type)
                .setPostedTime(System.currentTimeMillis()).setTimeToLive(1).build();
        return AdminFeedProtocol.AdminFeedPacket.newBuilder().setHeader(hdr).setData(data).build().toByteArray();
    }

    /** The server's admin feed update and its sync push (sync app 60). */
    private void sync(byte[]... packets) throws Exception {
        // Every packet becomes one FeedGrain in a single FeedPelletData, and the bag holds that
        // one feed at version 1.
        FeedProtocol.FeedBag.FeedPelletData.Builder feed = FeedProtocol.FeedBag.FeedPelletData.newBuilder();
        for (byte[] p : packets) {
            feed.addData(FeedProtocol.FeedBag.FeedGrain.newBuilder().setData(ByteString.copyFrom(p)));
        }
        byte[] bag = FeedProtocol.FeedBag.newBuilder().setVersion(1).addFeeds(feed).build().toByteArray();
        // Waits until a handler for sync app 60 is registered, so the data and push below are not
        // sent before anything is registered for them.
        assertTrue(host.runUntil(10000, () -> SyncEngineFactory.getInstance().getRegistrar().containsBlurHandler(60)));
        // The data is stored on the server before the push, so the sync that the push starts can
        // find it.
        host.cloud.addSyncData(60, bag);
        host.push.push(host.deviceId(), "Sync", "APP", "sync_app_id: 60");
    }

    private DevicePolicyManager activateAdmin() {
        // Marks the app's DeviceAdmin component as active on the shadow policy manager before any
        // lock or wipe is requested. The returned manager is the one whose shadow the tests
        // inspect.
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new DeviceAdmin(host.app).getComponentName());
        return dpm;
    }

    @Test
    public void feedMessagesGoToTheAppsRegisteredForTheirType() throws Exception {
        // The binder from getAdminFlunky is wrapped as an interface proxy, so registration goes
        // through the AIDL methods. register answers 0 when it accepts an app.
        IAdminFlunky flunky = IAdminFlunky.Stub.asInterface(BlurServiceMother.getAdminFlunky().getBinder());
        assertEquals(0, flunky.register("test", "s3cret", "test.admin.notify", true, AdminMessage.MESSAGE_TYPE_NOTIFY));
        AdminFeedProtocol.NotificationMessage note = AdminFeedProtocol.NotificationMessage.newBuilder().setSummary("hello").build();
        // an OTA offer as the upgrade server pushes it to a legacy device: the upgrade engine registered for these
        byte[] ota = UpgradeProtocol.MetaData.newBuilder().setMetaVersion(1).setVersion("Blur_Version.1.0.9.MB200.Retail.en.US")
                .setMinVersion(Host.BUILD_VERSION).setForced(false).setSize(10).setExtraSpace(0).build().toByteArray();
        // One sync carries two packets. The NOTIFY message goes to the app registered for that
        // type and the OTA_UPDATE to the upgrade engine, so the test waits for at least two
        // broadcasts.
        sync(packet(AdminFeedProtocol.MessageType.NOTIFY, AdminFeedProtocol.Notify.newBuilder().setNotificationMessage(note).build().toByteString()),
                packet(AdminFeedProtocol.MessageType.OTA_UPDATE, AdminFeedProtocol.OTAUpdate.newBuilder().setData(ByteString.copyFrom(ota))
                        .setAdditionalOTAInformation(ByteString.copyFromUtf8("77")).build().toByteString()));
        assertTrue(host.runUntil(15000, () -> seen.size() >= 2));
        Intent mine = null;
        // Intents are sorted by action: the test app's own is kept, and every other one must be
        // the upgrade notification carrying the offer's minimum version, Host.BUILD_VERSION.
        for (Intent i : seen) {
            if (i.getAction().equals("test.admin.notify")) {
                mine = i;
            } else {
                assertEquals(Host.BUILD_VERSION, UpgradeUtilMethods.versionFromIntent(i));
            }
        }
        // The secret given at registration comes back as an extra on the delivered intent.
        assertEquals("s3cret", mine.getStringExtra("com.motorola.blur.service.blur.adminflunky.appsecret"));
        ArrayList<AdminMessage> msgs = mine.getParcelableArrayListExtra(AdminUtils.KEY_DATA);
        assertEquals(1, msgs.size());
        assertEquals(AdminMessage.MESSAGE_TYPE_NOTIFY, msgs.get(0).getType());
        assertEquals("hello", msgs.get(0).getSummary());
        // Only the presence of a stored sequence number is checked after the feed has been
        // handled, not its value.
        assertTrue(BlurServiceMother.getConfigValue("blur.service.adminflunky.sequenceNum") != null);
    }

    @Test
    public void appsRegisteredOnlyForNagEmailVerifyOrMotherMessagesAreAcceptedAndGetTheirs() throws Exception {
        IAdminFlunky flunky = IAdminFlunky.Stub.asInterface(BlurServiceMother.getAdminFlunky().getBinder());
        // Three apps, each registered for one type other than NOTIFY, and each is accepted with 0.
        assertEquals(0, flunky.register("nag", "n4g", "test.admin.notify", true, AdminMessage.MESSAGE_TYPE_NAG));
        assertEquals(0, flunky.register("verify", "v", "test.admin.verify", true, AdminMessage.MESSAGE_TYPE_EMAIL_VERIFY));
        assertEquals(0, flunky.register("mother", "m", "test.admin.mother", true, AdminMessage.MESSAGE_TYPE_MOTHER_MESSAGE));
        // The main type is NOTIFY and the second type is BLUR_ACCOUNT_VERIFY_NAG. The delivered
        // message must come out typed MESSAGE_TYPE_NAG on the nag app's action.
        AdminFeedProtocol.Header hdr = AdminFeedProtocol.Header.newBuilder().setType(AdminFeedProtocol.MessageType.NOTIFY)
                .setType2(AdminFeedProtocol.MessageType2.BLUR_ACCOUNT_VERIFY_NAG)
                .setPostedTime(System.currentTimeMillis()).setTimeToLive(1).build();
        AdminFeedProtocol.BlurAccountVerifyNag nag = AdminFeedProtocol.BlurAccountVerifyNag.newBuilder().setNag(true)
                .setNotificationMessage(AdminFeedProtocol.NotificationMessage.newBuilder().setSummary("verify me")).build();
        sync(AdminFeedProtocol.AdminFeedPacket.newBuilder().setHeader(hdr).setData(nag.toByteString()).build().toByteArray());
        assertTrue(host.runUntil(15000, () -> !seen.isEmpty()));
        // seen.get(0) has to be the nag app's intent, because the filter from setUp does not
        // listen for the verify or mother apps' actions.
        assertEquals("n4g", seen.get(0).getStringExtra("com.motorola.blur.service.blur.adminflunky.appsecret"));
        ArrayList<AdminMessage> msgs = seen.get(0).getParcelableArrayListExtra(AdminUtils.KEY_DATA);
        assertEquals(1, msgs.size());
        assertEquals(AdminMessage.MESSAGE_TYPE_NAG, msgs.get(0).getType());
        assertEquals("verify me", msgs.get(0).getSummary());
        assertTrue(msgs.get(0).getNag());
    }

    @Test
    public void otaOfferWithEmptyAdditionalInfoReachesAnotherAppIntact() throws Exception {
        IAdminFlunky flunky = IAdminFlunky.Stub.asInterface(BlurServiceMother.getAdminFlunky().getBinder());
        assertEquals(0, flunky.register("test", "s3cret", "test.admin.notify", true, AdminMessage.MESSAGE_TYPE_OTA_UPDATE));
        // A notification with the HTML flag, an action and button text, together with empty
        // additional OTA information, checks that these fields survive delivery.
        AdminFeedProtocol.NotificationMessage note = AdminFeedProtocol.NotificationMessage.newBuilder().setSummary("update")
                .setIsHtml(true).setAction("com.example.INSTALL").setButtonText("Install now").build();
        byte[] ota = UpgradeProtocol.MetaData.newBuilder().setMetaVersion(1).setVersion("Blur_Version.1.0.9.MB200.Retail.en.US")
                .setMinVersion(Host.BUILD_VERSION).setForced(false).setSize(10).setExtraSpace(0).build().toByteArray();
        sync(packet(AdminFeedProtocol.MessageType.OTA_UPDATE, AdminFeedProtocol.OTAUpdate.newBuilder().setNotificationMessage(note)
                .setData(ByteString.copyFrom(ota)).setAdditionalOTAInformation(ByteString.EMPTY).build().toByteString()));
        // Waits for the test app's action in particular, because the upgrade engine's notification
        // can arrive first.
        assertTrue(host.runUntil(15000, () -> seen.stream().anyMatch(i -> i.getAction().equals("test.admin.notify"))));
        Intent mine = seen.stream().filter(i -> i.getAction().equals("test.admin.notify")).findFirst().get();

        // the broadcast reaches the other app's process in a Parcel
        android.os.Parcel p = android.os.Parcel.obtain();
        mine.writeToParcel(p, 0);
        // Rewound to the start, so createFromParcel reads the data just written instead of reading
        // from its end.
        p.setDataPosition(0);
        Intent there = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Without AdminMessage's class loader, the rebuilt extras could not create AdminMessage
        // objects when the list is read.
        there.setExtrasClassLoader(AdminMessage.class.getClassLoader());
        ArrayList<AdminMessage> msgs = there.getParcelableArrayListExtra(AdminUtils.KEY_DATA);
        assertEquals(1, msgs.size());
        assertEquals("update", msgs.get(0).getSummary());
        assertTrue(msgs.get(0).isHtml());
        assertEquals("com.example.INSTALL", msgs.get(0).getAction());
        assertEquals("Install now", msgs.get(0).getButtonText());
    }

    @Test
    public void lockFromTheFeedLocksAndTellsTheServer() throws Exception {
        DevicePolicyManager dpm = activateAdmin();
        // The lock carries the PIN. Success needs the shadow's last set password to equal that PIN
        // and the server to record status OK.
        sync(packet(AdminFeedProtocol.MessageType.LOCK_DEVICE, AdminFeedProtocol.LockDevice.newBuilder().setPin("2468").build().toByteString()));
        // host.cloud.locks gets its entry when the flunky reports the lock through its web
        // service.
        assertTrue(host.runUntil(20000, () -> !host.cloud.locks.isEmpty()));
        assertEquals(LockDeviceProtocol.LockDeviceRequest.Status.OK, host.cloud.locks.get(0));
        assertEquals("2468", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void wipeRequestIsToldToTheServerAndWipesOnItsAnswer() throws Exception {
        DevicePolicyManager dpm = activateAdmin();
        // The wipe request comes in as a broadcast limited to this package, not through the feed.
        host.app.sendBroadcast(new Intent("com.motorola.blur.ACTION_WIPE_DEVICE").setPackage(host.app.getPackageName())
                .putExtra("wipeSilent", 0).putExtra("wipeSd", 0));
        // Polls for exactly one wipe call, then expects exactly one wipe notice recorded on
        // host.cloud.
        assertTrue(host.runUntil(20000, () -> shadowOf(dpm).getWipeCalledTimes() == 1));
        assertEquals(1, host.cloud.wipeNotices.size());
    }
}
