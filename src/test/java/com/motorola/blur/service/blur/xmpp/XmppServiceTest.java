/*
 * Tests drive XmppService through its IBlurXmppClient binder, with a Host object supplying the app
 * context, cloud settings, a push server and a runUntil poller. setUp builds a fresh service for
 * each test, and tearDown stops the host. The tests check three things: binding happens only for
 * the BIND action, calls fail as not initialized before push is up, and calls also work through a
 * binder reached only by transact. The longest test walks one app session in order: provisioning
 * and boot, push connection, creating a jid, login, sending, echo to the app's receiver, data from
 * the app's server, then logout.
 */
package com.motorola.blur.service.blur.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.Host;

/** The XMPP client binder other apps use: app sessions over the push channel. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XmppServiceTest {
    /**
     * Only this action yields a binder from onBind; the first test shows any other action gets
     * null.
     */
    private static final String BIND = "com.motorola.blur.service.blur.Actions.BIND_XMPP_CLIENT";
    private static final String APP_RECEIVER = "com.example.xmppapp.RECEIVE";
    private Host host;
    private IBlurXmppClient client;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // A new service instance is created for each test, so no session state carries over
        // between tests.
        client = IBlurXmppClient.Stub.asInterface(
                Robolectric.buildService(XmppService.class).create().get().onBind(new Intent(BIND)));
    }

    @After
    public void tearDown() {
        // Stops the host after every test so its threads and connections do not leak into the next
        // one.
        host.stop();
    }

    @Test
    public void bindsOnlyForItsActionAndAnswersNotInitializedBeforePush() throws Exception {
        assertNull(Robolectric.buildService(XmppService.class).create().get().onBind(new Intent("other")));
        assertFalse(client.isXmppServiceInitialized());
        // Before push is initialized, login fails at once with NotInitializedError, using app id 7
        // and arbitrary server and jid strings.
        assertEquals(ErrorCodes.NotInitializedError.toValue(), client.login(7, APP_RECEIVER, "srv", "j@x"));
    }

    /** A binder as another process sees it: no local interface, calls go through transact. */
    private static IBinder fromOtherProcess(IBinder real) {
        // This Binder never attaches an interface, so Stub.asInterface on it returns a proxy that
        // marshals every call into Parcels; onTransact then forwards those Parcels to the real
        // binder.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return real.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void appInAnotherProcessCallsTheServiceAndTakesPackets() throws Exception {
        // Every argument and return value crosses a Parcel here, so these checks cover the AIDL
        // marshalling as well as the service logic.
        IBlurXmppClient remote = IBlurXmppClient.Stub.asInterface(fromOtherProcess(client.asBinder()));
        assertFalse(remote.isXmppServiceInitialized());
        assertEquals(ErrorCodes.NotInitializedError.toValue(), remote.login(7, APP_RECEIVER, "srv", "j@x"));
        // a packet handed to an app's receiver in another process reaches it
        List<String> got = new CopyOnWriteArrayList<>();
        IBlurXmppReceiver receiver = IBlurXmppReceiver.Stub.asInterface(fromOtherProcess(new IBlurXmppReceiver.Stub() {
            public void handlePacket(int result, String data) {
                got.add(result + ":" + data);
            }
        }));
        receiver.handlePacket(ErrorCodes.NotLoggedInError.toValue(), "<note/>");
        assertEquals(ErrorCodes.NotLoggedInError.toValue() + ":<note/>", String.join(",", got));
    }

    @Test
    public void appSessionIsCreatedOverPushAndCarriesPackets() throws Exception {
        // the device's cloud number comes with the provisioning settings (only the legacy login sets it otherwise)
        host.cloud.putSetting("blur.service.mother.cloudId", "3");
        // The boot broadcast starts initialization; runUntil polls the condition until it holds or
        // 30000 runs out.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(30000, () -> client.isXmppServiceInitialized()));
        // The first device id registered with the cloud is the one the push server connects under.
        String deviceId = host.cloud.getDeviceIds().get(0);
        assertTrue(host.runUntil(20000, () -> host.push.isConnected(deviceId)));

        String jid = client.createJid(7);
        // The jid must take the form deviceId_7_…@pushhost.example, so device "d1" gives a jid
        // beginning "d1_7_".
        assertTrue(jid, jid.startsWith(deviceId + "_7_") && jid.endsWith("@pushhost.example"));
        // Creating a jid does not log in, so sending before login gives NotLoggedInError.
        assertEquals(ErrorCodes.NotLoggedInError.toValue(), client.sendPacket(7, "<x/>"));
        assertEquals(ErrorCodes.None.toValue(), client.login(7, APP_RECEIVER, "srv", jid));
        assertTrue(host.runUntil(10000, () -> client.isSessionEstablished(7)));
        assertTrue(client.isLoggedIn(7));
        assertEquals(jid, client.getJid(7));
        // Login is expected to send a stanza containing "<create" to the push server.
        assertTrue(host.push.received.stream().anyMatch(s -> s.contains("<create")));

        assertEquals(ErrorCodes.None.toValue(), client.sendPacket(7, "hello-app"));
        assertTrue(host.runUntil(5000, () -> host.push.received.stream().anyMatch(s -> s.contains("hello-app"))));

        // echo hands the text to the app's own receiver, bound by its action
        List<String> got = new CopyOnWriteArrayList<>();
        ComponentName app = new ComponentName("com.example.xmppapp", "com.example.xmppapp.Receiver");
        // These three shadow calls register the app's service, its filter for APP_RECEIVER and the
        // stub returned when it is bound, so the service's bind for that action reaches the got
        // list.
        shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(app);
        shadowOf(host.app.getPackageManager()).addIntentFilterForService(app, new IntentFilter(APP_RECEIVER));
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(APP_RECEIVER).setPackage(app.getPackageName()), app, new IBlurXmppReceiver.Stub() {
                    public void handlePacket(int result, String data) {
                        got.add(result + ":" + data);
                    }
                });
        // echo runs on its own thread, which leaves the test thread free to keep polling with
        // runUntil until the receiver records the packet.
        Thread echo = new Thread(() -> {
            try {
                client.echo(7, "ping");
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
        echo.start();
        assertTrue(host.runUntil(5000, () -> !got.isEmpty()));
        assertEquals(ErrorCodes.None.toValue() + ":ping", got.get(0));
        // data the app's server sends to the app on this device reaches the app's receiver
        assertTrue(host.push.pushAppData(deviceId, "7-srv-3", "7-" + deviceId + "-3", "<note>for-the-app</note>"));
        assertTrue(host.runUntil(5000, () -> got.size() == 2));
        assertTrue(got.get(1), got.get(1).startsWith(ErrorCodes.None.toValue() + ":") && got.get(1).contains("for-the-app"));

        // Logout must send a stanza containing "<close", but getJid still returns the same jid
        // afterward.
        assertEquals(ErrorCodes.None.toValue(), client.logout(7));
        assertFalse(client.isLoggedIn(7));
        assertTrue(host.runUntil(5000, () -> host.push.received.stream().anyMatch(s -> s.contains("<close"))));
        assertEquals(jid, client.getJid(7));
    }
}
