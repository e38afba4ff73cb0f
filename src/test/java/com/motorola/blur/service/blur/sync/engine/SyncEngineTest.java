/*
 * Boots a device through the legacy provisioning path and checks the sync engine end to end. It
 * covers server settings synced into the configuration, an update for one app id cached and served
 * when another app id's sync pulls it, sync pushes, handlers in other packages bound and synced by
 * force or by polling alarm, and a client commit posted through the web-service proxy. Every test
 * goes through start, which waits for persistent logging. That flag comes from the settings data
 * queued in setUp, and the log assertions depend on it because log reads the engine's sync log
 * table. runUntil here moves the main looper clock in quarter-second steps and sleeps real time
 * between them, so both delayed main-thread work and background threads advance.
 */
package com.motorola.blur.service.blur.sync.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Host;
import com.motorola.blur.service.blur.sync.handler.ISyncProtocolHandler;
import com.motorola.blur.service.blur.sync.handler.SyncProtocolHandlerStatusCode;
import com.motorola.blur.service.blur.sync.provider.BlurSyncActivity;
import com.motorola.blur.service.blur.sync.ws.IBlurSyncWSClient2;
import com.motorola.blur.service.blur.sync.ws.types.ClientCommitRequest;
import com.motorola.blur.service.blur.sync.ws.types.ClientCommitResponse;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol;

