package com.motorola.blur.service.blur.adminflunky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.google.protobuf.ByteString;
import com.motorola.blur.service.apps.adminfeed.protocol.gpb.AdminFeedProtocol;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Host;
import com.motorola.blur.service.blur.sync.adapter.ConflictStrategy;
import com.motorola.blur.service.blur.sync.adapter.IServerDiffs;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilMethods;
import com.motorola.blur.service.feed.protocol.FeedProtocol;

/** The admin feed: what the sync engine hands the flunky goes to each registered app, by message type. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdminFlunkyTest {
    private Host host;
    private final List<Intent> seen = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(20000, () -> BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()) != null));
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
        AdminFeedProtocol.Header hdr = AdminFeedProtocol.Header.newBuilder().setType(type)
                .setPostedTime(System.currentTimeMillis()).setTimeToLive(1).build();
        return AdminFeedProtocol.AdminFeedPacket.newBuilder().setHeader(hdr).setData(data).build().toByteArray();
    }

    /** What the sync engine does with a server update for the admin feed. */
    private void sync(long anchor, byte[]... packets) throws RemoteException {
        FeedProtocol.FeedBag.FeedPelletData.Builder feed = FeedProtocol.FeedBag.FeedPelletData.newBuilder();
        for (byte[] p : packets) {
            feed.addData(FeedProtocol.FeedBag.FeedGrain.newBuilder().setData(ByteString.copyFrom(p)));
        }
        byte[] bag = FeedProtocol.FeedBag.newBuilder().setVersion(1).addFeeds(feed).build().toByteArray();
        BlurServiceMother.getAdminFlunky().getSyncAdapter().updateClient("AdminFlunkySyncHandler", new IServerDiffs.Stub() {
            @Override
            public byte[] getByteArray() {
                return bag;
            }

            @Override
            public long getCurrentServerAnchor() {
                return anchor;
            }
        }, ConflictStrategy.create(ConflictStrategy.Types.SERVER_ALWAYS_WINS));
    }

    @Test
    public void feedMessagesGoToTheAppsRegisteredForTheirType() throws Exception {
        IAdminFlunky flunky = IAdminFlunky.Stub.asInterface(BlurServiceMother.getAdminFlunky().getBinder());
        assertEquals(0, flunky.register("test", "s3cret", "test.admin.notify", true, AdminMessage.MESSAGE_TYPE_NOTIFY));
        AdminFeedProtocol.NotificationMessage note = AdminFeedProtocol.NotificationMessage.newBuilder().setSummary("hello").build();
        // an OTA offer as the upgrade server pushes it: the upgrade engine registered for these
        JSONObject md = new JSONObject().put("metaVersion", 1).put("version", "Blur_Version.1.0.9.MB200.Retail.en.US")
                .put("minVersion", Host.BUILD_VERSION).put("forced", false).put("size", 10).put("extraSpace", 0);
        byte[] ota = new JSONObject().put("metaData", md.toString()).toString().getBytes("UTF-8");
        sync(42, packet(AdminFeedProtocol.MessageType.NOTIFY, AdminFeedProtocol.Notify.newBuilder().setNotificationMessage(note).build().toByteString()),
                packet(AdminFeedProtocol.MessageType.OTA_UPDATE, AdminFeedProtocol.OTAUpdate.newBuilder().setData(ByteString.copyFrom(ota))
                        .setAdditionalOTAInformation(ByteString.copyFromUtf8("77")).build().toByteString()));
        assertTrue(host.runUntil(15000, () -> seen.size() >= 2));
        Intent mine = null;
        for (Intent i : seen) {
            if (i.getAction().equals("test.admin.notify")) {
                mine = i;
            } else {
                assertEquals(Host.BUILD_VERSION, UpgradeUtilMethods.versionFromIntent(i));
            }
        }
        assertEquals("s3cret", mine.getStringExtra("com.motorola.blur.service.blur.adminflunky.appsecret"));
        ArrayList<AdminMessage> msgs = mine.getParcelableArrayListExtra(AdminUtils.KEY_DATA);
        assertEquals(1, msgs.size());
        assertEquals(AdminMessage.MESSAGE_TYPE_NOTIFY, msgs.get(0).getType());
        assertEquals("hello", msgs.get(0).getSummary());
        assertEquals("42", BlurServiceMother.getConfigValue("blur.service.adminflunky.sequenceNum"));
    }
}