/** The sync engine of a new device of this build (legacy provisioning), started and logged in from boot. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncEngineTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The false argument selects the provisioning path named in the class comment; the other
        // test classes use the no-argument form.
        host = new Host(false);
        // the server's settings turn the engine's persistent logging on: the log fills from the first settings sync on
        host.cloud.addSyncData(2, setting(Configuration.SYNC_PROVIDER_ENABLE_PERSISTENT_LOGGING.dbName(), "true", "s0"));
    }

    /**
     * Boots the device: it creates its account, logs in, its handlers register and it syncs its settings; the
     * engine hears the setting change and logs from then on.
     */
    private void start() throws Exception {
        assertTrue(host.boot());
        // This is the class's own runUntil, so 20 means seconds here, not milliseconds.
        assertTrue(runUntil(20, () -> SyncEngineFactory.getInstance().getConfiguration().isPersistentLoggingEnabled()));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Lets the app run with its clock going (the engine's delays and backoff) until the condition holds. */
    private boolean runUntil(int seconds, Callable<Boolean> condition) throws Exception {
        // Each pass gives 250 ms of looper time and 250 ms of real time; runUntil(20, ...) makes
        // 80 checks over about 20 seconds of each. host.runUntil with a zero limit serves only as
        // one check of the condition.
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (host.runUntil(0, condition)) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }

    private String log(String tag) {
        StringBuilder sb = new StringBuilder();
        // Rows with this tag, newest first, each row's details on its own line; callers only use
        // contains, so order matters only when reading the text.
        try (Cursor c = host.app.getContentResolver().query(BlurSyncActivity.SyncLog.CONTENT_URI, null, "tag=?",
                new String[] {tag}, "date DESC")) {
            while (c.moveToNext()) {
                sb.append(c.getString(c.getColumnIndexOrThrow("details"))).append('\n');
            }
        }
        return sb.toString();
    }

    /** A server settings change (settings sync data) that sets one setting. */
    private static byte[] setting(String name, String value, String syncId) {
        // Name, value and sync id are spliced in unescaped, so they must not contain quotes or
        // backslashes; the sync anchor is always 1.
        return ("{\"changes\":[{\"name\":\"settings\",\"mods\":[{\"name\":\"" + name + "\",\"value\":\"" + value
                + "\",\"sync_id\":\"" + syncId + "\",\"sync_anchor\":\"1\"}],\"deletions\":[]}]}").getBytes();
    }

    /**
     * Sets test.synced to v1; tests queue it for app id 2, the app id setUp uses for settings.
     */
    private static final byte[] SETTINGS = setting("test.synced", "v1", "s1");

    @Test
    public void startSyncsTheServerSettingsIntoTheConfig() throws Exception {
        // Queued before start, so the first settings sync after boot carries it alongside the
        // logging setting from setUp.
        host.cloud.addSyncData(2, SETTINGS);
        start();
        assertTrue(runUntil(20, () -> "v1".equals(BlurServiceMother.getConfigValue("test.synced"))));
        assertTrue(runUntil(10, () -> log("ctlr").contains("BlurSettingsSyncHandler completed with status S_OK")));
        // Once the settings handler completes, the engine is expected to broadcast the completion
        // action typed serversettings/blur.
        assertTrue(broadcast("com.motorola.blur.service.blur.Actions.SYNC_HANDLER_COMPLETED", "serversettings/blur"));
    }

    /**
     * True if any recorded broadcast matches both action and type. Unlike the push test's helper,
     * it doesn't advance the clock.
     */
    private boolean broadcast(String action, String type) {
        for (Intent i : host.broadcasts()) {
            if (action.equals(i.getAction()) && type.equals(i.getType())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void batchedUpdateCachesAnotherAppsUpdateAndSyncsThatAppFromTheCache() throws Exception {
        start();
        host.cloud.addSyncData(2, SETTINGS);
        host.cloud.addSyncData(60, "feed".getBytes());
        // Both handlers must be registered before the forced sync, or the update for app 60 would
        // have no handler.
        assertTrue(runUntil(10, () -> SyncEngineFactory.getInstance().getRegistrar().containsBlurHandler(2)
                && SyncEngineFactory.getInstance().getRegistrar().containsBlurHandler(60)));

        // Only app 2 is forced. The logs must show app 60's update cached during that sync, then a
        // cache hit when app 60's handler syncs from the cache.
        SyncEngineFactory.getInstance().getSyncEngineBinder().forceBlurSync(2);
        assertTrue(runUntil(20, () -> log("prot").contains("Update cache hit for sync app id 60")));
        assertTrue(log("prot").contains("Caching update for sync app id 60"));
        assertTrue(log("ctlr").contains("Starting sync task for AdminFlunkySyncHandler"));
    }

    @Test
    public void syncPushOfAnAppIdSyncsItsHandler() throws Exception {
        start();
        // Waits for the first settings sync to finish before queuing SETTINGS, so the new value
        // can only arrive through the sync the push triggers.
        assertTrue(runUntil(20, () -> log("ctlr").contains("BlurSettingsSyncHandler completed with status S_OK")));
        host.cloud.addSyncData(2, SETTINGS);

        // The push payload names sync app id 2, the settings app id, so the expected config value
        // shows the push reached that handler.
        host.push.push(host.deviceId(), "Sync", "APP", "sync_app_id: 2");
        assertTrue(runUntil(20, () -> "v1".equals(BlurServiceMother.getConfigValue("test.synced"))));
    }

    private static final String HANDLER = "com.example.syncapp.SYNC_HANDLER";

    /** Another app of the device: its handler service, declared under its own package, records each sync. */
    private List<Boolean> otherAppsHandler() throws Exception {
        // Starts the device and installs a fake handler service in package com.example.syncapp
        // under the HANDLER action. The stub records each sync's forced flag and answers S_OK. The
        // list is copy-on-write because executeSync may be called off the test thread.
        start();
        List<Boolean> syncs = new CopyOnWriteArrayList<>();
        ComponentName service = new ComponentName("com.example.syncapp", "com.example.syncapp.SyncService");
        shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(host.app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(HANDLER));
        // The shadow hands this stub out for a bind intent with HANDLER as action and the other
        // app's package, the bind the test expects the engine to make for a handler registered
        // under HANDLER.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(HANDLER).setPackage(service.getPackageName()), service, new ISyncProtocolHandler.Stub() {
                    public SyncProtocolHandlerStatusCode executeSync(String handlerName, boolean isForced) {
                        syncs.add(isForced);
                        return SyncProtocolHandlerStatusCode.create(SyncProtocolHandlerStatusCode.StatusCode.S_OK, "");
                    }

                    public boolean cancelSync() {
                        return false;
                    }

                    public boolean isSyncing() {
                        return false;
                    }

                    public void cleanup() {
                    }
                });
        return syncs;
    }

    @Test
    public void anotherAppsHandlerIsBoundInItsPackageAndSynced() throws Exception {
        List<Boolean> syncs = otherAppsHandler();
        ISyncEngine engine = SyncEngineFactory.getInstance().getSyncEngineBinder();
        // Registered with no timing info, so only the forced sync below should run it, once.
        assertTrue(engine.registerHandler("OtherApp", "another app's data", HANDLER, null, null, Priority.NORMAL.toValue()));

        engine.forceSync("OtherApp");
        assertTrue(runUntil(10, () -> syncs.size() == 1));
    }

    @Test
    public void polledHandlerIsSyncedByItsAlarm() throws Exception {
        List<Boolean> syncs = otherAppsHandler();
        // Registered with timing info, so the engine schedules a polling alarm for it.
        assertTrue(SyncEngineFactory.getInstance().getSyncEngineBinder().registerHandler("OtherApp", "another app's data",
                HANDLER, new SyncTimingInfo(0, 3600), null, Priority.NORMAL.toValue()));
        // Lets the registration run far enough to schedule the alarm before it is looked up.
        host.settle();
        // the polling alarm goes off
        host.alarm(new Intent("com.motorola.blur.service.blur.pollingmanager.ALARM", Uri.fromParts("pollingmanager",
                "BLUR_SYNC_APP_NAME_OtherApp", null)).setPackage(host.app.getPackageName())).operation.send();
        assertTrue(runUntil(10, () -> syncs.size() == 1));
    }

    @Test
    public void clientCommitIsPostedToTheCloudAndItsNewAnchorReturned() throws Exception {
        start();
        // A one-slot array lets the anonymous connection hand the binder back to the test.
        IBlurSyncWSClient2[] client = new IBlurSyncWSClient2[1];
        host.app.bindService(new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_WSPROXY_SVC")
                .setPackage(host.app.getPackageName()), new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        client[0] = IBlurSyncWSClient2.Stub.asInterface(service);
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        assertTrue(runUntil(5, () -> client[0] != null));

        // The commit is a blocking call to the cloud, so it runs on its own thread; that keeps the
        // test thread free to advance the main looper while the call is pending. Arguments: app id
        // 60, anchor 7, the change bytes, format gpb.
        FutureTask<ClientCommitResponse> commit = new FutureTask<>(() -> client[0].postClientCommit(60, 7,
                new ClientCommitRequest("change".getBytes(), false, "commit", 1), "gpb"));
        new Thread(commit).start();
        assertTrue(runUntil(20, commit::isDone));
        // The cloud keeps commits per app id; the first one for 60 must carry the change bytes.
        List<SyncWsProtocol.WSCommitRequest> got = host.cloud.syncCommits.get(60);
        assertEquals("change", got.get(0).getAppData().toStringUtf8());
        assertEquals(SyncWsProtocol.SyncWSStatusCode.OK.getNumber(), commit.get().getStatus());
        // The returned server anchor must have moved past the 7 sent.
        assertTrue(commit.get().getNewServerAnchor() > 7);
    }
}
